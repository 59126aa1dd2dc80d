/*
 * Checks three things. A start with a web service URL, client id and key sets correctlyStarted and
 * creates the notification channel SMChannel001. An empty URL leaves correctlyStarted false. The
 * notification activity builds with an action bar and a content view.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends SdkTestCase {

    @Test
    public void startWithUrlAndKeysIsCorrectAndCreatesTheDefaultChannel() {
        SMManager.getInstance().start(settings("http://127.0.0.1:9/", "client", "secret"), app);

        assertTrue(SMManager.getInstance().correctlyStarted);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("SMChannel001"));
    }

    @Test
    public void startWithoutUrlIsNotCorrect() {
        SMManager.getInstance().start(settings("", "client", "secret"), app);

        assertFalse(SMManager.getInstance().correctlyStarted);
    }

    @Test
    public void notificationActivityLaunchesWithItsThemeAndLayout() {
        ActivityController<SMNotificationActivity> controller = Robolectric.buildActivity(SMNotificationActivity.class).setup();

        assertNotNull(controller.get().getSupportActionBar());
        assertNotNull(controller.get().findViewById(android.R.id.content));
    }
}
