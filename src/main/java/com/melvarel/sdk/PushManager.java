/*
 * Processes an incoming push intent and decides how it reaches the user. treatPush parses the
 * intent extras into a NotificationMessage and reports a push-received event. It then either shows
 * an in-app message or a notification right away, defers decryption to a key fetch, or hands media
 * and encrypted pushes to a WorkManager worker. Shared state lives in SMManager, both in its
 * static display mode and in its cache manager, which stores the latest message. Each collaborator
 * is built through a package-private get* method, so any of them can be overridden.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * Handles received push modifying his content if necessary and notifying
 * received push events
 */
class PushManager {

    PushManager() {

    }

    /**
     * The get* factory methods below only wrap construction or singleton lookup, so a subclass can
     * swap any collaborator used by treatPush.
     */
    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    WebServiceManager getWebServiceManager(Context context) {
        return new WebServiceManager(context);
    }

    SMEventPushReceived getSMEventPushReceived(String pushId, BaseMessage.LogicalType logicalType, Hashtable<String, String> data) {
        return new SMEventPushReceived(pushId, logicalType, data);
    }

    Intent getIntent(String action) {
        return new Intent(action);
    }

    NotificationMessageDisplayer getNotificationMessageDisplayer(Context context) {
        // The context is cast to Activity, so callers must pass an Activity; any other Context
        // throws ClassCastException.
        return new NotificationMessageDisplayer((Activity) context);
    }

    SMNotificationManager getSMNotificationManager(Context context) {
        return new SMNotificationManager(context);
    }

    WorkManager getWorkManager(Context context) {
        // Uses the application context, so a short-lived context such as a receiver's is enough to
        // reach the WorkManager singleton.
        return WorkManager.getInstance(context.getApplicationContext());
    }

    OneTimeWorkRequest.Builder getOneTimeWorkRequestBuilder(Class workerClass) {
        return new OneTimeWorkRequest.Builder(workerClass);
    }

    Constraints.Builder getConstraintBuilder() {
        return new Constraints.Builder();
    }

