/*
 * Collects or edits the user's profile (sex, English name, birthday and avatar) and saves it
 * through InfoViewModel. The intent's edit_info_type picks the mode: 1 prefills from UserSession,
 * and any other value is a first fill-in driven by a LoginBean from the intent. Each field change
 * updates a field here and calls checkSave to restyle the save button. The avatar goes through
 * camera or album, then crop, then upload, and only the uploaded URL becomes portrait. A
 * successful save writes the fields, plus the login session for fill-in, into UserSession, then
 * opens MainActivity and finishes.
 */
package com.melledor.hippo.ui.mine.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import app.config.UserSession
import app.download.LiveEventBus2
import app.download.OssUploader
import app.download.ToastUtil
import app.download.UploadRequest as UploadTask
import app.net.ApiException
import app.utils2.DateUtils
import app.utils2.FileUtil
import app.utils2.ImageLoader
import app.utils2.AppUtils as KeyboardUtils
import com.melledor.utils2.PhotoPicker
import app.utils2.setDebouncedClickListener
import com.melledor.utils.logger.Logger
import com.igexin.sdk.PushManager
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.LoginBean
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.mine.dialog.SelectPhotoDialogFragment
import com.melledor.hippo.ui.mine.viewmodel.InfoViewModel
import io.reactivex.functions.Consumer
import com.tbruyelle.rxpermissions2.RxPermissions
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import kotlinx.android.synthetic.main.activity_info_edit.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class InfoEditActivity : ACZBaseVMActivity<InfoViewModel>(), TitleBar.OnLeftViewClick{

    /**
     * 1 means editing a saved profile. 0, the default, means first fill-in, which also changes
     * what saving and back do.
     */
    private var editType: Int = 0
    /**
     * Only initialized in fill-in mode, and the save observer reads it only when editType is 0.
     */
    private lateinit var userInfo: LoginBean

    /**
     * 0 means nothing is chosen yet and keeps the save button disabled. 1 is llBoy and 2 is
     * llGirl.
     */
    private var sex = 0
    /**
     * birthdayDate holds the millis sent to saveInfo. birthday is the display string whose
     * emptiness checkSave tests.
     */
    private var birthdayDate: Long = 0
    private var birthday: String = ""
    /**
     * photoFile is the fixed camera target. cropFile is replaced before each crop.
     */
    private lateinit var photoFile: File
    private lateinit var cropFile: File
    private var userId: Long = 0

    private lateinit var imageUri: Uri
    private lateinit var cropImageUri: Uri
    /**
     * Kept so onDestroy can cancel an upload that is still running.
     */
    private var uploadTask: UploadTask? = null

    /**
     * Remote URL of the avatar, set only after an upload succeeds. A crop alone does not change
     * it.
     */
    private var portrait: String = ""
    private var englishName: String = ""

    override fun bindLayout(): Int {
        return R.layout.activity_info_edit
    }

    override fun initData() {
        userId = UserSession.CoinManager.getUserId()

        photoFile = File(FileUtil.getDirPath() + "/photo.jpg")
        cropFile = File(FileUtil.getDirPath() + "/crop_photo.jpg")

        editType = intent.getIntExtra("edit_info_type", 0)

        if (editType == 1){
            titleBar.setTitle("编辑资料")
            titleBar.setLeftDrawableVisibility(View.VISIBLE)
            titleBar.setOnLeftViewClick(this)
            tvMobile.text = UserSession.CoinManager.getPhone()
            llMobile.visibility = View.VISIBLE

            sex = UserSession.CoinManager.getSex()
            // Any stored sex other than 1, including 0, highlights llGirl, while sex itself keeps
            // the stored value.
            val view = if (sex == 1){
                llBoy
            }else{
                llGirl
            }
            view.isSelected = true

            englishName = UserSession.CoinManager.getEnglishName()
            etEnName.setText(englishName)
            birthdayDate = UserSession.CoinManager.getBirthdayDate()
            birthday = DateUtils.formatDate(birthdayDate, "yyyy年MM月dd日")
            tvBirth.text = birthday

            portrait = UserSession.CoinManager.getPortrait()
            ImageLoader.loadUrlWithPlaceholderAndError(mContext, ivHeadImg, portrait, R.drawable.common_icon_default_avatar_small, R.drawable.common_icon_default_avatar_small)

        }else{
            userInfo = intent.getParcelableExtra("user_info")
            // Requests of the fill-in run as the signed-in user: its id, and its token for the
            // access-token header, held in memory only until the save stores the session.
            userId = userInfo.id
            UserSession.CoinManager.fillInToken = userInfo.accessToken

            titleBar.setTitle("填写资料")
            // The back arrow is hidden, and onBackPressed ignores this mode, so back does not
            // leave the fill-in screen.
            titleBar.setLeftDrawableVisibility(View.INVISIBLE)
            llMobile.visibility = View.GONE
        }

        // Sets the save button's first look. In fill-in mode birthday and portrait are still
        // empty, so it starts in the disabled style.
        checkSave()
    }

    override fun initView() {
        tvSaveInfo.setDebouncedClickListener {
            // The result arrives through saveResultLiveData, and API failures arrive through
            // onError.
            mViewModel.saveInfo(userId, portrait, englishName, birthdayDate, sex)
        }

        tvSmartName.setDebouncedClickListener {
            // With no sex chosen yet, a name is requested as if sex were 1.
            mViewModel.randomName(if (sex == 0) 1 else sex)
        }

        tvBirth.setOnClickListener {
            KeyboardUtils.hideKeyboard(mContext, getCurrentFocus());

            val calendar = Calendar.getInstance()
            // The picker's range has no start and ends at now, so a future birthday cannot be
            // picked.
            calendar.timeInMillis = System.currentTimeMillis()
            val pvTime = TimePickerBuilder(mContext, OnTimeSelectListener { date, v -> //选中事件回调
                birthdayDate = date.time
                val sdf = SimpleDateFormat("yyyy年MM月dd日")
                birthday = sdf.format(date)
                tvBirth.text = birthday
                checkSave()
            }).setRangDate(null, calendar)
            pvTime.setDecorView(window.decorView.findViewById<ViewGroup>(android.R.id.content)).build().show()
        }

        ivHeadImg.setOnClickListener {
            showDialog()
        }

        llBoy.setOnClickListener {
            llBoy.isSelected = true
            llGirl.isSelected = false
            sex = 1
            checkSave()
        }

        llGirl.setOnClickListener {
            llGirl.isSelected = true
            llBoy.isSelected = false
            sex = 2
            checkSave()
        }

        etEnName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The watcher detaches itself before setText, because setText would otherwise
                // re-enter afterTextChanged again and again. It reattaches afterwards.
                etEnName.removeTextChangedListener(this)
                englishName = if (s!!.isNotEmpty()) {
                    // 首字母大写
                    val stringBuilder = StringBuilder(s.toString())
                    // Only the first character changes, so "tom" becomes "Tom" and the rest stays
                    // as typed.
                    stringBuilder.replace(0, 1, Character.toUpperCase(stringBuilder[0]).toString())
                    stringBuilder.toString()
                } else {
                    s.toString()
                }
                etEnName.setText(englishName)
                // Rewriting the text resets the cursor, so it is moved back to the end.
                etEnName.setSelection(englishName.length)
                etEnName.addTextChangedListener(this)
                checkSave()
            }
        })
    }

    override fun startObserver() {
        super.startObserver()

        mViewModel.randomNameLiveData().observe(this, Observer {
            englishName = it.enName
            // setText fires the watcher above, which capitalizes the name again and calls
            // checkSave.
            etEnName.setText(englishName)
        })

        mViewModel.saveResultLiveData().observe(this, Observer {
            // A false result does nothing here, and the screen stays open.
            if (it){
                if (editType == 0) {
                    // In fill-in mode the session from the intent's LoginBean is stored only now,
                    // after the profile save succeeds. The push alias is then bound to the stored
                    // phone.
                    UserSession.CoinManager.setAccessToken(userInfo.accessToken)
                    UserSession.CoinManager.setUserId(userInfo.id)
                    UserSession.CoinManager.setPhone(userInfo.phone)
                    UserSession.CoinManager.setUserType(1)
                    PushManager.getInstance().bindAlias(this, UserSession.CoinManager.getPhone());
                }

                UserSession.CoinManager.setEnglishName(englishName)
                UserSession.CoinManager.setSex(sex)
                UserSession.CoinManager.setPortrait(portrait)
                UserSession.CoinManager.setBirthdayDate(birthdayDate)

                ToastUtil.showIconToast("保存成功")

                startActivityForResult(Intent(this, MainActivity::class.java), Activity.RESULT_OK)
                if (editType == 0) {
                    // After a first fill-in, listeners on change_main_tab are told to switch to
                    // tab 0.
                    LiveEventBus2.get().with("change_main_tab", Int::class.java).postValue(0)
                }
                finish()
            }
        })
    }

    override fun provideViewModel(): Class<InfoViewModel> {
        return InfoViewModel::class.java
    }

    @SuppressLint("CheckResult")
    private fun showDialog() {
        val rxPermissions = RxPermissions(this)
        var dialog = SelectPhotoDialogFragment.create()
        dialog.show(supportFragmentManager)
        dialog.setOnViewClick(object : SelectPhotoDialogFragment.OnViewClick{
            // The album path needs storage-write permission and the camera path needs camera
            // permission. A refusal shows a toast and nothing else.
            override fun onAlbumSelected() {
                dialog.dismissDialog()
                rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(Consumer { granted ->
                            if (granted) {
                                // The picked image returns to onActivityResult with request code
                                // 1002.
                                PhotoPicker.pickImage(mContext as Activity, 1002)
                            } else {
                                // Oups permission denied
                                ToastUtil.showIconToast(getString(R.string.permissions_revoked))
                            }
                        })
            }

            override fun onCameraSelected() {
                dialog.dismissDialog()
                rxPermissions.request(Manifest.permission.CAMERA)
                        .subscribe(Consumer { granted ->
                            if (granted) {
                                camera()
                            } else {
                                // Oups permission denied
                                ToastUtil.showIconToast(getString(R.string.permissions_revoked))
                            }
                        })
            }

        })
    }

    /**
     * 拍照
     */
    fun camera() {
        imageUri = Uri.fromFile(photoFile)
        // From Android N a file Uri handed to another app is rejected, so a content Uri from the
        // FileProvider authority is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, "com.melledor.hippo.fileProvider", photoFile) //通过FileProvider创建一个content类型的Uri
        }
        // The photo lands in photoFile, and the result arrives as request code 1001.
        PhotoPicker.takePhoto(this, imageUri, 1001)
    }

    private fun uploadImg() {
        uploadTask = UploadTask(cropFile.path, 1)
        OssUploader.getInstance().upload(uploadTask, object : OssUploader.UploadListener {

                override fun onSuccess2(url: String) {
                    // portrait is set on the callback's thread before switching to the UI thread.
                    // The view updates only while the activity is not finishing.
                    portrait = url
                    runOnUiThread {
                        if (!this@InfoEditActivity.isFinishing) {
                            ImageLoader.loadUrl(mContext, ivHeadImg, portrait)
                            checkSave()
                        }
                    }
                }

                override fun onFailure2(code: String) {
                    runOnUiThread {
                        ToastUtil.showIconToast("上传头像失败，请重试")
                    }
                }

                override fun onProgress2(progress: Int) {

                }
            })
    }

    /**
     * True when any of the four fields differs from what UserSession holds. Only onBackPressed
     * uses it, in edit mode.
     */
    private fun checkEdit(): Boolean{
        if (UserSession.CoinManager.getEnglishName() != englishName
                || UserSession.CoinManager.getPortrait() != portrait
                || UserSession.CoinManager.getSex() != sex
                || UserSession.CoinManager.getBirthdayDate() != birthdayDate){
            return true
        }
        return false;
    }

    private fun checkSave(){
        // All four fields must be set. Only the background differs between the two states.
        if (sex != 0 && !TextUtils.isEmpty(portrait)
                && !TextUtils.isEmpty(englishName) && !TextUtils.isEmpty(birthday)){
            tvSaveInfo.setBackgroundResource(R.drawable.shape_yellow_enable)
            tvSaveInfo.setTextColor(Color.parseColor("#333333"))
        }else{
            tvSaveInfo.setBackgroundResource(R.drawable.shape_yellow_disable)
            tvSaveInfo.setTextColor(Color.parseColor("#333333"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, so an aborted crop leaves the old portrait.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1001 -> {
                    // 裁剪
                    cropFile = File(FileUtil.getDirPath() + "/crop_photo" + System.currentTimeMillis() + ".jpg")
                    cropImageUri = Uri.fromFile(cropFile)
                    // The crop is square (1:1) with a 240 by 240 output, and its result returns as
                    // code 1003.
                    PhotoPicker.cropImage(this, imageUri, cropImageUri, 1, 1, 240, 240, 1003)
                }
                1002 -> {
                    // 裁剪
                    cropFile = File(FileUtil.getDirPath() + "/crop_photo" + System.currentTimeMillis() + ".jpg")
                    cropImageUri = Uri.fromFile(cropFile)

                    Logger.debug("---> " + data?.data)

                    // The picked content Uri is turned into a file path. On API 24 and up it is
                    // then wrapped again as a FileProvider content Uri for the crop app.
                    var uri = Uri.parse(PhotoPicker.getPathFromUri(this, data?.data))
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(this, "com.melledor.hippo.fileProvider", File(uri.path!!))
                    }

                    PhotoPicker.cropImage(this, uri, cropImageUri, 1, 1, 240, 240, 1003)
                }
                1003 -> {
                    // A crop goes on to upload only when its output file can be resolved.
                    var file = PhotoPicker.getFileFromUri(cropImageUri, this)
                    if (file != null) {
                        saveBitmap()
                    }
                }
            }
        }
    }

    private fun saveBitmap(){
        val paths = arrayOf(cropFile.path)
        // Uploads the current cropFile, the one the crop just wrote.
        uploadImg()
    }

    override fun leftClick() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // Only edit mode handles back. In fill-in mode back does nothing.
        if (editType == 1){
            // Unsaved changes ask for confirmation. The dialog's right button discards them and
            // finishes, and the left button adds no action.
            if (checkEdit()){
                val title = resources.getString(R.string.info_edit_quit_title)
                var msg = resources.getString(R.string.info_edit_quit_content)
                val oldDialog =
                    CommonDialogFragment.newInstance(title, msg)
                oldDialog.show(supportFragmentManager)
                oldDialog.setOnViewClick(object : CommonDialogFragment.OnViewClick{
                    override fun leftClick() {
                    }

                    override fun rightClick() {
                        finish()
                    }

                })
            }else{
                finish()
            }
        }
    }

    override fun onError(e: Exception) {
        super.onError(e)
        // Only ApiException messages are shown. Other errors go to the base class alone.
        if (e is ApiException) {
            ToastUtil.showIconToast(e.errorMessage)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the avatar upload if one was started. uploadTask is still null when none was.
        OssUploader.getInstance().cancel(uploadTask)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            // Touches that reach the activity, because no view consumed them, hide the keyboard on
            // press.
            KeyboardUtils.hideKeyboard(mContext, currentFocus)
        }
        return super.onTouchEvent(event)
    }


}
