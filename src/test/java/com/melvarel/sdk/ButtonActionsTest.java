/*
 * Drives button actions on a fetched In App message through executeButtonAction and checks what
 * each one launches, broadcasts and reports. Message m1 must be cached before any action runs, and
 * each action code is matched to the intent the activity starts. The second test registers
 * observers on a host activity, then displays, dismisses and clicks the message to check the order
 * in which observers are called.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class ButtonActionsTest extends PlatformTestCase {

    /**
     * The label is "Label " plus the id, so the click report for button b1 can be matched as
     * "Label b1".
     */
    static SMNotificationButton button(String id, int action, String value) {
        SMNotificationButton button = new SMNotificationButton();
        button.id = id;
        button.label = "Label " + id;
        button.action = action;
        button.value = value;
        return button;
    }

    @Test
    public void eachActionStartsItsIntentAndReportsTheClick() throws Exception {
        // Enabling In App messages fetches them in the background, so the test waits until m1 is
        // in the message cache before using it.
        startRegistered(settings());
        platform.addMessage(json("{'id': 'm1', 'title': 'T', 'type': 0}"));
        SMManager.getInstance().enableInAppMessages(SMInAppRefreshType.Hourly);
        await(() -> SMManager.getInstance().getCacheManager().getFromInAppMessageCache("m1") != null);
        SMInAppMessage message = SMManager.getInstance().getCacheManager().getFromInAppMessageCache("m1");
        SMNotificationActivity activity = Robolectric.buildActivity(SMNotificationActivity.class).setup().get();
        // Each intent that the expected actions launch gets an activity installed before any
        // click.
        installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")));
        installActivityFor(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0102030405")));
        installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:0102030405")));
        installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("app://track")));
        installActivityFor(new Intent(Intent.ACTION_SEND).setType("plain/text"));
        List<String> events = new ArrayList<>();
        // Records local broadcasts with the custom action, which action code 7 is expected to send
        // instead of starting an activity.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, new IntentFilter("app.CUSTOM_EVENT"));

        String[][] expected = {
                {"1", "0102030405", Intent.ACTION_DIAL, "tel:0102030405"},
                {"2", "0102030405", Intent.ACTION_VIEW, "sms:0102030405"},
                {"3", "a@example.com", Intent.ACTION_SEND, null},
                {"4", "https://example.com", Intent.ACTION_VIEW, "https://example.com"},
                {"5", "com.example.other", Intent.ACTION_VIEW, "market://details?id=com.example.other"},
                {"6", "", Intent.ACTION_VIEW, "market://details?id=" + app.getPackageName()},
                {"11", "https://example.com", Intent.ACTION_VIEW, "https://example.com"},
                {"13", "app://track", Intent.ACTION_VIEW, "app://track"},
        };
        for (String[] row : expected) {
            SMManager.getInstance().executeButtonAction(activity, button("b" + row[0], Integer.parseInt(row[0]), row[1]), message);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The action code is the assertion message, so a failure names the action that went
            // wrong.
            assertEquals(row[0], row[2], started.getAction());
            assertEquals(row[0], row[3], started.getDataString());
        }
        // Neither action 7 nor action 0 starts an activity; action 7 only broadcasts.
        SMManager.getInstance().executeButtonAction(activity, button("b7", 7, "app.CUSTOM_EVENT"), message);
        SMManager.getInstance().executeButtonAction(activity, button("b0", 0, ""), message);
        // Local broadcasts are handed to the main looper, so it must run before the recorded
        // events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[app.CUSTOM_EVENT]", events.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Ten clicks were made (eight rows plus b7 and b0), so every click is reported, including
        // the one for action 0.
        await(() -> platform.events("ClickButton").size() == 10);
        assertEquals("m1", platform.events("ClickButton").get(0).get("PushID").getAsString());
        assertEquals("Label b1", platform.events("ClickButton").get(0).get("BtnLabel").getAsString());
    }

    /**
     * Setting the refresh type in the settings makes start fetch the message, with no separate
     * call to enable In App messages.
     */
    @Test
    public void observersGetClicksEventsAndTheDisplayAndDismissOfMessages() throws Exception {
        platform.addMessage(json("{'id': 'm1', 'title': 'T', 'body': 'B', 'type': 0}"));
        SMSettings settings = settings();
        settings.InAppMessageRefreshType = SMInAppRefreshType.Hourly;
        startRegistered(settings);
        await(() -> SMManager.getInstance().getCacheManager().getFromInAppMessageCache("m1") != null);
        ActivityController<SMNotificationActivity> controller = Robolectric.buildActivity(SMNotificationActivity.class).setup();
        SMNotificationActivity activity = controller.get();
        SMObserverManager observers = SMManager.getInstance().getObserverManager();
        List<String> seen = new ArrayList<>();
        observers.observeClickedButton(activity, button -> seen.add("clicked " + button.id));
        observers.observeEvent(activity, event -> seen.add("event " + event));
        observers.observeDisplayedMessage(activity, nothing -> seen.add("displayed"));
        observers.observeDismissedMessage(activity, nothing -> seen.add("dismissed"));

        SMManager.getInstance().displayMessage("m1", activity);
        // Running the main looper commits the dialog fragment, so it can be found under the tag
        // "dialog" and dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        ((SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        SMManager.getInstance().executeButtonAction(activity, button("b7", 7, "app.CUSTOM_EVENT"),
                SMManager.getInstance().getCacheManager().getFromInAppMessageCache("m1"));
        shadowOf(Looper.getMainLooper()).idle();

        // The custom event observer fires before the clicked-button observer for the same click.
        assertEquals("[displayed, dismissed, event app.CUSTOM_EVENT, clicked b7]", seen.toString());
    }
}
