// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk, not served here). It contacts no push
// service and delivers no messages: it only remembers the alias bound, and reports every call as accepted.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private String alias;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userServiceClass) {
    }

    public void registerPushIntentService(Context context, Class<?> userIntentServiceClass) {
    }

    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        // The SDK reports the bind result later through its intent service; this stub sends none.
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
        }
        return true;
    }
}
