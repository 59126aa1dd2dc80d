/*
 * Follows a push token to the device record on the platform. A Firebase token, a legacy GCM
 * registration token and an HMS token each have to end up as DeviceToken of the device that
 * startRegistered registers. The tests also check that a new Firebase token is stored, broadcast
 * locally and passed to observers, and that an unchanged token is sent only once. They check that
 * DoNotFetchTheToken keeps new tokens out and that a legacy sender id turns notifications off.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.huawei.hms.push.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TokensTest extends PlatformTestCase {

    /**
     * The DeviceToken the platform holds for the given device.
     */
    String deviceToken(String deviceId) {
        return platform.devices().get(deviceId).get("DeviceToken").getAsString();
    }

    @Test
    public void firebaseTokenIsStoredSentBroadcastAndObserved() {
        String deviceId = startRegistered(settings());
        List<String> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra(SMManager.BROADCAST_DATA_GCM_TOKEN));
            }
        }, new IntentFilter(SMManager.BROADCAST_EVENT_RECEIVED_GCM_TOKEN));
        List<String> observed = new ArrayList<>();
        SMNotificationActivity owner = Robolectric.buildActivity(SMNotificationActivity.class).setup().get();
        // An activity that has been set up serves as the owner the token observer is tied to.
        SMManager.getInstance().getObserverManager().observeToken(owner, observed::add);

        // The service instance is used without create, and only its onNewToken callback is called.
        Robolectric.buildService(SMMessagingService.class).get().onNewToken("fcm-token-1");

        // A single wait covers all three outcomes, since they may arrive in any order.
        await(() -> deviceToken(deviceId).equals("fcm-token-1") && !broadcast.isEmpty() && !observed.isEmpty());
        assertEquals("fcm-token-1", SMManager.getInstance().getGCMToken());
        // The list text [fcm-token-1] shows exactly one broadcast, carrying the new token.
        assertEquals("[fcm-token-1]", broadcast.toString());
        assertEquals("[fcm-token-1]", observed.toString());
    }

    @Test
    public void theSameTokenOnceSentIsNotSentAgain() {
        String deviceId = startRegistered(settings());
        SMManager.getInstance().setFirebaseToken("fcm-token-1");
        // The stored flag SMTokenSent turning "true" marks the first send, and the device record
        // is read only after it.
        await(() -> "true".equals(SMManager.getInstance().getStorageManager().read("SMTokenSent")));
        JsonObject registered = platform.devices().get(deviceId);

        SMManager.getInstance().setFirebaseToken("fcm-token-1");
        settle();
        // An equal device JSON after settling means the repeated token caused no new registration.
        assertEquals(registered, platform.devices().get(deviceId));

        SMManager.getInstance().setFirebaseToken("fcm-token-2");
        await(() -> deviceToken(deviceId).equals("fcm-token-2"));
    }

    @Test
    public void doNotFetchTheTokenIgnoresNewTokens() {
        SMSettings settings = settings();
        settings.DoNotFetchTheToken = true;
        startRegistered(settings);

        Robolectric.buildService(SMMessagingService.class).get().onNewToken("fcm-token-1");

        // The token keeps the empty value that resetSdk sets.
        assertEquals("", SMManager.getInstance().getGCMToken());
    }

    @Test
    public void legacyRegistrationWithoutPlayServicesDisablesNotifications() {
        SMSettings settings = settings();
        settings.GoogleApplicationId = "123456";
        startRegistered(settings);
        SMManager.getInstance().enableNotifications();

        // SMBaseActivity.onStart registers the device.
        Robolectric.buildActivity(SMNotificationActivity.class).setup();

        // Notifications end up off even though enableNotifications was called before.
        assertFalse(SMManager.getInstance().areNotificationEnabled());
    }

    @Test
    public void registrationServiceSendsTheGcmToken() {
        SMSettings settings = settings();
        settings.GoogleApplicationId = "123456";
        String deviceId = startRegistered(settings);

        // handleIntent runs the service's work on the test thread, so the token is in place when
        // it is read below.
        Robolectric.buildIntentService(SMRegistrationIntentService.class,
                new Intent(app, SMRegistrationIntentService.class)).create().handleIntent();

        String token = SMManager.getInstance().getGCMToken();
        // The InstanceID and GCM stubs join instance id, scope and sender with colons, giving for
        // example <random UUID>:GCM:123456.
        assertTrue(token.endsWith(":GCM:123456"));
        await(() -> deviceToken(deviceId).equals(token));
    }

    @Test
    public void hmsTokenAndPushReachThePlatform() throws Exception {
        String deviceId = startRegistered(settings());
        assertTrue(SMManager.useHMS);
        SMHuaweiMessagingService service = Robolectric.buildService(SMHuaweiMessagingService.class).create().get();

        service.onNewToken("hms-token", null);
        await(() -> deviceToken(deviceId).equals("hms-token"));

        JsonObject payload = new JsonObject();
        // The FCM extras become string properties of one JSON object, and its text is the HMS
        // message data.
        for (Map.Entry<String, String> extra : platform.pushPayload(CLIENT_ID, json("{'id': 'push-1', 'title': 'Hi', 'body': 'There'}"), false).entrySet()) {
            payload.addProperty(extra.getKey(), extra.getValue());
        }
        service.onMessageReceived(new RemoteMessage(payload.toString()));
        await(() -> platform.events("PushReceived").size() == 1);
        assertEquals("push-1", platform.events("PushReceived").get(0).get("PushID").getAsString());
    }
}
