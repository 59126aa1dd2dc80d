/*
 * Shared base for the content and message managers. It decides from a stored last-fetch time
 * whether a refresh is due, writes that time under a key prefixed by the subclass's type name, and
 * sends local broadcasts. The WebServiceManager is created lazily and kept per instance, while a
 * new StorageManager, Date and Intent are built on each call.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.Date;

abstract class InAppManager {
    /**
     * Sentinels returned by isItTimeToGetNewData: 0 means never fetched, -1 means no fetch is due.
     */
    final long NO_LAST_FETCH = 0;
    final long FETCH_NOT_NEEDED = -1;
    private final String LAST_FETCH = "LastFetch";
    private String inAppType;
    private WebServiceManager webServiceManager;

    SMManager getSMManager() { return SMManager.getInstance(); }
    WebServiceManager getWebServiceManager(Context context) { if(webServiceManager == null) webServiceManager = new WebServiceManager(context); return webServiceManager; }
    StorageManager getStorageManager(Context context) { return new StorageManager(context); }
    Date getDate() { return new Date(); }
    Intent getIntent(String action) { return new Intent(action); }
    LocalBroadcastManager getLocalBroadcastManager(Context context) { return LocalBroadcastManager.getInstance(context); }

    public InAppManager(String inAppType) { this.inAppType = inAppType; }

    /**
     * Returns FETCH_NOT_NEEDED, NO_LAST_FETCH, or the stored last-fetch time in milliseconds when
     * the interval has passed.
     */
    long isItTimeToGetNewData(Context context, SMInAppRefreshType refreshType) {
        if(refreshType == null || refreshType == SMInAppRefreshType.None) {
            return FETCH_NOT_NEEDED;
        }

        // A refresh type with no case below keeps 0, so any positive elapsed time makes a fetch
        // due.
        long refreshTime = NO_LAST_FETCH;
        switch(refreshType) {
            case Minutely:
                refreshTime = 60 * 1000;
                break;
            case Hourly:
                refreshTime = 60 * 60 * 1000;
                break;
            case Daily:
                refreshTime = 24 * 60 * 60 * 1000;
        }

        StorageManager storageManager = getStorageManager(context);
        String lastFetchString = storageManager.read(inAppType + LAST_FETCH);
        // An empty stored string counts as never fetched.
        long lastFetch = !"".equals(lastFetchString) ? Long.parseLong(lastFetchString) : NO_LAST_FETCH;
        if(lastFetch == NO_LAST_FETCH) {
            return NO_LAST_FETCH;
        }

        long now = getDate().getTime();
        // Example with Hourly: last fetch 1,000,000 and now 4,600,001 give 3,600,001 > 3,600,000,
        // so 1,000,000 is returned; exactly 3,600,000 is not enough.
        if(now - lastFetch > refreshTime) {
            return lastFetch;
        }

        return FETCH_NOT_NEEDED;
    }

    void setLastFetch(Context context, long res) {
        StorageManager storageManager = getStorageManager(context);
        String now = String.valueOf(res);
        storageManager.write(inAppType + LAST_FETCH, now);
    }

    void sendBroadcast(Context context, String broadcastName, String broadcastDataProperty, Serializable data) {
        Intent broadcast = getIntent(broadcastName);
        broadcast.putExtra(broadcastDataProperty, data);
        SMLog.i("SM_SDK", "Sending broadcast " + broadcastName);
        // Goes through SMLocalBroadcastManager rather than getLocalBroadcastManager.
        SMLocalBroadcastManager.sendBroadcast(context, broadcast);
    }
}
