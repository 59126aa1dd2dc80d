/*
 * Builds and posts Android notifications for NotificationMessage objects, using icon and color
 * settings from SMManager. Each overload funnels into the private displayNotification, which sets
 * the title, body, up to three buttons and a tap intent on a builder, then either posts at once
 * or, for an image, defers posting to an AfterDownload run when DownloadAsyncTask finishes. Sound
 * media adds Play, or Pause and Stop, service actions plus a delete intent aimed at
 * SMMediaPlayerService. The two channel methods create the default and silent channels on Android
 * O and later, and a notification picks one by whether a media state is given.
 */
package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;

class SMNotificationManager {

    private final Context context;

    /**
     * Extra keys that getPendingIntent puts into the launch intent.
     */
    static final String PROPERTY_DISPLAY_MESSAGE = "DisplayMessage";
    static final String PROPERTY_NOTIFICATION_ID = "NotificationId";
    static final String PROPERTY_BUTTON_ID = "buttonId";

    /**
     * These ids must match the channels created by createDefaultNotificationChannel and
     * createSilentNotificationChannel.
     */
    final String DEFAULT_CHANNEL_ID = "SMChannel001";
    final String SILENT_CHANNEL_ID = "SMChannel002";

    /**
     * Replaced on every display call; the image path copies it into a local before the download
     * starts.
     */
    private NotificationCompat.Builder notifBuilder;

