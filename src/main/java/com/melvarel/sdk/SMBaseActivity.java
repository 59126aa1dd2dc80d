/*
 * Base activity that wires the SDK into the activity lifecycle. On create and on start it checks
 * the launch intent for a message to display and records its own class as
 * SMManager.NOTIFICATION_ACTIVITY, keeping the previous value. On start it also registers the
 * device and a foreground push receiver, and onStop unregisters that receiver, so foreground
 * pushes are handled only between onStart and onStop. onNewIntent runs the same message check for
 * intents delivered to an existing instance.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

/**
 * BaseActivity
 */
public class SMBaseActivity extends AppCompatActivity {

    /**
     * Created lazily once and reused, so onStop unregisters the same instance that onStart
     * registered; a new instance would make unregisterReceiver throw.
     */
    private SMForegroundGcmBroadcastReceiver foregroundGcmBroadcastReceiver;
    private WebServiceManager webServiceManager;
    /**
     * Holds the NOTIFICATION_ACTIVITY value that was in place before this activity replaced it.
     */
    Class previousNotificationActivity;

    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(this);
        }

        return webServiceManager;
    }

    SMForegroundGcmBroadcastReceiver getSMForegroundGcmBroadcastReceiver() {
        if (foregroundGcmBroadcastReceiver == null) {
            foregroundGcmBroadcastReceiver = new SMForegroundGcmBroadcastReceiver(this);
        }

        return foregroundGcmBroadcastReceiver;
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sell_base);

        this.executeBaseOperationsOnCreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sell_base, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        this.executeBaseOperationsOnStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        this.executeBaseOperationsOnStop();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles intents delivered to an already running instance, for example when a
        // notification reopens it.
        this.getSMManager().checkAndDisplayMessage(intent, this);
    }

    @SuppressWarnings({"rawtypes"})
    void executeBaseOperationsOnCreate() {
        SMManager smManager = this.getSMManager();
        smManager.checkAndDisplayMessage(this.getIntent(), this);

        this.previousNotificationActivity = SMManager.NOTIFICATION_ACTIVITY;
        // The static field now names this subclass, so the last activity created or started is
        // recorded.
        SMManager.NOTIFICATION_ACTIVITY = this.getClass();
    }

    @SuppressWarnings({"rawtypes"})
    void executeBaseOperationsOnStart() {
        SMForegroundGcmBroadcastReceiver foregroundGcmBroadcastReceiver = this.getSMForegroundGcmBroadcastReceiver();
        IntentFilter filter = foregroundGcmBroadcastReceiver.getIntentFilter();
        // Must be balanced by the unregister in onStop, or the receiver leaks with the activity.
        this.registerReceiver(foregroundGcmBroadcastReceiver, filter);
        SMManager smManager = this.getSMManager();

        // Registration runs on every start, not only the first.
        smManager.registerDevice(this);
        smManager.checkAndDisplayMessage(this.getIntent(), this);

        this.previousNotificationActivity = SMManager.NOTIFICATION_ACTIVITY;
        SMManager.NOTIFICATION_ACTIVITY = this.getClass();
    }

    void executeBaseOperationsOnStop() {
        this.unregisterReceiver(this.getSMForegroundGcmBroadcastReceiver());
    }
}
