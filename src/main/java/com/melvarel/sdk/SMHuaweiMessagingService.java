package com.melvarel.sdk;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class SMHuaweiMessagingService extends HmsMessageService {

    RegistrationManager getRegistrationManager() {
        return new RegistrationManager();
    }

    PushManager getPushManager() {
        return new PushManager();
    }

    @Override
    public void onNewToken(final String s, Bundle bundle) {
        // The token is stored only when the SDK runs on HMS and token fetching is not disabled;
        // otherwise the new token is ignored.
        if (!SMManager.doNotFetchTheToken && SMManager.useHMS) {
            SMLog.i("SM_SDK", "Token retrieved by HmsMessageService");
            getRegistrationManager().storeRegistrationId(this, s);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage payload) {
        String data = payload.getData();
        PushManager pushManager = getPushManager();
        pushManager.treatPush(data, this);
    }
}
