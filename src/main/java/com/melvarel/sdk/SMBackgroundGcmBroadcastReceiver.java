/*
 * Broadcast receiver that hands every received push intent to a new PushManager, unless
 * SMManager.doNotListenToThePush is set, in which case the intent is ignored.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BackgroundGcmBroadcastReceiver
 */
public class SMBackgroundGcmBroadcastReceiver extends BroadcastReceiver {

    PushManager getPushManager() {
        return new PushManager();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SMManager.doNotListenToThePush) {
            PushManager pushManager = getPushManager();
            pushManager.treatPush(intent, context);
        }
    }
}
