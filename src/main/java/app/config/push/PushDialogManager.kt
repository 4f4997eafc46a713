/*
 * Turns an incoming push payload into either an in-app dialog or a system notification, and only
 * for a logged-in user. In the foreground it stays silent on the pages listed in checkInActivity
 * and while the main screen shows its update dialog; otherwise it shows a dialog chosen by the
 * payload's content type. In the background it builds an intent for the same destinations and
 * hands it to PushHelper as a notification. The one shared dialog field holds the current push
 * dialog, so a new push first dismisses the old one, and each button click clears the field.
 */
package app.config.push

import android.app.PendingIntent
import android.content.Intent
import android.text.TextUtils
import androidx.core.os.bundleOf
import app.config.UserSession
import app.download.LiveEventBus2
import app.utils2.ActivityManager as ActivityStack
import app.utils2.parseJson
import com.melledor.common.ACZApplication
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.PushBean
import com.melledor.hippo.ui.livecast.view.LiveCoverActivity
import com.melledor.hippo.ui.livecast.view.LivePlaybackActivity
import com.melledor.hippo.ui.livecast.view.LivePlaybackEndActivity
import com.melledor.hippo.ui.livecast.view.LiveRankActivity
import com.melledor.hippo.ui.livecast.view.LiveReportActivity
import com.melledor.hippo.ui.livecast.view.LiveRoomActivity
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.main.view.StartActivity
import com.melledor.hippo.ui.mycourse.view.DalvaLorActivity
import com.melledor.hippo.ui.mycourse.view.AIReportActivity
import com.melledor.hippo.ui.mycourse.view.ChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.EpisodeVideoPlayActivity
import com.melledor.hippo.ui.mycourse.view.EpisodeVideoReportActivity
import com.melledor.hippo.ui.mycourse.view.LandscapeChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.LetterActivity
import com.melledor.hippo.ui.mycourse.view.LetterEndActivity
import com.melledor.hippo.ui.mycourse.view.QuizActivity
import com.melledor.hippo.ui.mycourse.view.QuizEndActivity
import com.melledor.hippo.ui.mycourse.view.SpeakingActivity
import com.melledor.hippo.ui.mycourse.view.SpeakingEndActivity
import com.melledor.hippo.ui.mycourse.view.SpeakingStartActivity
import com.melledor.hippo.ui.mycourse.view.StoryEndActivity
import com.melledor.hippo.ui.mycourse.view.StoryPlayActivity
import com.melledor.hippo.ui.mycourse.view.StoryStartActivity
import com.melledor.hippo.ui.mycourse.view.TestActivity
import com.melledor.hippo.ui.mycourse.view.TestReportActivity
import com.melledor.hippo.ui.mycourse.view.WordEndActivity
import com.melledor.hippo.ui.mycourse.view.WordPlayActivity
import org.json.JSONObject

object PushDialogManager {

    /**
     * The push dialog currently on screen, or null; a foreground push of type 0, 1 or 2 replaces
     * it, and either button resets it to null.
     */
    var dialog: CommonDialogFragment? = null

    /**
     * Returns true when the top activity is one of the listed live, course, start or login
     * screens, where push dialogs are suppressed. The match is on the exact runtime class, so a
     * subclass of a listed activity does not count.
     */
    fun checkInActivity(): Boolean {
        val inActivities = arrayOf(
            LiveCoverActivity::class.java,
            LivePlaybackActivity::class.java,
            LivePlaybackEndActivity::class.java,
            LiveRankActivity::class.java,
            LiveReportActivity::class.java,
            LiveRoomActivity::class.java,

            SpeakingEndActivity::class.java,
            EpisodeVideoPlayActivity::class.java,
            QuizActivity::class.java,
            AIReportActivity::class.java,
            LetterActivity::class.java,
            SpeakingActivity::class.java,
            LetterEndActivity::class.java,
            LandscapeChapterCoverActivity::class.java,
            EpisodeVideoReportActivity::class.java,
            SpeakingStartActivity::class.java,
            DalvaLorActivity::class.java,
            ChapterCoverActivity::class.java,
            QuizEndActivity::class.java,
            StoryEndActivity::class.java,
            StoryPlayActivity::class.java,
            StoryStartActivity::class.java,
            TestActivity::class.java,
            TestReportActivity::class.java,
            WordEndActivity::class.java,
            WordPlayActivity::class.java,

            StartActivity::class.java,
            LoginActivity::class.java
        )

        for (activity in inActivities) {
            if (ActivityStack.currentActivity()::class.java == activity) {
                return true
            }
        }

        return false
    }

