/*
 * Checks how geolocation follows the SDK settings and which device fields and events it sends.
 * With ConfigureGeolocation on, the first activity starts Plot, tags it with the device id and
 * reports the opt-out change once. Enabling and disabling switch the stored flag and send the
 * change only when it differs. Plot notifications get the SDK small icon, and sent or opened Plot
 * notifications become push events.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.plotprojects.retail.android.FilterableNotification;
import com.plotprojects.retail.android.NotificationFilterBroadcastReceiver;
import com.plotprojects.retail.android.Plot;
import com.plotprojects.retail.android.SentNotification;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class GeolocationTest extends PlatformTestCase {

    SMSettings withGeolocation() {
        SMSettings settings = settings();
        settings.ConfigureGeolocation = true;
        return settings;
    }

    /**
     * Reads the GeofencingOptOut field, a string "0" or "1", from the device record the platform
     * holds.
     */
    String geofencingOptOut(String deviceId) {
        return platform.devices().get(deviceId).get("GeofencingOptOut").getAsString();
    }

    @Test
    public void theFirstActivityStartsPlotAndReportsItOnce() {
        String deviceId = startRegistered(withGeolocation());
        // Before any activity exists, geofencing is reported as opted out ("1").
        assertEquals("1", geofencingOptOut(deviceId));

        Robolectric.buildActivity(SMNotificationActivity.class).setup();

        assertTrue(SMManager.plotApiStarted);
        assertEquals(deviceId, Plot.getStringSegmentationProperty("MelvarelId"));
        await(() -> geofencingOptOut(deviceId).equals("0"));
        JsonObject reported = platform.devices().get(deviceId);
        // A second activity must not resend the device record, so it stays equal to the one
        // captured.
        Robolectric.buildActivity(SMNotificationActivity.class).setup();
        settle();
        assertEquals(reported, platform.devices().get(deviceId));
    }

    @Test
    public void enablingAndDisablingSwitchPlotAndAreSentOnAChange() {
        String deviceId = startRegistered(withGeolocation());
        Robolectric.buildActivity(SMNotificationActivity.class).setup();
        await(() -> geofencingOptOut(deviceId).equals("0"));
        SMManager manager = SMManager.getInstance();

        // Disabling stores "0" under SMLocationEnabled and sends opt-out "1"; a repeated disable
        // sends nothing.
        manager.disableGeolocation();
        assertFalse(manager.isGeolocationEnabled());
        assertEquals("0", manager.getStorageManager().read("SMLocationEnabled"));
        await(() -> geofencingOptOut(deviceId).equals("1"));
        JsonObject disabled = platform.devices().get(deviceId);
        manager.disableGeolocation();
        settle();
        assertEquals(disabled, platform.devices().get(deviceId));

        manager.enableGeolocation();
        assertTrue(manager.isGeolocationEnabled());
        assertEquals("1", manager.getStorageManager().read("SMLocationEnabled"));
        await(() -> geofencingOptOut(deviceId).equals("0"));
    }

    @Test
    public void withoutConfigureGeolocationPlotIsLeftAlone() {
        startRegistered(settings());
        Robolectric.buildActivity(SMNotificationActivity.class).setup();

        // Without ConfigureGeolocation, enabling leaves Plot and the SDK flag off.
        SMManager.getInstance().enableGeolocation();

        assertFalse(Plot.isEnabled());
        assertFalse(SMManager.getInstance().isGeolocationEnabled());
    }

    @Test
    public void plotNotificationsGetTheSdkSmallIcon() {
        // The filter needs no started SDK; it sets the small icon on each notification in the
        // intent's list.
        SMManager.getInstance().setNotificationSmallIcon(android.R.drawable.star_on);
        ArrayList<FilterableNotification> notifications = new ArrayList<>();
        notifications.add(new FilterableNotification());
        notifications.add(new FilterableNotification());

        new SMPlotNotificationFilter().onReceive(app, new Intent()
                .putParcelableArrayListExtra(NotificationFilterBroadcastReceiver.EXTRA_NOTIFICATIONS, notifications));

        for (FilterableNotification notification : notifications) {
            assertEquals(android.R.drawable.star_on, notification.getNotificationSmallIcon());
        }
    }

    @Test
    public void sentAndOpenedPlotNotificationsBecomePushEvents() {
        startRegistered(settings());
        SMPlotNotificationEventReceiver receiver = new SMPlotNotificationEventReceiver();
        // The notification id "msg-1;geo-1" is split at the semicolon into MessageId and
        // GeofenceId, and "match-1" becomes the PushID of both events.
        SentNotification notification = new SentNotification("msg-1;geo-1", "match-1");

        receiver.onReceive(app, new Intent("com.melvarel.sdk.plot.SentNotification").putExtra("notification", notification));
        receiver.onReceive(app, new Intent("com.melvarel.sdk.plot.OpenedNotification").putExtra("notification", notification));

        await(() -> platform.events("PushReceived").size() == 1 && platform.events("PushOpened").size() == 1);
        for (String action : new String[]{"PushReceived", "PushOpened"}) {
            JsonObject event = platform.events(action).get(0);
            assertEquals("match-1", event.get("PushID").getAsString());
            JsonObject data = event.getAsJsonObject("Data");
            assertEquals("PLOT", data.get("Integrator").getAsString());
            assertEquals("msg-1", data.get("MessageId").getAsString());
            assertEquals("geo-1", data.get("GeofenceId").getAsString());
        }
    }
}
