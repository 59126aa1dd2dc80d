/*
 * Runs pushes end to end. The platform server builds the push payload, optionally encrypted with
 * the client's key, and the tests hand it straight to SMBackgroundGcmBroadcastReceiver. They then
 * check the posted notifications through Robolectric's NotificationManager shadow, and simulate
 * taps by building SMNotificationActivity from the intents saved in the notification's pending
 * intents. WorkManager is initialised before pushes that carry a picture, a sound or encryption,
 * and await polls until the resulting notification is posted. What the SDK reports back
 * (PushReceived, PushOpened, ClickButton) is read from the platform's events.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class PushTest extends PlatformTestCase {

    /**
     * Two buttons with values. The tests expect the first to open its URL as a view intent and the
     * second to carry its deep link as intent data.
     */
    static final String BUTTONS = "'btn': [{'id': 'b1', 'label': 'Site', 'action': 4, 'value': 'https://example.com'},"
            + " {'id': 'b2', 'label': 'Track', 'action': 13, 'value': 'app://track'}]";

    /**
     * Uses the standard push receive action. Each entry of the platform's payload becomes a string
     * extra, as a delivered push would carry it; encrypt asks the platform to encrypt the message.
     */
    Intent push(String message, boolean encrypt) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> extra : platform.pushPayload(CLIENT_ID, json(message), encrypt).entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        return intent;
    }

    /**
     * Calls onReceive directly rather than broadcasting, so handling starts on the test thread. A
     * plain push is posted by the time this returns.
     */
    void receive(Intent intent) {
        new SMBackgroundGcmBroadcastReceiver().onReceive(app, intent);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The SDK posts each notification tagged with the message id and with id 0. This returns null
     * when none is showing.
     */
    Notification posted(String id) {
        return shadowOf(notifications()).getNotification(id, 0);
    }

    /**
     * Notifications must be enabled explicitly; once disabled, a received push is reported but not
     * posted.
     */
    void startWithNotifications() {
        startRegistered(settings());
        SMManager.getInstance().enableNotifications();
    }

    /** What a real app's manifest merger does: WorkManager starts with the app. */
    void initializeWorkManager() {
        // Clears the WorkManager instance that an earlier test may have left, since initialize
        // throws when one already exists.
        WorkManagerImpl.setDelegate(null);
        // The default process name is set to this process's name.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(android.app.Application.getProcessName()).build());
    }

    @Test
    public void aPushIsReportedAndPostedAsANotificationWithItsButtons() throws Exception {
        startWithNotifications();

        // Four buttons, only the first with an action.
        receive(push("{'id': 'p1', 'title': 'Sale', 'body': 'Today only', 'btn': [{'id': 'b1', 'label': 'Site', 'action': 4},"
                + " {'id': 'b2', 'label': 'Two'}, {'id': 'b3', 'label': 'Three'}, {'id': 'b4', 'label': 'Four'}]}", false));

        Notification notification = posted("p1");
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_TEXT));
        // Only the first three buttons become notification actions.
        assertEquals(3, notification.actions.length);
        assertEquals("Site", notification.actions[0].title.toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SMNotificationActivity.class.getName(), tap.getComponent().getClassName());
        await(() -> platform.events("PushReceived").size() == 1);
        assertEquals("p1", platform.events("PushReceived").get(0).get("PushID").getAsString());
    }

    @Test
    public void inTheForegroundAPlainPushIsShownInTheCurrentActivity() throws Exception {
        startWithNotifications();
        // A resumed activity puts the app in the foreground, so the push is shown there as a
        // dialog and nothing is posted.
        ActivityController<SMNotificationActivity> activity = Robolectric.buildActivity(SMNotificationActivity.class).setup();

        receive(push("{'id': 'p1', 'title': 'Hello', 'body': 'In the app'}", false));
        shadowOf(Looper.getMainLooper()).idle();

        Fragment dialog = activity.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof SMDialogFragment);
        assertNull(posted("p1"));
    }

    @Test
    public void hiddenPushesIgnoredPushesAndDisabledNotificationsPostNothing() throws Exception {
        startWithNotifications();
        // A pushType or type of -1 is reported as received but never posted, which gives two
        // events.
        receive(push("{'id': 'hidden', 'title': 'T', 'pushType': -1}", false));
        receive(push("{'id': 'hidden-type', 'title': 'T', 'type': -1}", false));
        await(() -> platform.events("PushReceived").size() == 2);

        // The static flag makes the receiver ignore the push entirely, not even reporting it. It
        // is reset at once because the flag is shared by the static SDK state.
        SMManager.doNotListenToThePush = true;
        receive(push("{'id': 'ignored', 'title': 'T'}", false));
        SMManager.doNotListenToThePush = false;

        // With notifications disabled the push is still reported as the third event but not
        // posted.
        SMManager.getInstance().disableNotifications();
        receive(push("{'id': 'disabled', 'title': 'T'}", false));
        await(() -> platform.events("PushReceived").size() == 3);

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals("disabled", platform.events("PushReceived").get(2).get("PushID").getAsString());
    }

    @Test
    public void anAppReceivingThePushItselfHandsItToDisplayNotification() throws Exception {
        startWithNotifications();

        // Apps that receive the push themselves pass the intent to displayNotification, which
        // posts it the same way.
        SMManager.getInstance().displayNotification(app, push("{'id': 'p1', 'title': 'Own receiver'}", false));

        assertEquals("Own receiver", posted("p1").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aPicturePushShowsTheDownloadedPictureOrElseItsText() throws Exception {
        startWithNotifications();
        initializeWorkManager();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is served by the platform; addMedia returns its URL.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String pictureUrl = platform.addMedia(png.toByteArray());

        receive(push("{'id': 'p1', 'title': 'Look', 'pushMedia': {'url': '" + pictureUrl + "', 'type': '3'}}", false));

        // The picture is downloaded by a WorkManager worker, so the notification appears only
        // later.
        await(() -> posted("p1") != null);
        assertNotNull(posted("p1").extras.get(Notification.EXTRA_PICTURE));

        // A URL the platform does not serve makes the download fail. The notification is still
        // posted with its title but without a picture.
        receive(push("{'id': 'p2', 'title': 'Lost', 'pushMedia': {'url': '" + url + "missing.png', 'type': '3'}}", false));
        await(() -> posted("p2") != null);
        assertEquals("Lost", posted("p2").extras.getString(Notification.EXTRA_TITLE));
        assertNull(posted("p2").extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aNotificationWorkWithoutAMessageIdEnds() throws Exception {
        initializeWorkManager();
        // Input data without a message id: the worker must still reach a finished state, whichever
        // one, rather than hang.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SMNotificationListenableWorker.class)
                .setInputData(new Data.Builder().putBoolean("NeedsDecryption", false).build()).build();

        WorkManager.getInstance(app).enqueue(work);

        // getWorkInfoById returns a future, and get() blocks until it is ready.
        await(() -> WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState().isFinished());
    }

    @Test
    public void anEncryptedPushIsDecryptedWithTheKeyFromThePlatform() throws Exception {
        startWithNotifications();
        initializeWorkManager();

        // The payload is encrypted, so the worker must first get the decryption key from the
        // platform. The stored static key must equal the client's ENCRYPTION_KEY.
        receive(push("{'id': 'p1', 'title': 'Secret title', 'body': 'Secret body', " + BUTTONS + "}", true));

        await(() -> posted("p1") != null);
        assertEquals("Secret title", posted("p1").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Secret body", posted("p1").extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ENCRYPTION_KEY, SMManager.SECURITY_DECRYPTION_KEY);
    }

    @Test
    public void aSoundPushGetsMediaControlsThatDriveThePlayer() throws Exception {
        startWithNotifications();
        initializeWorkManager();

        receive(push("{'id': 'p1', 'title': 'Listen', 'pushMedia': {'url': 'http://127.0.0.1:9/song.mp3', 'type': 'sound'}}", false));
        await(() -> posted("p1") != null);
        Notification notification = posted("p1");
        assertEquals("Play", notification.actions[0].title.toString());
        // Sound pushes are posted on the SMChannel002 channel, with a Play action that starts
        // SMMediaPlayerService. Dismissing the notification sends a StopService action.
        assertNotNull(notifications().getNotificationChannel("SMChannel002"));
        Intent play = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(SMMediaPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals("StopService", shadowOf(notification.deleteIntent).getSavedIntent().getAction());

        // Creates the service and delivers the Play intent with flags 0 and start id 1.
        SMMediaPlayerService service = Robolectric.buildService(SMMediaPlayerService.class, play).create().startCommand(0, 1).get();
        // Android's media session service hands the play command to the session's callback;
        // Robolectric has none, so the test hands it on.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        // mImpl is private to MediaSessionCompat. getCallback is looked up on the runtime class of
        // the implementation and made accessible before it is invoked.
        impl.setAccessible(true);
        Object session = impl.get(service.mediaSession);
        Method getCallback = session.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        ((MediaSessionCompat.Callback) getCallback.invoke(session)).onPlay();

        // Playing is expected to repost the notification with Pause in place of Play and a Stop
        // action added.
        await(() -> "Pause".equals(String.valueOf(posted("p1").actions[0].title)));
        assertEquals("Stop", posted("p1").actions[1].title.toString());
    }

    @Test
    public void tappingTheNotificationOpensThePushOnce() throws Exception {
        startWithNotifications();
        receive(push("{'id': 'p1', 'title': 'Sale', 'pushType': 0}", false));
        Intent tap = shadowOf(posted("p1").contentIntent).getSavedIntent();

        // Opening the tap intent cancels the notification and reports PushOpened.
        ActivityController<SMNotificationActivity> activity = Robolectric.buildActivity(SMNotificationActivity.class, tap).setup();

        assertNull(posted("p1"));
        await(() -> platform.events("PushOpened").size() == 1);
        // Delivering the same intent again must not report a second opening. settle lets any extra
        // event arrive before the count is checked.
        activity.get().onNewIntent(activity.get().getIntent());
        settle();
        assertEquals(1, platform.events("PushOpened").size());
    }

    @Test
    public void tappingAShowDialogPushShowsTheMessage() throws Exception {
        startWithNotifications();
        // A pushType of 1 is expected to open the message as a dialog when tapped.
        receive(push("{'id': 'p1', 'title': 'Sale', 'pushType': 1}", false));
        Intent tap = shadowOf(posted("p1").contentIntent).getSavedIntent();

        SMNotificationActivity activity = Robolectric.buildActivity(SMNotificationActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SMDialogFragment);
    }

    @Test
    public void tappingAButtonRunsItsAction() throws Exception {
        startWithNotifications();
        receive(push("{'id': 'p1', 'title': 'Sale', 'pushType': 0, " + BUTTONS + "}", false));
        Notification notification = posted("p1");

        // Called with the exact view intent the first button is expected to start.
        installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")));

        // Opening the first button's saved intent starts the URL view and reports one ClickButton.
        SMNotificationActivity activity = Robolectric.buildActivity(SMNotificationActivity.class,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com", opened.getDataString());
        await(() -> platform.events("ClickButton").size() == 1);

        Intent deeplink = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals("app://track", deeplink.getDataString());
        // The deep-link intent is routed to SMNotificationActivity with setClass. It reports a
        // second ClickButton whose BtnID is the second button's id.
        Robolectric.buildActivity(SMNotificationActivity.class, deeplink.setClass(app, SMNotificationActivity.class)).setup();
        await(() -> platform.events("ClickButton").size() == 2);
        assertEquals("b2", platform.events("ClickButton").get(1).get("BtnID").getAsString());
    }

    @Test
    public void tappingTheNotificationRunsItsMainActionAsAClickOnThePush() throws Exception {
        startWithNotifications();
        // mainAction gives the notification tap itself an action. Running it is reported as a
        // ClickButton whose BtnID is the push id, p1.
        receive(push("{'id': 'p1', 'title': 'Sale', 'pushType': 0, 'mainAction': {'action': 4, 'value': 'https://shop.example/weekend'}}", false));
        installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/weekend")));

        SMNotificationActivity activity = Robolectric.buildActivity(SMNotificationActivity.class,
                shadowOf(posted("p1").contentIntent).getSavedIntent()).setup().get();

        assertEquals("https://shop.example/weekend", shadowOf(activity).getNextStartedActivity().getDataString());
        await(() -> platform.events("ClickButton").size() == 1);
        assertEquals("p1", platform.events("ClickButton").get(0).get("BtnID").getAsString());
    }

    @Test
    public void theButtonActionReceiverReportsTheOpeningAndTheClick() throws Exception {
        startWithNotifications();
        Intent received = push("{'id': 'p1', 'title': 'Sale', " + BUTTONS + "}", false);
        receive(received);
        // The receiver needs the original push extras together with the notification id and the id
        // of the button pressed.
        Intent action = new Intent(app, SMNotificationButtonActionReceiver.class).putExtras(received.getExtras())
                .putExtra("NotificationId", "p1").putExtra("buttonId", "b1");

        // Handling the button dismisses the notification and reports both an opening and a click
        // carrying the button label.
        new SMNotificationButtonActionReceiver().onReceive(app, action);

        assertNull(posted("p1"));
        await(() -> platform.events("ClickButton").size() == 1);
        assertEquals(1, platform.events("PushOpened").size());
        assertEquals("Site", platform.events("ClickButton").get(0).get("BtnLabel").getAsString());
    }

    @Test
    public void theLastNotificationCanBeReadAndShown() throws Exception {
        startWithNotifications();
        SMNotificationActivity activity = Robolectric.buildActivity(SMNotificationActivity.class).setup().get();
        // Before any push there is no last notification, and asking to display it shows nothing.
        assertNull(SMManager.getInstance().getLastRemotePushNotification());
        SMManager.getInstance().displayLastReceivedRemotePushNotification(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        receive(push("{'id': 'p1', 'title': 'Latest', 'pushType': 0}", false));

        // The last push is kept as a map of its fields, readable by key such as id and title.
        assertEquals("p1", SMManager.getInstance().getLastRemotePushNotification().get("id"));
        assertEquals("Latest", SMManager.getInstance().getLastRemotePushNotification().get("title"));
        SMManager.getInstance().displayLastReceivedRemotePushNotification(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SMDialogFragment);
    }

    @Test
    public void aNotificationStoredByVersion14IsReadWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Writes 13 objects in the order readExternal reads them, version 1.4 first. The sound
        // "ding" and the logical type come last, so reading them back proves the whole sequence
        // was consumed.
        for (Object field : new Object[]{1.4, "Title", "Body", "Title", "Body", "p1", SMMessageType.Alert, 0L, null, null,
                "ding", 2, BaseMessage.LogicalType.inAppMessage}) {
            out.writeObject(field);
        }
        out.close();

        NotificationMessage stored = new NotificationMessage();
        stored.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("ding", stored.sound);
        assertEquals(BaseMessage.LogicalType.inAppMessage, stored.logicalType);
    }
}