    @JvmStatic
    fun sendMessage(msg: String) {
        // The raw message is kept as well, because the background branch passes it unchanged to
        // the notification.
        val data = parseJson(msg, PushBean::class.java)
        val isForeground = ActivityStack.isAppForeground()

        // Nothing happens at all, not even a notification, unless a token is stored and the user
        // id is non-zero.
        if (!TextUtils.isEmpty(UserSession.getToken()) && UserSession.getUserId() != 0L) {
            if (isForeground) {
                // 是否在指定的页面
                if (checkInActivity()) return

                // 是否显示更新弹窗
                val currentActivity = ActivityStack.currentActivity()
                // While MainActivity has its update dialog up, a foreground push is dropped.
                if (currentActivity is MainActivity) {
                    currentActivity.apply {
                        if (mIsShowUpdateDialog) return
                    }
                }

                // Type 0 gives a dialog whose right button opens MainActivity and switches it to
                // tab 1. A null content or a type other than 0, 1 and 2 shows nothing in the
                // foreground.
                if (data.content?.type == 0) {
                    // An earlier push dialog that is still showing is dismissed before the field
                    // is overwritten.
                    dialog?.apply {
                        if (isShowing()) {
                            dismissDialog()
                        }
                    }
                    dialog = CommonDialogFragment.newInstance(
                        title = data.title,
                        content = data.subTitle,
                        right = "马上去"
                    )
                    // Both buttons clear the shared field, so the next push finds no dialog to
                    // dismiss.
                    dialog?.setOnViewClick(object : CommonDialogFragment.OnViewClick{
                        override fun leftClick() {
                            dialog = null
                        }

                        override fun rightClick() {
                            dialog = null

                            ActivityStack.currentActivity().apply {
                                val intent = Intent(this, MainActivity::class.java)
                                // A negative request code makes startActivityForResult behave like
                                // startActivity, so no result comes back.
                                startActivityForResult(intent, -1)
                                // The tab index travels over the change_main_tab event, not as an
                                // intent extra.
                                LiveEventBus2.get("change_main_tab", Int::class.java).postValue(1)
                            }
                        }
                    })
                    dialog?.show(ActivityStack.currentActivity().supportFragmentManager)
                } else if (data.content?.type == 1) {
                    // Type 1 is informational: its dialog passes an empty left label, and both
                    // buttons only clear the field.
                    dialog?.apply {
                        if (isShowing()) {
                            dismissDialog()
                        }
                    }
                    dialog = CommonDialogFragment.newInstance(
                        title = data.title,
                        content = data.subTitle,
                        left = "",
                        right = "我知道了"
                    )
                    dialog?.setOnViewClick(object : CommonDialogFragment.OnViewClick{
                        override fun leftClick() {
                            dialog = null
                        }

                        override fun rightClick() {
                            dialog = null
                        }
                    })
                    dialog?.show(ActivityStack.currentActivity().supportFragmentManager)
                } else if (data.content?.type == 2) {
                    // Type 2 points to a live class; its target ids are read only when the user
                    // taps the right button.
                    dialog?.apply {
                        if (isShowing()) {
                            dismissDialog()
                        }
                    }
                    dialog = CommonDialogFragment.newInstance(
                        title = data.title,
                        content = data.subTitle,
                        right = "马上去"
                    )
                    dialog?.setOnViewClick(object : CommonDialogFragment.OnViewClick{
                        override fun leftClick() {
                            dialog = null
                        }

                        override fun rightClick() {
                            dialog = null

                            // content.param must be a JSON object string, and optInt yields 0 for
                            // a missing key. For example, {"classSchId":12} gives class_sch_id 12
                            // and class_camp_id 0.
                            val jsonObject = JSONObject(data.content?.param);
                            val classSchId = jsonObject.optInt("classSchId");
                            val classCampId = jsonObject.optInt("classCampId");

                            ActivityStack.currentActivity().apply {
                                // LiveCoverActivity receives the two ids under the class_sch_id
                                // and class_camp_id extras.
                                val intent = Intent(this, LiveCoverActivity::class.java)
                                intent.putExtras(
                                    bundleOf(
                                        "class_sch_id" to classSchId,
                                        "class_camp_id" to classCampId
                                    )
                                )
                                startActivityForResult(intent, -1)
                            }
                        }
                    })
                    dialog?.show(ActivityStack.currentActivity().supportFragmentManager)
                }
            } else {
                // In the background, the destination is picked from the last tracked AppCompat
                // activity rather than from currentActivity, and every branch below assigns the
                // intent exactly once.
                val intent: Intent
                val currentActivity = ActivityStack.sAppCompatActivities.lastOrNull()
                if (currentActivity is MainActivity) {
                    // With the update dialog up, the notification only reopens MainActivity, with
                    // no live-class extras and no tab event.
                    if (currentActivity.mIsShowUpdateDialog) {
                        intent = Intent(ACZApplication.application, MainActivity::class.java)
                    } else {
                        // Type 2 targets LiveCoverActivity with the same ids as the foreground
                        // dialog; every other type, unknown ones included, targets MainActivity.
                        if (data.content?.type == 2) {
                            intent = Intent(ACZApplication.application, LiveCoverActivity::class.java)

                            val jsonObject = JSONObject(data.content?.param);
                            val classSchId = jsonObject.optInt("classSchId");
                            val classCampId = jsonObject.optInt("classCampId");
                            intent.putExtra("class_sch_id", classSchId)
                            intent.putExtra("class_camp_id", classCampId)
                        } else {
                            intent = Intent(ACZApplication.application, MainActivity::class.java)
                            // The tab event is posted now, when the notification is built, not
                            // when the user taps it.
                            LiveEventBus2.get("change_main_tab", Int::class.java).postValue(1)
                        }
                    }
                } else {
                    // This is the same choice as above, made when the top activity is not
                    // MainActivity or no activity is tracked; the update-dialog check does not
                    // apply here.
                    if (data.content?.type == 2) {
                        intent = Intent(ACZApplication.application, LiveCoverActivity::class.java)

                        val jsonObject = JSONObject(data.content?.param);
                        val classSchId = jsonObject.optInt("classSchId");
                        val classCampId = jsonObject.optInt("classCampId");
                        intent.putExtra("class_sch_id", classSchId)
                        intent.putExtra("class_camp_id", classCampId)
                    } else {
                        intent = Intent(ACZApplication.application, MainActivity::class.java)
                        LiveEventBus2.get("change_main_tab", Int::class.java).postValue(1)
                    }
                }

                // The request code is the id the notification gets, so each notification keeps its
                // own intent extras.
                PushHelper.showNotification(
                    PendingIntent.getActivity(
                        ACZApplication.application,
                        PushHelper.notificationId,
                        intent,
                        0
                    ),
                    msg
                )
            }
        }
    }
}
