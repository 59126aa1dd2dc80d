/*
 * Registers the device for push and handles the token that comes back. register checks Google Play
 * Services availability, choosing between two check APIs based on a bundled version resource. It
 * then starts SMRegistrationIntentService, or disables notifications if the check fails.
 * storeRegistrationId is called later with the token. It persists the token through
 * StorageManager, sends it to the platform only when it changed or was never confirmed, and
 * broadcasts it. The token, the notification default and a re-entry guard are shared through
 * static SMManager fields.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Manages SDK registration
 */
class RegistrationManager {

    /**
     * Request code given to the resolution dialogs; the dialog's result is reported to the
     * activity's onActivityResult under this code.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Both check methods cast this to Activity when a user-resolvable error needs a dialog, so
     * that path requires an Activity.
     */
    private final Context context;

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    StorageManager getStorageManager() {
        return new StorageManager(context);
    }

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager(context);
    }

    GoogleApiAvailability getGoogleApiAvailability() {
        return GoogleApiAvailability.getInstance();
    }

    Intent getIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    Intent getIntent() {
        return new Intent();
    }

    /**
     * RegistrationManager constructor
     *
     * @param context is the application context
     */
    public RegistrationManager(Context context) {
        this.context = context;
    }

    /**
     * Register the device
     */
    public void register() {
        final int minGSVersion = 7500000;
        // Reads the Play Services version bundled as a resource, not the version installed on the
        // device.
        int availableGSVersion = context.getResources().getInteger(R.integer.google_play_services_version);

        // A bundled version at or above the threshold uses GoogleApiAvailability; a lower one uses
        // the older GooglePlayServicesUtil check.
        if (availableGSVersion >= minGSVersion && checkPlayServices()) {
            registerInBackground();
        } else if (availableGSVersion < minGSVersion && oldCheckPlayServices()) {
            registerInBackground();
        } else {
            SMLog.d("SM_SDK", "Cannot use Google Play Services, notifications are disabled");
            // Reached when the chosen check fails, including after showing a resolution dialog, so
            // notifications are turned off for this call.
            getSMManager().disableNotifications();
        }
    }

    int isGooglePlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    boolean oldCheckPlayServices() {
        int resultCode = isGooglePlayServicesAvailable();
        // Any result other than SUCCESS returns false, whether or not a dialog was offered.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                SMLog.d("SM_SDK", "Google Play Services APK not available, user asked to download/activate it.");
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, PLAY_SERVICES_RESOLUTION_REQUEST);
                errorDialog.show();
            } else {
                SMLog.d("SM_SDK", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * does not, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = getGoogleApiAvailability();
        // Asks about the Play Services actually present on the device.
        int result = googleAPI.isGooglePlayServicesAvailable(context);

        if (result != ConnectionResult.SUCCESS) {
            // Only resolvable errors get a dialog; the cancel listener just logs.
            if (googleAPI.isUserResolvableError(result)) {
                SMLog.d("SM_SDK", "Google Play Services APK not available, user asked to download/activate it.");
                googleAPI.getErrorDialog((Activity) context, result, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SMLog.d("SM_SDK", "Google Play Services problem resolution dialog was cancelled");
                    }
                }).show();
            } else {
                SMLog.d("SM_SDK", "This device is not supported.");
            }
            // Returns false even when the dialog is shown, so registration does not start until
            // register is called again.
            return false;
        }
        return true;
    }

    /**
     * Launch SMRegistrationIntentService to retrieve a registration ID
     * from Google Play Services
     */
    void registerInBackground() {
        // Start server registration service
        Intent intentServer = getIntent(context, SMRegistrationIntentService.class);
        // Token retrieval happens in the service, which is expected to call storeRegistrationId
        // with the result.
        context.startService(intentServer);
    }


    /**
     * Store registration ID received by SMRegistrationIntentService
     *
     * @param token received by SMRegistrationIntentService
     */
    void storeRegistrationId(String token) {
        final StorageManager storageManager = getStorageManager();
        // The previous in-memory token is kept before being overwritten, so the change check below
        // can compare them.
        final String tmpToken = SMManager.googleToken;

        SMManager.googleToken = token;

        // NotificationEnabled is written only while it is still empty, seeding it from
        // SMManager.enableNotifications; an existing value is never replaced.
        if (storageManager.read("NotificationEnabled").equals("") && SMManager.enableNotifications)
            storageManager.write("NotificationEnabled", "true");
        else if (storageManager.read("NotificationEnabled").equals("") && !SMManager.enableNotifications)
            storageManager.write("NotificationEnabled", "false");

        // Static guard against sending twice: it is set before sending and cleared when the token
        // is unchanged, and on success or error.
        if (SMManager.newTokenAlreadyReceived) {
            SMLog.i("SM_SDK", "The new token is already being managed");
        } else {
            SMManager.newTokenAlreadyReceived = true;
            // Skips sending only when the token equals the previous one and an earlier send was
            // confirmed. For example, on first run tmpToken is null, so the token is sent.
            if (tmpToken != null && tmpToken.equals(token) && storageManager.read("SMTokenSent").equals("true")) {
                SMLog.i("SM_SDK", "The token didn't change. Current value is " + token);
                SMManager.newTokenAlreadyReceived = false;
            } else {
                SMEventSetInfo pInfo = new SMEventSetInfo();
                storageManager.write("RegistrationID", token);
                // Marked unsent before the request, so a failed send leaves false and the same
                // token is sent again on the next call.
                storageManager.write("SMTokenSent", "false");
                pInfo.Callback = new SMCallback() {
                    @Override
                    public void onSuccess(String response) {
                        SMLog.i("SM_SDK", "Token correctly sent to the platform");
                        // Only a confirmed send flips the flag, which lets later identical tokens
                        // be skipped.
                        storageManager.write("SMTokenSent", "true");
                        SMManager.newTokenAlreadyReceived = false;
                    }

                    @Override
                    public void onError(int statusCode, Exception ex) {
                        SMLog.e("SM_SDK", "Token could not be sent to the platform", ex);
                        SMManager.newTokenAlreadyReceived = false;
                    }
                };

                getWebServiceManager().sendEvent(pInfo);
                // The broadcast goes out right away and does not wait for the platform response.
                broadcastToken(token);
            }
        }
    }


    void broadcastToken(String token) {
        Intent i = getIntent();
        i.setAction("SMReceivedGCMToken");
        i.putExtra("SMDataGCMToken", token);
        SMLog.i("SM_SDK", "Sending broadcast SMReceivedGCMToken");
        // Delivered as a local broadcast, visible only inside this app.
        SMLocalBroadcastManager.sendBroadcast(context, i);
        // postValue delivers on the main thread, so this can be called from any thread.
        getSMManager().getObserverManager().getTokenLiveData().postValue(token);
    }
}
