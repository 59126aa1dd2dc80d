/*
 * Receives each new Firebase push token and stores it through a freshly built RegistrationManager,
 * unless SMManager.doNotFetchTheToken is set.
 */
package com.melvarel.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;

public class SMMessagingService extends FirebaseMessagingService {

    RegistrationManager getRegistrationManager() {
        return new RegistrationManager(this);
    }

    @Override
    public void onNewToken(String deviceToken) {

        if (!SMManager.doNotFetchTheToken) {
            SMLog.i("SM_SDK", "Token retrieved by FirebaseMessagingService");
            getRegistrationManager().storeRegistrationId(deviceToken);
        }
    }
}
