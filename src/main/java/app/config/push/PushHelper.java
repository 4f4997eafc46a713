/*
 * Sets up the push SDK and shows push messages as system notifications. initPush registers the
 * push and intent service classes with the SDK and then creates the notification channel
 * "channelId", the same id showNotification posts to, so it must run before notifications are
 * shown on Android 8 and later. showNotification parses a JSON message into a title and subtitle
 * and posts it under an ever-increasing id. areNotificationsEnabled2 reports whether the user
 * allows notifications, using a public API or reflection depending on the OS level.
 */
package app.config.push;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;

import com.igexin.sdk.PushManager;
import com.melledor.common.ACZApplication;
import com.melledor.common.entity.PushBean;
import com.melledor.hippo.R;
import com.melledor.hippo.getui.DemoIntentService;
import com.melledor.hippo.getui.DemoPushService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PushHelper {

    /**
     * Next notification id, shared by all callers and incremented after each post so a new
     * notification does not replace an earlier one.
     */
    public static int notificationId = 1000;

    public static void initPush(Application application) {
        PushManager.getInstance().initialize(application, DemoPushService.class);
        PushManager.getInstance().registerPushIntentService(application, DemoIntentService.class);
        // The second argument becomes the user-visible channel name and the third its description.
        createChannel("channelId", "通知", "河马通知");
    }

    /**
     * The channelId given here must match the one passed to NotificationCompat.Builder, or on
     * Android 8 and later the notification is not posted.
     */
    public static void createChannel(String channelId, String id, String desc) {
        // Channels exist only from Android 8 (API 26); on older versions nothing is created and
        // the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mNotificationChannel = new NotificationChannel(channelId, id, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationChannel.setDescription(desc);
            mNotificationChannel.enableVibration(true);
            mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Uses the application-wide context, so ACZApplication.context must already be set
            // when this runs.
            NotificationManager mNotificationManager = ACZApplication.context.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }
    }

    public static void showNotification(PendingIntent intent, String message) {
        // Gson returns null for a null or empty message, and then nothing is shown; malformed JSON
        // throws instead.
        PushBean push = new Gson().fromJson(message, PushBean.class);
        if (push != null) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(push.getTitle())
                    .bigText(push.getSubTitle());
            // Posts to the channel created in initPush; PRIORITY_HIGH and DEFAULT_VIBRATE take
            // effect below Android 8, while from Android 8 on the channel's settings govern.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ACZApplication.context, "channelId")
                    .setContentTitle(push.getTitle())
                    .setContentText(push.getSubTitle())
                    .setTicker(push.getTitle())
                    .setContentIntent(intent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setStyle(style)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_VIBRATE);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ACZApplication.context);
            Notification notification = builder.build();
            // Post-increment: the first notification uses id 1000, the next 1001, and so on.
            notificationManagerCompat.notify(notificationId++, notification);
        }
    }

    /**
     * Names looked up by reflection on AppOpsManager on devices below Android 7.
     */
    public final static String METHOD_CHECK_OP_NO_THROW = "checkOpNoThrow";
    public final static String OP_POST_NOTIFICATION_NAME = "OP_POST_NOTIFICATION";

    /**
     * 检查APP通知权限
     * true: 通知权限开关已打开
     * false: 通知权限开关已关闭
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean areNotificationsEnabled2() {
        // From Android 7 (API 24) the public areNotificationsEnabled call answers directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) ACZApplication.context.getSystemService(NotificationManager.class);
            return notificationManager.areNotificationsEnabled();
        } else {
            // Below Android 7 the notification switch is read through the hidden
            // checkOpNoThrow(op, uid, package) method.
            AppOpsManager appOps = (AppOpsManager) ACZApplication.context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = ACZApplication.context.getApplicationInfo();
            String pkg = ACZApplication.context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(METHOD_CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION_NAME);
                // The field is static, so the argument to get is ignored; it yields the operation
                // code passed to checkOpNoThrow.
                int value = (int) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any other mode gives false.
                return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Any reflection failure is logged and treated as notifications being disabled.
            return false;
        }
    }
}