    /**
     * Entry point for a received push. It runs the whole decision tree synchronously, except for
     * the decryption key fetch and the scheduled worker, which finish later.
     */
    void treatPush(final Intent intent, final Context context) {
        // Sampled once, and the same value drives both the automatic-display test and the
        // manual-display fallback below.
        boolean isBackground = isInBackground();
        WebServiceManager wsm = getWebServiceManager(context);

        SMLog.i("SM_SDK", "Push about to be treated");

        /* Analyzing the data received from the push */
        final Bundle extras = intent.getExtras();
        // Stays null when the intent has no extras; the id check below then fails, and the push is
        // logged as foreign.
        NotificationMessage pushMessage = null;
        if (extras != null) {
            pushMessage = new NotificationMessage(extras);
        }

        /* Check if it the payload is form SM platform */
        if (pushMessage != null && pushMessage.id != null && !pushMessage.id.equals("")) {
            // Notify the push received
            wsm.sendEvent(getSMEventPushReceived(pushMessage.id, pushMessage.logicalType, pushMessage.data));

            // Only the push-received event is sent when any of these fail: a hidden display type,
            // a hidden or undefined message type, or notifications being disabled.
            if (pushMessage.displayType != NotificationMessage.DisplayType.Hidden &&
                    pushMessage.type != SMMessageType.Hidden &&
                    pushMessage.type != SMMessageType.Undefined &&
                    getSMManager().areNotificationEnabled()) {

                // Encrypted messages are not cached or broadcast here; in the automatic path they
                // are stored only after the key arrives.
                if (!pushMessage.needsDecryption) {
                    // Storing the latest received notification message and sending broadcast SMReceivedRemoteNotification
                    this.storeNotificationAndSendBroadcast(context, pushMessage);
                }

                // The automatic path needs all of these: the app is in the foreground, the display
                // is not notification-only, the mode is Automatic, there is no main action or only
                // the default one, there are no buttons and there is no media. For example, a
                // foreground push with one button goes to the else branch.
                if (!isBackground &&
                        pushMessage.displayType != NotificationMessage.DisplayType.NotificationOnly &&
                        SMManager.REMOTE_MESSAGE_DISPLAY_TYPE == SMRemoteMessageDisplayType.Automatic &&
                        (pushMessage.mainAction == null || pushMessage.mainAction.action == ButtonFactory.BUTTON_ACTION_DEFAULT) &&
                        (pushMessage.notificationButtons == null || pushMessage.notificationButtons.length <= 0) &&
                        (pushMessage.mediaUrl == null || pushMessage.mediaUrl.equals(""))
                ) {
                    // Displaying automatic message or notification (determined by the context)
                    if (pushMessage.needsDecryption) {
                        SMLog.i("SM_SDK", "The message needs decrypting");
                        // The key is fetched asynchronously, so display happens in the callback
                        // and treatPush has already returned.
                        getSMManager().fetchDecryptionKey(new SMCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // A fresh NotificationMessage is built from the same extras,
                                // because the earlier instance was parsed before the key was
                                // fetched.
                                NotificationMessage pushMessage = new NotificationMessage(extras);
                                storeNotificationAndSendBroadcast(context, pushMessage);
                                displayMessageOrNotificationDependingOnContext(context, pushMessage, extras);
                            }

                            @Override
                            public void onError(int statusCode, Exception ex) {
                                // On failure the message is only logged; it is neither stored nor
                                // displayed.
                                SMLog.e("SM_SDK", "Error while retrieving the security key", ex);
                            }
                        });
                    } else {
                        displayMessageOrNotificationDependingOnContext(context, pushMessage, extras);
                    }
                }
                // Display notification manually if needed
                else if (isBackground || SMManager.REMOTE_MESSAGE_DISPLAY_TYPE != SMRemoteMessageDisplayType.None) {
                    // If there is a media url or the message needs decrypting, the notification has to be treated in background using WorkManager
                    if ((pushMessage.mediaUrl != null && !pushMessage.mediaUrl.equals("")) || pushMessage.needsDecryption) {
                        // Stays false unless the WorkManager class can be loaded at runtime, and
                        // then the push is not shown.
                        boolean sdkVersionSupported = false;
                        // We need to check if the user added the WorkManager dependency to his project
                        try {
                            // Reflective presence check: a missing class throws
                            // ClassNotFoundException, which is caught below.
                            Class.forName("androidx.work.WorkManager");
                            sdkVersionSupported = true;
                        } catch (Exception ignored) {
                        }

                        if (sdkVersionSupported) {
                            // The medias can be very long to download, so the notification is treated by a worker in background
                            try {
                                SMLog.d("SM_SDK", "Schedule a worker to create the notification");
                                OneTimeWorkRequest.Builder workRequestBuilder = getOneTimeWorkRequestBuilder(SMNotificationListenableWorker.class);

                                Constraints.Builder builder = getConstraintBuilder();
                                // The worker receives the raw extras plus a NeedsDecryption flag,
                                // so it can rebuild the message itself.
                                Data.Builder dataBuilder = NotificationMessage.transformIntoDataBuilder(extras);
                                dataBuilder.putBoolean("NeedsDecryption", pushMessage.needsDecryption);
                                // The worker waits for connectivity, since media download or key
                                // retrieval needs the network.
                                builder.setRequiredNetworkType(NetworkType.CONNECTED);
                                workRequestBuilder.setInputData(dataBuilder.build());
                                workRequestBuilder.setConstraints(builder.build());
                                workRequestBuilder.setInitialDelay(0, TimeUnit.MILLISECONDS);
                                // Linear backoff makes a retried run wait 3000 ms times the
                                // attempt count, for example 3 s, 6 s, then 9 s.
                                workRequestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 3000, TimeUnit.MILLISECONDS);

                                // Unique work is keyed by push id with APPEND, so a second
                                // delivery of the same id is chained after the pending work
                                // instead of running in parallel.
                                getWorkManager(context).enqueueUniqueWork(pushMessage.id, ExistingWorkPolicy.APPEND, workRequestBuilder.build());
                            } catch (Exception e) {
                                // Any scheduling failure is only logged, and no notification is
                                // shown for this push.
                                SMLog.i("SM_SDK", e.getMessage());
                            }
                        } else {
                            SMLog.d("SM_SDK", "WARNING: The Melvarel SDK cannot instantiate the androidx.work.WorkManager class, are you missing the 'androidx.work:work-runtime' dependency?");
                        }
                    }
                    // Else the notification is created from here
                    else {
                        // Plain pushes without media or encryption are built into a notification
                        // synchronously on this thread.
                        SMNotificationManager smNotificationManager = getSMNotificationManager(context);
                        smNotificationManager.displayNotification(pushMessage, extras);
                    }
                }
            }
        } else {
            SMLog.d("SM_SDK", "Not the payload of a Melvarel push, nothing is done.");
        }
    }

    /**
     * Always caches the message as the latest notification; the broadcast is sent only below
     * Android O.
     */
    void storeNotificationAndSendBroadcast(Context context, NotificationMessage notificationMessage) {
        // Storing the latest received notification message
        getSMManager().getCacheManager().setLatestNotification(notificationMessage);

        // Sending broadcast SMReceivedRemoteNotification
        if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.O) {
            // An action-only broadcast with the app package as its category, so receivers must
            // filter on both action and category.
            Intent broadcastIntent = getIntent("SMReceivedRemoteNotification");
            broadcastIntent.putExtra("id", notificationMessage.id);
            broadcastIntent.putExtra("title", notificationMessage.notificationTitle);
            broadcastIntent.addCategory(context.getPackageName());
            SMLog.i("SM_SDK", "Sending broadcast SMReceivedRemoteNotification");
            context.sendBroadcast(broadcastIntent);
        }
    }

    void displayMessageOrNotificationDependingOnContext(Context context, NotificationMessage notificationMessage, Bundle extras) {

        // Prefers the given context when it is an Activity; otherwise it asks
        // ApplicationStateHandler for the current activity.
        final Activity resumedActivity = context instanceof Activity
                ? (Activity) context
                : ApplicationStateHandler.getCurrentActivity();


        // With no activity available, a system notification is shown instead of the in-app
        // message.
        if (resumedActivity != null) {
            NotificationMessageDisplayer nmd = getNotificationMessageDisplayer(resumedActivity);
            nmd.displayMessage(notificationMessage);
        } else {
            // Displaying notification
            SMNotificationManager smNotificationManager = getSMNotificationManager(context);
            smNotificationManager.displayNotification(notificationMessage, extras);
        }
    }

    /**
     * Wrapped in a method so the background state can be replaced when overriding.
     */
    boolean isInBackground() {
        return ApplicationStateHandler.isBackground();
    }
}
