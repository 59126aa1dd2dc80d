/*
 * Hands intents to the AndroidX LocalBroadcastManager, which delivers them only to receivers
 * registered within this app.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * SMLocalBroadcastManager
 */
class SMLocalBroadcastManager {
    static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
