/*
 * Thin facade that forwards initialization and event tracking to UmengAnalytics, so callers need
 * not touch the Umeng SDK; error reporting and labelled events are not exposed here.
 */
package app.oss.analytics;

import android.content.Context;

import java.util.Map;

public class Analytics {

    public static void init(boolean isDebug, String appKey, String channel) {
        UmengAnalytics.init(isDebug, appKey, channel);
    }

    public static void trackEvent(Context context, String eventId) {
        UmengAnalytics.trackEvent(context, eventId);
    }

    public static void trackEventWithParams(Context context, String eventId, Map<String, String> kvs) {
        UmengAnalytics.trackEventWithParams(context, eventId, kvs);
    }

}
