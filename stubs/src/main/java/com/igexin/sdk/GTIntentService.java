// Stand-in for the Getui push SDK's GTIntentService (com.igexin.sdk, not served here): the service the
// app extends to receive pushes. The stand-in PushManager never delivers any, so these stay uncalled.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onReceiveClientId(Context context, String clientId) {
    }

    public void onReceiveMessageData(Context context, GTTransmitMessage message) {
    }
}
