/*
 * Connects Huawei Mobile Services push to the SDK's own registration and push handling. A new
 * token is stored through RegistrationManager only when SMManager's flags allow it. An incoming
 * message has its JSON data payload flattened into Intent extras, which are then handed to
 * PushManager.treatPush, the same entry point used for other pushes.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import org.json.JSONObject;

import java.util.Iterator;

public class SMHuaweiMessagingService extends HmsMessageService {

    RegistrationManager getRegistrationManager() {
        return new RegistrationManager(this);
    }

    PushManager getPushManager() {
        return new PushManager();
    }

    @Override
    public void onNewToken(final String token, Bundle bundle) {
        // The token is ignored unless HMS is the active provider and token fetching has not been
        // turned off.
        if (!SMManager.doNotFetchTheToken && SMManager.useHMS) {
            SMLog.i("SM_SDK", "Token retrieved by HmsMessageService");
            getRegistrationManager().storeRegistrationId(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage payload) {
        String data = payload.getData();
        PushManager pushManager = getPushManager();
        // The data payload holds the same keys as the extras of an FCM push.
        Intent intent = new Intent();
        // If parsing fails partway, the extras copied so far stay on the intent and treatPush
        // still runs, possibly with no extras at all.
        try {
            JSONObject json = new JSONObject(data);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString coerces non-string values, so numbers and nested objects arrive as
                // their text form.
                intent.putExtra(key, json.getString(key));
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while reading the HMS payload", e);
        }
        pushManager.treatPush(intent, this);
    }
}
