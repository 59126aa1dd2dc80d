/*
 * Listens for connectivity changes and resumes sending once the network returns after SMManager
 * flagged it lost. If the first set-info was already sent, it asks the web-service manager to
 * retry sending events; otherwise it triggers that first set-info. Helper managers are built
 * lazily from the context passed at construction and cached in fields. The caller registers the
 * receiver with the filter from getIntentFilter.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class SMForegroundGcmBroadcastReceiver extends BroadcastReceiver {

    // Action for receiving the GCM message
    private final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    // The context given at creation
    private final Context context;

    private NotificationMessageDisplayer notificationMessageDisplayer;
    private WebServiceManager webServiceManager;
    private ConnectivityManager connectivityManager;
    private DeviceManager deviceManager;

    /**
     * Created on first use and reused afterwards; the device and connectivity getters follow the
     * same pattern, while the SMManager getter returns the singleton and the PushManager getter
     * builds a new one on each call.
     */
    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(context);
        }

        return webServiceManager;
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return connectivityManager;
    }

    PushManager getPushManager () {
        return new PushManager();
    }

    DeviceManager getDeviceManager() {
        if (deviceManager == null) {
            deviceManager = new DeviceManager(context);
        }

        return deviceManager;
    }

    // Create the receiver
    public SMForegroundGcmBroadcastReceiver(Context context) {
        // Keep the context
        this.context = context;
    }

    /**
     * The intent filter to use
     *
     * @return the filter
     */
    public IntentFilter getIntentFilter() {
        // Create the filter
        IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Restricts matching to intents carrying this app's package name as a category.
        filter.addCategory(context.getPackageName());
        return filter;
    }

    /**
     * Function called for receiving intents
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) {
            return;
        }

		/*
		 * Switch the action received
		 */
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION: {
                SMManager smManager = getSMManager();
                // Acts only on a transition: SMManager must have recorded no connectivity and the
                // device must now report being connected.
                if (smManager.noConnectivity && getDeviceManager().isConnected()) {
                    // Clearing the flag first means later connectivity broadcasts do nothing until
                    // it is set again.
                    smManager.noConnectivity = false;
                    if (SMManager.firstSetInfoSent) {
                        SMLog.i("SM_SDK",
                                "Connectivity is back => will check and retry sending events");
                        getWebServiceManager().retry();
                    } else {
                        smManager.executeFirstSetInfo(null);
                    }
                }
            }
            break;
        }
    }
}