    Intent getIntent()  {
        return new Intent();
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    DownloadAsyncTask getDownloadAsyncTask(AfterDownload task) {
        return new DownloadAsyncTask(task);
    }

    NotificationCompat.BigPictureStyle getBigPictureStyle() {
        return new NotificationCompat.BigPictureStyle();
    }

    /**
     * Keeps the application context instead of the one passed in, so any Context may be given.
     */
    SMNotificationManager(Context androidContext) {
        context = androidContext.getApplicationContext();
    }


    /**
     * Plain display with no media and no worker; a returned download task is dropped.
     */
    void displayNotification(final NotificationMessage currentNotification, final Bundle data) {
        displayNotification(currentNotification, data, null, null, null);
    }

    /**
     * Worker entry point: returns the image task, if any, so the caller knows the completer will
     * be set later.
     */
    AfterDownload displayNotification(final NotificationMessage currentNotification, final Bundle data, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer ) {
        return displayNotification(currentNotification, data, null, null, completer);
    }

    /**
     * Media entry point: a non-null sMedia selects the silent channel and the playback buttons.
     */
    void displayNotification(final NotificationMessage currentNotification, Bundle data,  final MediaSessionCompat.Token mediaSessionToken, String sMedia) {
        displayNotification(currentNotification, data, mediaSessionToken, sMedia, null);
    }

    /**
     * Returns the AfterDownload when an image download was started; otherwise null, after posting
     * or after a logged exception.
     */
    private AfterDownload displayNotification(final NotificationMessage currentNotification, Bundle data,  final MediaSessionCompat.Token mediaSessionToken, String sMedia, final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {

        SMManager sellSdk = getSMManager();
        final Bitmap largeIcon = sellSdk.getNotificationLargeIcon();
        // The id must be non-null; its hash is the tap request code and the base for the media
        // request codes, e.g. a hash of 100 gives Play 101, Pause 102, Stop 103 and delete 104.
        final int notifID = currentNotification.id.hashCode();
        int iconColor = 0;
        AfterDownload task = null;

        try {

            try {
                // Channel-aware constructor is only available in recent support libraries
                NotificationCompat.Builder.class.getConstructor(Context.class, String.class);
                if (sMedia != null) {
                    notifBuilder = new NotificationCompat.Builder(context, SILENT_CHANNEL_ID);
                }
                else {
                    notifBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
                }
            } catch (Exception e) {
                // Reached when the two-argument constructor is missing; this builder then has no
                // channel id.
                notifBuilder = new NotificationCompat.Builder(context);
            }

            notifBuilder.setSmallIcon(sellSdk.getNotificationSmallIcon());

            if ( largeIcon != null ) {
                notifBuilder.setLargeIcon(largeIcon);
            }

            notifBuilder.setContentTitle(currentNotification.notificationTitle);

            // Big-text style lets a long body expand; a downloaded image replaces this style.
            NotificationCompat.BigTextStyle bigStyle = (new NotificationCompat.BigTextStyle()).bigText(currentNotification.notificationBody);
            notifBuilder.setStyle(bigStyle);
            notifBuilder.setContentText(currentNotification.notificationBody);

            iconColor = sellSdk.getNotificationIconColor();

            // Zero means no color was configured, so the system default stays.
            if ( iconColor != 0 ) {
                notifBuilder.setColor(iconColor);
            }

            // From Android O, lights, sound and vibration come from the channel, so they are set
            // here only below O and never for media notifications.
            if ((sMedia == null) && (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.O))
            {
                // Green light, on for 1000 ms and off for 500 ms.
                notifBuilder.setLights(Color.GREEN, 1000, 500);

                if ((currentNotification.sound != null) && (!currentNotification.sound.equals(""))) {
                    // Any non-empty sound value plays the default sound; the value itself is not
                    // used.
                    notifBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }

                // No delay, then 250 ms of vibration.
                notifBuilder.setVibrate(new long[]{0, 250});
            }

            if (currentNotification.notificationButtons != null) {

                int i = 0;
                for (SMNotificationButton button : currentNotification.notificationButtons) {
                    // Only the first three buttons get an action.
                    if (i >= 3) {
                        break;
                    }
                    // The button id's hash as request code keeps each button's PendingIntent apart
                    // from the others.
                    notifBuilder.addAction(0, button.label, getPendingIntent(true, button.id.hashCode(), button, currentNotification, data));
                    i++;
                }
            }

            // The tap uses mainAction, which may be a deep-link button or null, and null opens the
            // notification activity.
            notifBuilder.setContentIntent(getPendingIntent(false, notifID, currentNotification.mainAction, currentNotification, data));

            if ((currentNotification.mediaUrl != null) && !currentNotification.mediaUrl.equals("")) {
                // mediaType must be non-null whenever mediaUrl is set; types other than these
                // three, like video, add nothing.
                switch (currentNotification.mediaType.toLowerCase()) {
                    case "3":
                        final CallbackToFutureAdapter.Completer<ListenableWorker.Result> dlCompleter = completer;
                        // The field is taken now: a later notification replaces it before the
                        // download ends.
                        final NotificationCompat.Builder dlBuilder = notifBuilder;
                        task = new AfterDownload() {
                            @Override
                            public void onAfterDownload(Bitmap res) {
                                // A failed download gives null, and the notification is shown
                                // without the picture.
                                if (res != null) {
                                    NotificationCompat.BigPictureStyle bigPictureStyle = getBigPictureStyle();
                                    bigPictureStyle.bigPicture(res);
                                    // With no configured large icon, the downloaded image also
                                    // serves as the large icon in the expanded view.
                                    if (largeIcon == null) {
                                        bigPictureStyle.bigLargeIcon(res);
                                    }
                                    dlBuilder.setStyle(bigPictureStyle);
                                }
                                // On this path the notification is posted only here, after the
                                // style change.
                                buildAndDisplayNotification(dlBuilder, currentNotification.id, notifID);
                                // Null when the display was not started by the worker.
                                if (dlCompleter != null) {
                                    dlCompleter.set(ListenableWorker.Result.success());
                                }
                            }
                        };

                        DownloadAsyncTask downloadTask = getDownloadAsyncTask(task);
                        // The returned task tells the caller that completion will come from
                        // onAfterDownload.
                        downloadTask.execute(currentNotification.mediaUrl);

                        break;

                    case "sound":
                        // Play while stopped or paused, Pause and Stop while playing. Removing the
                        // notification stops the player service.
                        if (SMMediaPlayerService.PLAY.equals(sMedia)) {
                            notifBuilder.addAction(0, context.getString(R.string.sm_pause), getPlayBackPendingIntent(notifID, SMMediaPlayerService.PAUSE, data));
                            notifBuilder.addAction(0, context.getString(R.string.sm_stop), getPlayBackPendingIntent(notifID, SMMediaPlayerService.STOP, data));
                        } else {
                            notifBuilder.addAction(0, context.getString(R.string.sm_play), getPlayBackPendingIntent(notifID, SMMediaPlayerService.PLAY, data));
                        }
                        // Request code notifID + 4 keeps the delete intent apart from the Play,
                        // Pause and Stop ones.
                        notifBuilder.setDeleteIntent(getDeletePendingIntent(notifID, data));
                        break;
                    case "video":
                        break;
                }
            }

            // Without an image to download, the notification is displayed right away
            if (task == null) {
                buildAndDisplayNotification(notifBuilder, currentNotification.id, notifID);
            }
        }
        catch (Exception e) {
            // Any failure while building or posting is only logged; task is still returned, null
            // unless the download had started.
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_creating_notification), e);
        }

        return task;
    }

    /**
     * Posts under tag messageId with id 0, so a later message with the same id replaces this one;
     * notificationId appears only in the log.
     */
    void buildAndDisplayNotification(NotificationCompat.Builder notifBuilder, String messageId, int notificationId) {

        NotificationManager notificationmanager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification nc = notifBuilder.build();
        // Auto-cancel removes the notification once the user taps it.
        nc.flags |= Notification.FLAG_AUTO_CANCEL;

        SMLog.d("SM_SDK", "Displaying the notification " + notificationId);
        if (notificationmanager != null) {
            notificationmanager.notify(messageId, 0, nc);
        }
    }

