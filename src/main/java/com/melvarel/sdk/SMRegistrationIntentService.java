package com.melvarel.sdk;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * {@code IntentService} making to generate a new token or retrieve the current one.
 */
public class SMRegistrationIntentService extends IntentService {

    /**
     *  Create an instance of {@code GoogleCloudMessaging}.
     * @return An instance of {@code GoogleCloudMessaging}.
     */
    GoogleCloudMessaging getGoogleCloudMessaging()
    {
        return GoogleCloudMessaging.getInstance(this);

    }

    /**
     * Create an instance of {@code InstanceID}.
     *
     * @return An instance of {@code InstanceID}
     */
    InstanceID getInstanceID()
    {
        return InstanceID.getInstance(this);

    }

    /**
     * Create an instance of {@code RegistrationManager}.
     *
     * @return An instance of {@code RegistrationManager}.
     */
    RegistrationManager getRegistrationManager()   {
        return new RegistrationManager(this);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public SMRegistrationIntentService() {
        super("SMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int googlePlayServicesVersion;
        // The Play services version resource picks the token API. Versions from 7500000 up use
        // InstanceID.getToken, and lower ones use GoogleCloudMessaging.register.
        googlePlayServicesVersion = getResources().getInteger(R.integer.google_play_services_version);

        // Stays empty when registration throws, because both paths only log their exceptions.
        String token = "";

        if( googlePlayServicesVersion >= 7500000){
            try {

                SMLog.i("SM_SDK", getString(R.string.sm_gcm_registering));
                InstanceID instanceID = getInstanceID();
                token = instanceID.getToken(SMManager.GOOGLE_APPLICATION_ID,"GCM",null);
                SMLog.d("SM_SDK", getString(R.string.sm_gcm_token, token));

            } catch (Exception e) {
                SMLog.e("SM_SDK", getString(R.string.sm_error_registration), e);
            }
        }
        else{
            try {
                SMLog.i("SM_SDK", getString(R.string.sm_gcm_registering));
                GoogleCloudMessaging gcm =  getGoogleCloudMessaging();
                token = gcm.register(SMManager.GOOGLE_APPLICATION_ID);
                SMLog.d("SM_SDK", getString(R.string.sm_gcm_token, token));

            } catch (Exception e) {
                SMLog.e("SM_SDK", getString(R.string.sm_error_registration), e);
            }

        }
        // An empty token is never passed to storeRegistrationId, so a failed attempt stores
        // nothing.
        if (!token.equals(""))
        {
            getRegistrationManager().storeRegistrationId(token);
        }
    }

}
