/*
 * Drives the push answer screen end to end against the platform. openResponse builds a push with
 * one button, passes it to the background receiver, has the notification activity handle a tap on
 * the posted notification's first action, and builds the response activity from the intent that
 * tap starts. Each test then answers by text, by picture or by backing out, and waits until the
 * platform has recorded the matching event.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

public class ResponseTest extends PlatformTestCase {
    /**
     * Set by openResponse and null before it. It is kept so aPictureAnswerIsUploadedThenSent can
     * recreate the same screen and fetch the new instance.
     */
    ActivityController<SMResponseActivity> response;

    /** The response screen, opened by tapping the push's answer button of the given action. */
    SMResponseActivity openResponse(int action) throws Exception {
        startRegistered(settings());
        SMManager.getInstance().enableNotifications();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Every payload entry becomes a string extra of the push intent. The push has id p1 and a
        // single button, answer, whose action is the method's argument, and false asks for
        // unencrypted text.
        for (Map.Entry<String, String> extra : platform.pushPayload(CLIENT_ID, json("{'id': 'p1', 'title': 'Survey', 'pushType': 0,"
                + " 'btn': [{'id': 'answer', 'label': 'Answer', 'action': " + action + "}]}"), false).entrySet()) {
            push.putExtra(extra.getKey(), extra.getValue());
        }
        new SMBackgroundGcmBroadcastReceiver().onReceive(app, push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("p1", 0);
        // The saved intent of the button's PendingIntent is what a tap would deliver, so building
        // the notification activity from it plays that tap.
        SMNotificationActivity tapped = Robolectric.buildActivity(SMNotificationActivity.class,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup().get();
        Intent response = shadowOf(tapped).getNextStartedActivity();
        assertEquals(SMResponseActivity.class.getName(), response.getComponent().getClassName());
        this.response = Robolectric.buildActivity(SMResponseActivity.class, response).setup();
        return this.response.get();
    }

    @Test
    public void aTextAnswerIsSentAsAMediaEvent() throws Exception {
        SMResponseActivity activity = openResponse(8);

        ((EditText) activity.findViewById(R.id.textField)).setText("Very good");
        // Validation goes through the menu handler with a fake item that carries the validation
        // id, so no toolbar has to be laid out.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sm_action_response_validation));

        // Polls until exactly one MediaEvent is recorded, and only then reads it.
        await(() -> platform.events("MediaEvent").size() == 1);
        JsonObject event = platform.events("MediaEvent").get(0);
        assertEquals("Very good", event.get("MediaText").getAsString());
        assertEquals("answer", event.get("BtnID").getAsString());
        assertEquals("p1", event.get("PushID").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureAnswerIsUploadedThenSent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // installActivityFor registers a handler package for the capture intent, so the click
        // finds a camera app to start.
        installActivityFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        SMResponseActivity activity = openResponse(10);

        activity.findViewById(R.id.takePictureFromCamera).performClick();
        // The camera app writes the picture where the activity asked.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed at quality 90 gives real JPEG bytes for the picture file.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The supplier makes a new stream each time the output URI is opened, so the file can be
        // read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The screen is recreated while the camera app is in front. The app names its main
        // activity, so the missing Play services' resolution is not started again on this screen.
        SMManager.MAIN_ACTIVITY = SMNotificationActivity.class;
        response.recreate();
        activity = response.get();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        ((EditText) activity.findViewById(R.id.textField)).setText("My receipt");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sm_action_response_validation));

        await(() -> platform.events("MediaEvent").size() == 1);
        assertEquals(1, platform.media().size());
        JsonObject event = platform.events("MediaEvent").get(0);
        assertEquals("My receipt", event.get("MediaText").getAsString());
        String mediaId = platform.media().keySet().iterator().next();
        // The id of the single stored file must be the first media Id of the event, which ties the
        // upload to the answer.
        assertEquals(mediaId, event.getAsJsonArray("Medias").get(0).getAsJsonObject().get("Id").getAsString());
    }

    @Test
    public void leavingTheScreenSendsACancel() throws Exception {
        SMResponseActivity activity = openResponse(8);

        activity.onBackPressed();

        await(() -> platform.events("ClickButtonCancel").size() == 1);
        assertEquals("answer", platform.events("ClickButtonCancel").get(0).get("BtnID").getAsString());
    }
}
