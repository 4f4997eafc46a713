/*
 * Draws the "mine" tab from values stored in UserSession, and the coin count also follows
 * MainViewModel's coin LiveData. It loads the first 20 works whenever it resumes or becomes
 * visible again, and stops playback when paused or hidden. A work's play tap fetches its details,
 * which start the download of its recordings. When the download finishes, the files are played in
 * order. A share tap shows a dialog that reports the share, and the returned share info is then
 * sent to WeChat, to Moments or to a chat as picked.
 */
package com.melledor.hippo.ui.mine.view

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import app.config.UserSession
import app.download.FileUtils
import app.download.ToastUtil
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.setDebouncedClickListener
import com.melledor.common.base.ACZBaseFragment
import com.melledor.common.dialog.ShareDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.ui.main.viewmodel.MainViewModel
import com.melledor.hippo.ui.zalvador.adapter.MyWorksAdapter
import com.melledor.hippo.ui.zalvador.view.CommentsRecordActivity
import com.melledor.hippo.ui.zalvador.viewmodel.ZalvadorViewModel
import wechat.api.WechatShare
import kotlinx.android.synthetic.main.fragment_mine.*

/**
 * 首页“我的”：头像、英文名、手机号与金币（首页每次回到前台时刷新），编辑资料、我的作品与设置入口，
 * 以及我的作品列表（点开作品、播放录音、分享）。
 */
class MineFragment : ACZBaseFragment() {

    private val mWorksAdapter = MyWorksAdapter()
    private val mWorksPlayer = MediaPlayerManager()
    // Created lazily on first use, scoped to this fragment rather than to the host activity.
    private val mWorksViewModel by lazy { ViewModelProviders.of(this).get(ZalvadorViewModel::class.java) }
    // The id of the work last asked to play. The adapter's updatePlayState(0) clears every row's
    // playing mark.
    private var mPlayingId = 0
    // Records which target was picked, because the share info it applies to arrives later through
    // reportShareInfo.
    private var mSharePyq = false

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
        rvWorks.layoutManager = LinearLayoutManager(mContext)
        mWorksAdapter.bindToRecyclerView(rvWorks)
        // The row opens the work itself; share and play come here, told apart by the view.
        mWorksAdapter.setOnItemClickListener { _, v, position ->
            val id = mWorksAdapter.data[position].id
            if (v.id == R.id.tvShare) {
                ShareDialogFragment.newInstance().also { it.show(childFragmentManager) }.setOnViewClick(object : ShareDialogFragment.OnViewClick {
                    override fun onPyqClick() { mSharePyq = true; mWorksViewModel.reportShare(id) }
                    override fun onChatClick() { mSharePyq = false; mWorksViewModel.reportShare(id) }
                })
            } else if (v.id == R.id.ivPlay) {
                // A tap on the playing work stops it; on another work it switches to that one.
                val same = mWorksPlayer.isPlaying && mPlayingId == id
                mWorksPlayer.stop()
                mPlayingId = id
                if (!same) mWorksViewModel.loadReportDetail(id)
            }
        }
    }

    override fun initData() {
        // The host's view model fetches the coin count on every resume of the main screen.
        ViewModelProviders.of(mActivity as FragmentActivity).get(MainViewModel::class.java)
            .mCoinLiveData.observe(viewLifecycleOwner, Observer { coin ->
                tvCoin.text = coin.coinCnt.toString()
            })
        showUserInfo()
        mWorksViewModel.run {
            myWorksData.observe(viewLifecycleOwner, Observer { mWorksAdapter.setNewData(it.data) })
            // The work's recordings are fetched into its book's folder, then played in page order.
            reportDetailLiveData().observe(viewLifecycleOwner, Observer { downloadReportAudios(0, it) })
            audioDownloadFinished.observe(viewLifecycleOwner, Observer {
                // The `!!` holds because the download is started only from the detail observer,
                // after the detail value has been set.
                val work = reportDetailLiveData().value!!
                // Recordings not found locally are dropped. If none are left, a toast is shown
                // instead of playing.
                val files = work.userAudios.mapNotNull { FileUtils.getAudioFile(work.zalvaDorId, it) }
                if (files.isEmpty()) ToastUtil.showIconToast("没有录音文件") else mWorksPlayer.run { loadFiles(files); start() }
            })
            reportShareInfo().observe(viewLifecycleOwner, Observer {
                // A Moments share uses the title and description joined by a comma as its title,
                // while a chat share keeps them apart. The URL gets fixed channel and referrer
                // parameters appended.
                WechatShare.shareUrl(mContext, mSharePyq, it.jumpUrl + "&channelId=23533&referrerId=" + UserSession.getReferrerId(),
                    it.thumbUrl, if (mSharePyq) it.title + "," + it.description else it.title, it.description)
            })
        }
        // PLAYING marks the row of mPlayingId. Stop, completion and error clear every mark.
        mWorksPlayer.setOnStateChangedListener { state, _ ->
            if (state == MediaPlayerManager.State.PLAYING) mWorksAdapter.updatePlayState(mPlayingId)
            if (state == MediaPlayerManager.State.STOP || state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) mWorksAdapter.updatePlayState(0)
        }
    }

    override fun onResume() {
        super.onResume()
        showUserInfo()
        // Each resume reloads the first page of 20 works.
        mWorksViewModel.getMyWorks(1, 20)
    }

    override fun onPause() {
        super.onPause()
        // Playback stops whenever the fragment pauses, so no recording plays behind another
        // screen.
        mWorksPlayer.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mWorksPlayer.release()
    }

    // Switching between main tabs only hides the fragment, so hiding and showing repeat the pause
    // and resume work here.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            showUserInfo()
            mWorksViewModel.getMyWorks(1, 20)
        } else {
            mWorksPlayer.stop()
        }
    }

    private fun showUserInfo() {
        tvName.text = UserSession.CoinManager.getEnglishName()
        tvPhone.text = UserSession.CoinManager.getPhone()
        // The stored coin count shows until the host's coin LiveData sends a fresh value.
        tvCoin.text = UserSession.getCoinCount().toString()
        ImageLoader.loadUrlWithPlaceholderAndError(mContext, ivHead, UserSession.CoinManager.getPortrait(),
            R.drawable.common_icon_default_avatar_small, R.drawable.common_icon_default_avatar_small)
    }
}
