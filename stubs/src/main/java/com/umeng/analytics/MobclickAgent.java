// Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics, not served here). Events, pages and
// errors go nowhere; with UMConfigure.setLogEnabled(true) each is written to logcat.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class MobclickAgent {

    /**
     * Only AUTO is defined here; Umeng's PageMode also offers manual modes such as MANUAL.
     */
    public enum PageMode {
        AUTO
    }

    private static void log(String message) {
        if (UMConfigure.isLogEnabled()) {
            Log.d("MobclickAgent", message);
        }
    }

    public static void setPageCollectionMode(PageMode mode) {
        log("pageCollectionMode " + mode);
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        log("catchUncaughtExceptions " + enabled);
    }

    public static void reportError(Context context, String error) {
        log("error " + error);
    }

    public static void onEvent(Context context, String eventId) {
        log("event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("event " + eventId + " label=" + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        log("event " + eventId + " " + map);
    }

    public static void onPageStart(String page) {
        log("pageStart " + page);
    }

    public static void onPageEnd(String page) {
        log("pageEnd " + page);
    }
}
