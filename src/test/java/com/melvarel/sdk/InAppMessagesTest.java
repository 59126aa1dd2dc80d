/*
 * Drives the SDK's in-app message flow against the local platform server: opting in and out,
 * refreshing when the app comes to the foreground, marking a message seen, showing each message
 * type and keeping the message cache. Most tests put messages on the platform with addMessage,
 * start the SDK with startRegistered so the device is registered, then poll with await until the
 * cache or the platform's recorded events reach the expected state. A restartApp followed by a new
 * start checks what survives in storage. The tests share the static SMManager instance, so each
 * one sets the state it relies on.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class InAppMessagesTest extends PlatformTestCase {

    /**
     * A message of type 0 with two buttons, which the dialog test expects to show as "Welcome" and
     * "Hello there" with Yes and No buttons. JsonParser.parseString reads leniently, so the single
     * quotes in these strings parse.
     */
    static final String ALERT = "{'id': 'alert', 'title': 'Welcome', 'body': 'Hello there', 'type': 0,"
            + " 'btn': [{'id': 'b1', 'label': 'Yes', 'action': 0}, {'id': 'b2', 'label': 'No', 'action': 0}]}";

    /**
     * Tests that need the messages fetched during start use this instead of plain settings(). They
     * await a non-empty cache right after startRegistered.
     */
    SMSettings withMessages() {
        SMSettings settings = settings();
        settings.InAppMessageRefreshType = SMInAppRefreshType.Minutely;
        return settings;
    }

    /**
     * getInAppMessages answers through a callback that may arrive only once the main looper runs.
     * The AtomicReference carries the list out, and await idles the looper until it is set, so
     * this never returns null. It is also called inside await conditions, which nests a second
     * polling loop.
     */
    ArrayList<SMInAppMessage> cachedMessages() {
        AtomicReference<ArrayList<SMInAppMessage>> messages = new AtomicReference<>();
        SMManager.getInstance().getInAppMessages(messages::set);
        await(() -> messages.get() != null);
        return messages.get();
    }

    /**
     * setup() drives the activity through create, start and resume. displayMessage then gets a
     * resumed activity whose fragment manager can hold the dialog.
     */
    SMNotificationActivity startedActivity() {
        return Robolectric.buildActivity(SMNotificationActivity.class).setup().get();
    }

    /**
     * Both the opt-in and the opt-out are sent as InAppOptOut events and mirrored in the
     * platform's device record. The refresh type and activation must come back from storage on the
     * next start.
     */
    @Test
    public void optingInAndOutIsSentStoredAndRestoredByTheNextStart() throws Exception {
        platform.addMessage(json(ALERT));
        String deviceId = startRegistered(settings());
        SMManager manager = SMManager.getInstance();

        // Enabling with Hourly sends InAppOptOut "0" and fetches the one message. The wait covers
        // both because they arrive independently.
        manager.enableInAppMessages(SMInAppRefreshType.Hourly);
        await(() -> platform.events("InAppOptOut").size() == 1 && cachedMessages().size() == 1);
        assertEquals("0", platform.events("InAppOptOut").get(0).get("InAppOptOut").getAsString());
        await(() -> platform.devices().get(deviceId).get("IAMOptOut").getAsString().equals("0"));
        assertTrue(manager.areInAppMessagesEnabled());

        // settings() sets no in-app refresh type here, so the Hourly type and activation checked
        // next can only come from what the SDK stored before the restart.
        restartApp();
        SMManager.getInstance().start(settings(), app);
        assertTrue(SMManager.inAppMessagesActivated);
        assertEquals(SMInAppRefreshType.Hourly, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);

        // The second InAppOptOut event carries "1", and disabling resets the static refresh type
        // to None.
        SMManager.getInstance().disableInAppMessages();
        await(() -> platform.events("InAppOptOut").size() == 2);
        assertEquals("1", platform.events("InAppOptOut").get(1).get("InAppOptOut").getAsString());
        await(() -> platform.devices().get(deviceId).get("IAMOptOut").getAsString().equals("1"));
        assertFalse(SMManager.getInstance().areInAppMessagesEnabled());
        assertEquals(SMInAppRefreshType.None, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);
    }

    @Test
    public void enablingInAppMessagesNeedsACorrectStart() {
        // The first setting is an empty string where the other tests pass the platform URL. After
        // this start, enableInAppMessages leaves in-app messages disabled.
        SMManager.getInstance().start(settings("", CLIENT_ID, PRIVATE_KEY), app);

        SMManager.getInstance().enableInAppMessages(SMInAppRefreshType.Hourly);

        assertFalse(SMManager.getInstance().areInAppMessagesEnabled());
    }

    @Test
    public void comingToTheForegroundFetchesNewMessagesOnceTheIntervalPassed() throws Exception {
        JsonObject alert = json(ALERT);
        // The first message is stamped 600_000 ms, ten minutes, before now.
        alert.addProperty("creation", System.currentTimeMillis() - 600_000);
        platform.addMessage(alert);
        startRegistered(withMessages());
        await(() -> cachedMessages().size() == 1);
        List<String> broadcast = new ArrayList<>();
        // Collects the ids from each SMReceivedInAppMessage local broadcast. Its
        // SMDataInAppMessages extra is a serialized SMInAppMessage array.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                for (SMInAppMessage message : (SMInAppMessage[]) intent.getSerializableExtra("SMDataInAppMessages")) {
                    broadcast.add(message.id);
                }
            }
        }, new IntentFilter("SMReceivedInAppMessage"));
        // Two minutes pass, more than the Minutely interval.
        StorageManager storage = SMManager.getInstance().getStorageManager();
        // The last fetch time is kept as a string of epoch milliseconds. Writing an earlier value
        // makes the next foreground check find the refresh interval elapsed without the test
        // having to wait.
        long lastFetch = Long.parseLong(storage.read("SMInAppMessageLastFetch")) - 120_000;
        storage.write("SMInAppMessageLastFetch", String.valueOf(lastFetch));
        // Added after the first fetch, so it is the only message the next refresh finds that is
        // new.
        platform.addMessage(json("{'id': 'later', 'title': 'Later', 'type': 0}"));

        // Only create() is run here, so the observer is registered before start and resume bring
        // the app to the foreground and trigger the refresh.
        ActivityController<SMNotificationActivity> activity = Robolectric.buildActivity(SMNotificationActivity.class).create();
        List<String> observed = new ArrayList<>();
        // The observer gets the new messages as an array and records only the first id.
        SMManager.getInstance().getObserverManager().observeInAppMessages(activity.get(), messages -> observed.add(messages[0].id));
        activity.start().resume();

        // Both channels must report just "later" and not the already cached alert. Each fetched
        // message produces one PushReceived event, two in all.
        await(() -> cachedMessages().size() == 2 && !observed.isEmpty());
        assertEquals("[later]", broadcast.toString());
        assertEquals("[later]", observed.toString());
        assertEquals(2, platform.events("PushReceived").size());

        // Both messages must still be in the cache after a restart whose settings set no refresh
        // type.
        restartApp();
        SMManager.getInstance().start(settings(), app);
        assertEquals(2, cachedMessages().size());
    }

    @Test
    public void aMessageIsMarkedSeenOnce() throws Exception {
        platform.addMessage(json(ALERT));
        startRegistered(withMessages());
        await(() -> cachedMessages().size() == 1);
        SMInAppMessage message = cachedMessages().get(0);

        // Marking the same message twice must change it once.
        SMManager.getInstance().setInAppMessageAsSeen(message);
        SMManager.getInstance().setInAppMessageAsSeen(message);

        assertTrue(cachedMessages().get(0).hasBeenSeen());
        await(() -> platform.events("PushOpened").size() == 1);
        // settle gives a second PushOpened report time to arrive, so the count of one that follows
        // really proves there was no duplicate.
        settle();
        JsonObject opened = platform.events("PushOpened").get(0);
        assertEquals(1, platform.events("PushOpened").size());
        assertEquals("alert", opened.get("PushID").getAsString());
        // IsIAM marks the opening as coming from an in-app message rather than from a
        // notification.
        assertTrue(opened.get("IsIAM").getAsBoolean());
    }

    @Test
    public void anAlertIsShownAsADialogWithItsButtons() throws Exception {
        platform.addMessage(json(ALERT));
        // Has no btn array; the dialog must still offer one default OK button.
        platform.addMessage(json("{'id': 'plain', 'title': 'Plain', 'body': 'No buttons', 'type': 0}"));
        startRegistered(withMessages());
        await(() -> cachedMessages().size() == 2);
        SMNotificationActivity activity = startedActivity();

        SMManager.getInstance().displayMessage("alert", activity);
        // displayMessage commits the dialog fragment through the main looper. Idling it makes
        // findFragmentByTag("dialog") find the fragment.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ((SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.sm_dialog_title)).getText().toString());
        assertEquals("Hello there", ((TextView) dialog.findViewById(R.id.sm_dialog_message)).getText().toString());
        // Labels are read by walking the button container with buttonLabels, in layout order.
        assertEquals("[Yes, No]", buttonLabels(dialog.findViewById(R.id.sm_dialog_button_container)).toString());
        await(() -> platform.events("PushOpened").size() == 1);
        assertEquals("alert", platform.events("PushOpened").get(0).get("PushID").getAsString());

        ((SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        // The previous dialog is dismissed first, so the "dialog" tag found next belongs to the
        // new fragment.
        SMManager.getInstance().displayMessage("plain", activity);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ((SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("[OK]", buttonLabels(dialog.findViewById(R.id.sm_dialog_button_container)).toString());
    }

    /**
     * Collects labels depth-first. A TextView, which includes a Button, adds its text. A
     * LinearLayout recurses into its children in index order, and any other view adds nothing. A
     * container holding a Yes button and a No button gives [Yes, No].
     */
    static List<String> buttonLabels(android.view.View view) {
        List<String> labels = new ArrayList<>();
        if (view instanceof TextView) {
            labels.add(((TextView) view).getText().toString());
        } else if (view instanceof LinearLayout) {
            for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
                labels.addAll(buttonLabels(((LinearLayout) view).getChildAt(i)));
            }
        }
        return labels;
    }

    @Test
    public void aMessageReadBackFromTheCacheKeepsItsIdAndTitle() throws Exception {
        platform.addMessage(json(ALERT));
        startRegistered(withMessages());
        await(() -> cachedMessages().size() == 1);

        // After the restart, start uses settings() with no in-app refresh type. The dialog shows
        // the title and id of the copy stored before the restart.
        restartApp();
        SMManager.getInstance().start(settings(), app);
        SMNotificationActivity activity = startedActivity();
        SMManager.getInstance().displayMessage("alert", activity);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ((SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.sm_dialog_title)).getText().toString());
        await(() -> platform.events("PushOpened").size() == 1);
        assertEquals("alert", platform.events("PushOpened").get(0).get("PushID").getAsString());
    }

    @Test
    public void webMessagesOpenTheViewActivityAndMapsTheMapActivity() throws Exception {
        // Type 2 carries a URL in its body and type 1 carries HTML. Type 4 carries a JSON array of
        // markers in its body; the inner quotes are escaped Java double quotes.
        platform.addMessage(json("{'id': 'url', 'title': 'Site', 'body': 'https://example.com', 'type': 2}"));
        platform.addMessage(json("{'id': 'html', 'title': 'Page', 'body': '<p>Hi</p>', 'type': 1}"));
        platform.addMessage(json("{'id': 'map', 'title': 'Shops', 'type': 4,"
                + " 'body': '[{\"title\": \"Shop\", \"desc\": \"Open\", \"lat\": 48.85, \"lng\": 2.35}]'}"));
        startRegistered(withMessages());
        await(() -> cachedMessages().size() == 3);
        SMNotificationActivity activity = startedActivity();

        SMManager.getInstance().displayMessage("url", activity);
        // getNextStartedActivity removes the intent it returns. Each check below therefore reads
        // the intent started by the displayMessage just before it.
        Intent url = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMViewActivity.class.getName(), url.getComponent().getClassName());
        // Starting the view activity from that intent checks that it shows the message title and
        // loads the body URL into its web view.
        SMViewActivity view = Robolectric.buildActivity(SMViewActivity.class, url).setup().get();
        assertEquals("Site", view.getTitle().toString());
        assertEquals("https://example.com", shadowOf(view.webView).getLastLoadedUrl());

        SMManager.getInstance().displayMessage("html", activity);
        assertEquals(SMViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SMManager.getInstance().displayMessage("map", activity);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMMapActivity.class.getName(), map.getComponent().getClassName());
        // The map activity parses the marker array from the body: title "Shop" and latitude 48.85,
        // compared within 0.0001.
        SMMapActivity mapActivity = Robolectric.buildActivity(SMMapActivity.class, map).setup().get();
        assertEquals("Shop", mapActivity.message.markers[0].title);
        assertEquals(48.85, mapActivity.message.markers[0].latitude, 0.0001);

        // Each of the three displays reports one PushOpened event.
        await(() -> platform.events("PushOpened").size() == 3);
    }

    @Test
    public void aMessageCachedWhileTheStoredOnesLoadKeepsThem() throws Exception {
        // The constructor takes the message JSON nested under an 'sm' key. This stores one message
        // so the next cache instance has something to load.
        new CacheManager(app).addToInAppMessageCache(new SMInAppMessage("{'sm': " + ALERT + "}"));
        restartApp();
        CacheManager cache = new CacheManager(app);

        // The stored cache loads asynchronously with no callback. The add that follows happens
        // while that load may still be running.
        cache.asyncLoadInAppMessageCache(null);
        cache.addToInAppMessageCache(new SMInAppMessage("{'sm': {'id': 'fetched', 'title': 'By id', 'type': 0}}"));
        await(() -> cache.inAppMessageCacheLoaded);

        // Both the stored and the newly added message must be present once loading ends, so the
        // load may not overwrite entries added meanwhile.
        assertNotNull(cache.getFromInAppMessageCache("alert"));
        assertNotNull(cache.getFromInAppMessageCache("fetched"));
    }

    @Test
    public void anUnknownIdIsFetchedFromThePlatform() throws Exception {
        platform.addMessage(json(ALERT));
        // settings() sets no in-app refresh type, so nothing is cached before displayMessage asks
        // for "alert". The message is expected to come from the platform and end up in the cache.
        startRegistered(settings());
        SMNotificationActivity activity = startedActivity();

        SMManager.getInstance().displayMessage("alert", activity);

        await(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        assertNotNull(SMManager.getInstance().getCacheManager().getFromInAppMessageCache("alert"));
    }
}