    /**
     * Builds the intent fired by a tap or a button; reqCode keeps the PendingIntents of different
     * buttons and notifications apart.
     */
    PendingIntent getPendingIntent(boolean isButton, int reqCode,  SMNotificationButton smButtonToLaunch, NotificationMessage currentMessage, Bundle data) {

        Intent notificationIntent = getIntent();

        // A deep-link button opens its value as a URI with ACTION_VIEW; anything else, including a
        // null button, opens SMManager.NOTIFICATION_ACTIVITY.
        if ((smButtonToLaunch != null) && (smButtonToLaunch.action == ButtonFactory.BUTTON_ACTION_DEEP_LINK))
        {
            notificationIntent.setAction(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(smButtonToLaunch.value));
        }
        else {
            notificationIntent.setClass(this.context, SMManager.NOTIFICATION_ACTIVITY);
        }

        if (isButton) {
            if (smButtonToLaunch != null) {
                notificationIntent.putExtra(PROPERTY_BUTTON_ID, smButtonToLaunch.id);
            }
        }
        // True for a plain tap with no display type, or for any tap when the type is ShowDialog;
        // e.g. a button tap with a null displayType gives false.
        if ((!isButton && (currentMessage.displayType == null)) || ((currentMessage.displayType != null) && (currentMessage.displayType == NotificationMessage.DisplayType.ShowDialog))) {
            notificationIntent.putExtra(PROPERTY_DISPLAY_MESSAGE, true);
        }
        else {
            notificationIntent.putExtra(PROPERTY_DISPLAY_MESSAGE, false);
        }

        notificationIntent.putExtra(PROPERTY_NOTIFICATION_ID, currentMessage.id);
        // Added last, so a key in data with one of the names above replaces the value already put.
        notificationIntent.putExtras(data);

        // SINGLE_TOP delivers the intent to the activity if it is already on top instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        return PendingIntent.getActivity(context, reqCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Offsets 1 to 3 keep the three actions of one notification apart; FLAG_UPDATE_CURRENT
     * refreshes the extras when a code is reused. Only the literals Play, Pause and Stop get an
     * intent, and any other action returns null.
     */
    PendingIntent getPlayBackPendingIntent(int requestCode, String actionService, Bundle notificationData){
        Intent intent = getIntent();
        PendingIntent pendingIntent = null;

        intent.setClass(context, SMMediaPlayerService.class);
        intent.setAction(actionService);

        intent.putExtras(notificationData);

        switch (actionService) {

            case "Play":
                pendingIntent = PendingIntent.getService(context, requestCode + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case "Pause":
                pendingIntent = PendingIntent.getService(context, requestCode + 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case "Stop":
                pendingIntent = PendingIntent.getService(context, requestCode + 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }

        return pendingIntent;
    }

    PendingIntent getDeletePendingIntent(int requestCode, Bundle data) {

        Intent intent = getIntent();
        intent.setClass(context, SMMediaPlayerService.class);
        intent.putExtras(data);
        intent.setAction("StopService");
        // CANCEL_CURRENT drops any earlier intent with this code before making a new one; int
        // addition wraps for codes near Integer.MAX_VALUE.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode + 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    @TargetApi(Build.VERSION_CODES.O)
    void createDefaultNotificationChannel() {

        // Notification channels exist only from Android O.
        if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.O) {
            return;
        }

        boolean hasChannels = false;

        try {
            // If the class is missing, hasChannels stays false and no channel is made.
            Class.forName("android.app.NotificationChannel");

            hasChannels = true;
        } catch (Exception e) {
        }

        if (hasChannels) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Created only when the manager exists and the channel is absent, so an existing
            // channel keeps its settings.
            if (!(manager == null || manager.getNotificationChannel(DEFAULT_CHANNEL_ID) != null)) {
                NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                        "SMDefaultChannel", NotificationManager.IMPORTANCE_DEFAULT);

                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 250});
                manager.createNotificationChannel(channel);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    void createSilentNotificationChannel() {

        // Media notifications are posted on this channel, without sound or vibration.
        if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Created once, like the default channel; IMPORTANCE_LOW with a null sound and no
        // vibration keeps media updates quiet.
        if (!(manager == null || manager.getNotificationChannel(SILENT_CHANNEL_ID) != null)) {
            NotificationChannel channel = new NotificationChannel(SILENT_CHANNEL_ID,
                    "SMSilentChannel", NotificationManager.IMPORTANCE_LOW);

            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }
}
