package com.melvarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import com.plotprojects.retail.android.Plot;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host app: resets the SDK's statics and singleton before each test, as a new process
 * would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    Application app;

    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // mvn test -Dsdk.log=true prints the SDK's log.
        SMManager.DEBUG = Boolean.getBoolean("sdk.log");
        ShadowLog.stream = SMManager.DEBUG ? System.out : null;
        SMManager.GOOGLE_APPLICATION_ID = "";
        SMManager.SECURITY_PRIVATE_KEY = "";
        SMManager.SECURITY_PUBLIC_KEY = "";
        SMManager.SECURITY_DECRYPTION_KEY = "";
        SMManager.WEB_SERVICE_URL = "";
        SMManager.CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;
        SMManager.IN_APP_CONTENT_REFRESH_TYPE = SMInAppRefreshType.None;
        SMManager.IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
        SMManager.REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;
        SMManager.enableNotifications = true;
        SMManager.firstSetInfoSent = false;
        SMManager.inAppContentActivated = false;
        SMManager.inAppMessagesActivated = false;
        SMManager.geolocationActivated = false;
        SMManager.plotApiStarted = false;
        SMManager.loadCacheAsynchronously = false;
        SMManager.doNotFetchTheToken = false;
        SMManager.doNotListenToThePush = false;
        SMManager.useHMS = false;
        SMManager.googleToken = "";
        SMManager.newTokenAlreadyReceived = false;
        SMManager.NOTIFICATION_ACTIVITY = SMNotificationActivity.class;
        SMManager.MAIN_ACTIVITY = null;
        Plot.disable();
        ApplicationStateHandler.refs = 0;
        ApplicationStateHandler.currentActivity = null;
        // LocalBroadcastManager keeps the first test's application and looper: a new process
        // starts without it.
        Field localBroadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcastManager.setAccessible(true);
        localBroadcastManager.set(null, null);
        // Instance fields back to those of a new SMManager.
        SMManager fresh = new SMManager();
        for (Field field : SMManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(SMManager.getInstance(), field.get(fresh));
            }
        }
    }

    /** A new process of the app, once the files the SDK is writing are written. */
    void restartApp() throws Exception {
        CountDownLatch written = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
        written.await(10, TimeUnit.SECONDS);
        resetSdk();
    }

    /** Installs an app that handles the intent, as a device with a browser or dialer has. */
    void installActivityFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    SMSettings settings(String url, String clientId, String privateKey) {
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = url;
        settings.ClientId = clientId;
        settings.PrivateKey = privateKey;
        return settings;
    }
}
