/*
 * Checks how SDK start and reload talk to the platform server: device registration, when device
 * info is sent again, a rejected private key, switching to another client, and error statuses
 * handed to SMCallback. Device state is read back from the platform's device map, keyed by the
 * unique id the SDK keeps in storage. restartApp between starts makes each later start read only
 * what the SDK persisted.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformStartTest extends PlatformTestCase {

    @Test
    public void startRegistersTheDeviceAndFetchesContent() throws Exception {
        platform.addContent(json("{'id': 'c1', 'title': 'News', 'type': 1, 'category': 'news'}"));
        SMSettings settings = settings();
        // Minutely content refresh makes the start also fetch in-app content. The content test
        // then finds the "news" item of type 1 as Html.
        settings.InAppContentRefreshType = SMInAppRefreshType.Minutely;

        String deviceId = startRegistered(settings);

        assertTrue(platform.devices().containsKey(deviceId));
        // The first set-info is remembered in storage as "sent"; later starts consult that state.
        assertEquals("sent", SMManager.getInstance().getStorageManager().read("SMFirstSetInfoStatus"));
        await(() -> SMManager.getInstance().getInAppContents("news", SMContentType.Html, 5).size() == 1);
    }

    @Test
    public void aLaterStartSendsASetInfoOnlyWhenAnInfoChanged() throws Exception {
        String deviceId = startRegistered(settings());
        JsonObject registered = platform.devices().get(deviceId);

        // A restart with unchanged info must leave the device record exactly as it was. settle
        // lets any late update arrive before the comparison.
        restartApp();
        SMManager.getInstance().start(settings(), app);
        settle();
        assertEquals(registered, platform.devices().get(deviceId));

        TimeZone previous = TimeZone.getDefault();
        try {
            // Changing the default time zone changes the device info. The next start must
            // therefore send it, and the platform stores the zone's display name. The finally
            // block restores the JVM default for later tests.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            restartApp();
            SMManager.getInstance().start(settings(), app);
            await(() -> platform.devices().get(deviceId).get("TimeZone").getAsString().equals("Japan Standard Time"));
        } finally {
            TimeZone.setDefault(previous);
        }
        // The time zone change updated the existing device instead of registering a second one.
        assertEquals(1, platform.devices().size());
    }

    @Test
    public void aWrongPrivateKeyLeavesTheDeviceUnregisteredUntilTheNextStart() throws Exception {
        // With a private key the platform rejects, no device is registered, the static
        // first-set-info flag stays false and the stored unique id is empty.
        SMManager.getInstance().start(settings(url, CLIENT_ID, "wrong-key"), app);
        settle();
        assertTrue(platform.devices().isEmpty());
        assertFalse(SMManager.firstSetInfoSent);
        assertEquals("", deviceId());

        restartApp();
        startRegistered(settings());
        assertEquals(1, platform.devices().size());
    }

    @Test
    public void reloadWithAnotherClientRegistersANewDeviceAndReportsToTheCallback() throws Exception {
        String firstId = startRegistered(settings());
        // Registers a second client on the platform so that reload has somewhere else to register.
        platform.addClient(json("{'ClientId': 'other', 'PrivateKey': 'other-key', 'EncryptionKey': 'k'}"));
        // An event is queued before reload, to check whether switching clients discards pending
        // events.
        SMManager.getInstance().getCacheManager().addToEventsCache(new SMEvent());
        AtomicInteger successes = new AtomicInteger();
        SMCallback callback = new SMCallback() {
            public void onSuccess(String response) {
                successes.incrementAndGet();
            }

            public void onError(int code, Exception ex) {
            }
        };

        // Reloading with the settings already in use changes nothing: the callback is not called
        // and the device id stays the same.
        SMManager.getInstance().reload(settings(url, CLIENT_ID, PRIVATE_KEY), callback);
        settle();
        assertEquals(0, successes.get());
        assertEquals(firstId, deviceId());

        // Switching client empties the events cache before reload returns, since that is checked
        // before any wait. It then registers a new device under the other client and reports
        // success once.
        SMManager.getInstance().reload(settings(url, "other", "other-key"), callback);
        assertTrue(SMManager.getInstance().getCacheManager().getEventsCache().isEmpty());
        await(() -> successes.get() == 1);
        String secondId = deviceId();
        assertFalse(secondId.equals(firstId));
        assertEquals("other", platform.devices().get(secondId).get("ClientId").getAsString());
    }

    @Test
    public void platformErrorsReachTheCallbackWithTheirStatus() throws Exception {
        startRegistered(settings());
        AtomicInteger status = new AtomicInteger();
        SMCallback callback = new SMCallback() {
            public void onSuccess(String response) {
            }

            public void onError(int code, Exception ex) {
                status.set(code);
            }
        };

        // An unknown message id makes the platform answer 404, and the status reaches onError as
        // its code.
        SMManager.getInstance().getWebServiceManager().getMessageById("unknown", callback);
        await(() -> status.get() == 404);

        // Replacing the static private key makes the next request fail authentication, which the
        // platform answers with 401.
        SMManager.SECURITY_PRIVATE_KEY = "forged";
        SMManager.getInstance().getWebServiceManager().getContent(callback);
        await(() -> status.get() == 401);
    }
}
