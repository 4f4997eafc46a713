// Stand-in for the Umeng common SDK's UMConfigure (com.umeng.commonsdk, not served here). Nothing is sent
// anywhere; setLogEnabled turns on logcat lines for init and for the stand-in MobclickAgent.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        if (logEnabled) {
            Log.d("UMConfigure", "init appkey=" + appkey + " channel=" + channel);
        }
    }

    /** Used by the stand-in MobclickAgent. */
    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
