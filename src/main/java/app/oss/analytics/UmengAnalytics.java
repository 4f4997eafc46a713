/*
 * Wraps the Umeng SDK: init configures it for the application, and the other methods forward
 * errors and events, bare, with a label or with key-value parameters, to MobclickAgent.
 */
package app.oss.analytics;

import android.content.Context;

import com.melledor.common.ACZApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class UmengAnalytics {

    public static void init(boolean isDebug, String appKey, String channel) {
        UMConfigure.setLogEnabled(isDebug);
        // Uses the application object, so ACZApplication.application must be set before init is
        // called.
        UMConfigure.init(ACZApplication.application, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO); //自动触发页面模式
        // Uncaught exceptions are collected only when isDebug is false.
        MobclickAgent.setCatchUncaughtExceptions(!isDebug);  //是否收集错误日志
    }

    public static void reportError(Context context, String err) {
        MobclickAgent.reportError(context, err);
    }

    public static void trackEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void trackEventWithLabel(Context context, String eventId, String label) {
        MobclickAgent.onEvent(context, eventId, label);
    }

    public static void trackEventWithParams(Context context, String eventId, Map<String, String> kvs) {
        MobclickAgent.onEvent(context, eventId, kvs);
    }
}
