/*
 * Covers how events and device state reach the test platform. Custom events sent through
 * sendSMEvent go only when their data changed, while sendEvent sends regardless. A failed event
 * stays cached and is retried on the next start, events queued offline go out when a connectivity
 * broadcast arrives, and device infos, opt-out and the first set info are sent only when something
 * changed or was never sent.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

public class EventsTest extends PlatformTestCase {

    static Hashtable<String, String> data(String key, String value) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put(key, value);
        return data;
    }

    /**
     * Counts successes only; errors are ignored.
     */
    static SMCallback counting(AtomicInteger successes) {
        return new SMCallback() {
            public void onSuccess(String response) {
                successes.incrementAndGet();
            }

            public void onError(int code, Exception ex) {
            }
        };
    }

    @Test
    public void customEventReachesThePlatformOnlyWhenAValueChanged() {
        String deviceId = startRegistered(settings());
        AtomicInteger successes = new AtomicInteger();

        SMManager.getInstance().sendSMEvent(new SMEvent(data("plan", "gold"), counting(successes)));
        await(() -> successes.get() == 1);
        JsonObject event = platform.events("UserCustomEvent").get(0);
        assertEquals(deviceId, event.get("DeviceID").getAsString());
        assertEquals("gold", event.getAsJsonObject("Data").get("plan").getAsString());

        // Resending unchanged "gold" data is skipped, while "silver" differs from it and is sent.
        // Waiting for two successes and then settling shows that exactly two events reached the
        // platform.
        SMManager.getInstance().sendSMEvent(new SMEvent(data("plan", "gold"), null));
        SMManager.getInstance().sendSMEvent(new SMEvent(data("plan", "silver"), counting(successes)));
        await(() -> successes.get() == 2);
        settle();
        assertEquals(2, platform.events("UserCustomEvent").size());

        // sendEvent sends "silver" again even though it is unchanged, giving a third event.
        SMManager.getInstance().sendEvent(new SMEvent(data("plan", "silver"), counting(successes)));
        await(() -> platform.events("UserCustomEvent").size() == 3);
    }

    @Test
    public void userEventsCarryTheirEmailAndData() {
        startRegistered(settings());
        SMManager manager = SMManager.getInstance();

        manager.sendSMEvent(new SMEventUserRegister("a@example.com", data("k", "1"), null));
        manager.sendSMEvent(new SMEventUserUnregister("b@example.com", data("k", "2"), null));
        manager.sendSMEvent(new SMEventUserLogin("c@example.com", data("k", "3"), null));
        manager.sendSMEvent(new SMEventUserLogout("d@example.com", data("k", "4"), null));

        await(() -> platform.events().size() == 4);
        String[][] expected = {{"UserRegistration", "a@example.com", "1"}, {"UserUnregistration", "b@example.com", "2"},
                {"UserLogin", "c@example.com", "3"}, {"UserLogout", "d@example.com", "4"}};
        for (String[] row : expected) {
            JsonObject event = platform.events(row[0]).get(0);
            assertEquals(row[1], event.get("Email").getAsString());
            assertEquals(row[2], event.getAsJsonObject("Data").get("k").getAsString());
        }
    }

    @Test
    public void aFailedEventIsSentOnTheNextStartOfTheApp() throws Exception {
        startRegistered(settings());
        // With the platform stopped, sending fails and calls onError; the event stays in the cache
        // marked Failed.
        platform.stop();
        AtomicInteger errors = new AtomicInteger();
        SMManager.getInstance().sendSMEvent(new SMEvent(data("plan", "gold"), new SMCallback() {
            public void onSuccess(String response) {
            }

            public void onError(int code, Exception ex) {
                errors.incrementAndGet();
            }
        }));
        await(() -> errors.get() == 1);
        SMEvent failed = SMManager.getInstance().getCacheManager().getEventsCache().get(0);
        assertEquals(SMEvent.Status.Failed, failed.getStatus());

        platform.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/", "$1")));
        restartApp();
        SMManager.getInstance().start(settings(), app);
        await(() -> platform.events("UserCustomEvent").size() == 1);
        // TryCount 2 counts the failed attempt plus the retry made on restart; after success the
        // event leaves the cache.
        assertEquals(2, platform.events("UserCustomEvent").get(0).get("TryCount").getAsInt());
        await(() -> SMManager.getInstance().getCacheManager().getEventsCache().isEmpty());
    }

    @Test
    public void storedEventsLoadedTwiceAtOnceAreCachedOnce() throws Exception {
        // The event is stored by one CacheManager and then loaded, after a restart, by a fresh
        // one.
        new CacheManager(app).addToEventsCache(new SMEvent(data("plan", "gold"), null));
        restartApp();
        CacheManager cache = new CacheManager(app);

        // Two loads started back to back must not add the stored event twice.
        cache.asyncLoadEventCache(null);
        cache.asyncLoadEventCache(null);
        await(() -> cache.eventCacheLoaded);
        settle();

        assertEquals(1, cache.getEventsCache().size());
    }

    @Test
    public void eventsQueuedOfflineAreSentWhenConnectivityReturns() {
        startRegistered(settings());
        ActivityController<SMNotificationActivity> activity = Robolectric.buildActivity(SMNotificationActivity.class).setup();
        // The activity is set up while connected; only the sending happens offline.
        setConnected(false);

        SMManager.getInstance().sendSMEvent(new SMEvent(data("plan", "gold"), null));
        // Sending offline sets noConnectivity instead of reaching the platform.
        assertTrue(SMManager.getInstance().noConnectivity);

        setConnected(true);
        // The connectivity broadcast, with the network back, sends the queued event and clears
        // noConnectivity.
        activity.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> platform.events("UserCustomEvent").size() == 1);
        assertFalse(SMManager.getInstance().noConnectivity);
        activity.stop();
    }

    @Test
    public void connectivityReturningSendsTheFirstSetInfoWhenItWasNeverSent() {
        // Starting offline means the device is never registered, so the platform has no device
        // record.
        setConnected(false);
        SMManager.getInstance().start(settings(), app);
        Robolectric.buildActivity(SMNotificationActivity.class).setup();
        assertTrue(platform.devices().isEmpty());

        setConnected(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> SMManager.firstSetInfoSent);
        assertTrue(platform.devices().containsKey(deviceId()));
    }

    @Test
    public void deviceInfosAreSentOnlyWhenTheExternalIdChanges() {
        String deviceId = startRegistered(settings());
        SMDeviceInfos infos = new SMDeviceInfos();
        infos.ExternalId = "customer-42";

        // The first send changes ExternalId to "customer-42". A second send with the same infos
        // leaves the device record equal to the one captured.
        SMManager.getInstance().sendDeviceInfos(infos);
        await(() -> platform.devices().get(deviceId).get("ExternalId").getAsString().equals("customer-42"));
        JsonObject registered = platform.devices().get(deviceId);

        SMManager.getInstance().sendDeviceInfos(infos);
        settle();
        assertEquals(registered, platform.devices().get(deviceId));
    }

    @Test
    public void notificationOptOutIsSentOnlyOnAChange() {
        String deviceId = startRegistered(settings());
        SMManager manager = SMManager.getInstance();

        // OptOut is sent as the string "0" when notifications are enabled and "1" when disabled;
        // repeating enable sends nothing new.
        manager.enableNotifications();
        await(() -> platform.devices().get(deviceId).get("OptOut").getAsString().equals("0"));
        assertTrue(manager.areNotificationEnabled());
        JsonObject enabled = platform.devices().get(deviceId);
        manager.enableNotifications();
        settle();
        assertEquals(enabled, platform.devices().get(deviceId));

        manager.disableNotifications();
        await(() -> platform.devices().get(deviceId).get("OptOut").getAsString().equals("1"));
        assertFalse(manager.areNotificationEnabled());
    }

    @Test
    public void enablingNotificationsNeedsACorrectStart() {
        // With an empty first argument to settings, enableNotifications leaves notifications
        // disabled.
        SMManager.getInstance().start(settings("", CLIENT_ID, PRIVATE_KEY), app);

        SMManager.getInstance().enableNotifications();

        assertFalse(SMManager.getInstance().areNotificationEnabled());
    }
}
