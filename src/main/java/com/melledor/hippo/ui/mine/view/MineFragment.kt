package com.melledor.hippo.ui.mine.view

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.config.UserSession
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.melledor.common.base.ACZBaseFragment
import com.melledor.hippo.R
import com.melledor.hippo.ui.main.viewmodel.MainViewModel
import com.melledor.hippo.ui.zalvador.view.CommentsRecordActivity
import kotlinx.android.synthetic.main.fragment_mine.*

/**
 * 首页“我的”：头像、英文名、手机号与金币（首页每次回到前台时刷新），编辑资料、我的作品与设置入口。
 */
class MineFragment : ACZBaseFragment() {

    override fun bindLayout(): Int = R.layout.fragment_mine

    override fun initView(view: View) {
        llEditInfo.setDebouncedClickListener {
            startActivity(Intent(mContext, InfoEditActivity::class.java).putExtra("edit_info_type", 1))
        }
        llWorks.setDebouncedClickListener {
            startActivity(Intent(mContext, CommentsRecordActivity::class.java))
        }
        llSetting.setDebouncedClickListener {
            startActivity(Intent(mContext, SettingActivity::class.java))
        }
    }

    override fun initData() {
        // The host's view model fetches the coin count on every resume of the main screen.
        ViewModelProviders.of(mActivity as FragmentActivity).get(MainViewModel::class.java)
            .mCoinLiveData.observe(viewLifecycleOwner, Observer { coin ->
                tvCoin.text = coin.coinCnt.toString()
            })
        showUserInfo()
    }

    override fun onResume() {
        super.onResume()
        showUserInfo()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            showUserInfo()
        }
    }

    private fun showUserInfo() {
        tvName.text = UserSession.CoinManager.getEnglishName()
        tvPhone.text = UserSession.CoinManager.getPhone()
        tvCoin.text = UserSession.getCoinCount().toString()
        ImageLoader.loadUrlWithPlaceholderAndError(mContext, ivHead, UserSession.CoinManager.getPortrait(),
            R.drawable.common_icon_default_avatar_small, R.drawable.common_icon_default_avatar_small)
    }
}
