/*
 * Runs as a WorkManager job that turns its input Data into a NotificationMessage and shows it
 * through SMNotificationManager. The returned future completes with success once the notification
 * is posted, at once when there is nothing to show, or later when displayNotification hands back
 * an AfterDownload that sets the completer after an image download. When the input is flagged
 * NeedsDecryption, a decryption key is fetched first, and only then is the message built, stored
 * and broadcast, then displayed. A key fetch error fails the future.
 */
package com.melvarel.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class SMNotificationListenableWorker extends ListenableWorker {

    private Context context;
    private WorkerParameters workerParameters;

    /**
     * Package-private factories that a subclass can override; the notification and push managers
     * are built anew on each call.
     */
    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    SMNotificationManager getNotificationManager() {
        return new SMNotificationManager(context);
    }

    PushManager getPushManager() {
        return new PushManager();
    }

    public SMNotificationListenableWorker(Context androidContext, WorkerParameters params) {
        super(androidContext, params);
        context = androidContext.getApplicationContext();
        workerParameters = params;
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {

        // The lookup only logs a warning when the class is absent; execution goes on to getFuture
        // either way.
        try {
            Class.forName("androidx.concurrent.futures.CallbackToFutureAdapter");
        }
        catch (Exception e) {
            SMLog.e("SM_SDK", "WARNING: The Melvarel SDK cannot instantiate the androidx.concurrent.futures.CallbackToFutureAdapter class, are you missing the 'androidx.concurrent:concurrent-futures' dependency?", e);
        }

        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Nullable
            @Override
            public Object attachCompleter(@NonNull final CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
                SMLog.d("SM_SDK", "The worker scheduled to display the notification started");

                final Data data = workerParameters.getInputData();

                // A missing key counts as false and takes the plain path.
                if (data.getBoolean("NeedsDecryption", false)) {
                    SMCallback smCallback = new SMCallback() {

                        @Override
                        public void onSuccess(String body) {
                            // The message comes from the worker's input data; the body passed to
                            // the callback is not used.
                            NotificationMessage message = new NotificationMessage(data);
                            getPushManager().storeNotificationAndSendBroadcast(getApplicationContext(), message);

                            // id is required to display the notification, otherwise it should be a NotificationOnly
                            if (message.id == null || message.id.isEmpty() || getNotificationManager().displayNotification(message, NotificationMessage.transformIntoBundle(data), completer) == null) {
                                // A null task means the notification was already posted or its
                                // failure was logged, so success is set here; a non-null task sets
                                // the completer itself after its download.
                                completer.set(Result.success());
                            }
                        }

                        @Override
                        public void onError(int statusCode, Exception e) {
                            SMLog.e("SM_SDK", "An error occured while fetching the encryption key", e);
                            // Completing exceptionally makes the work end without success.
                            completer.setException(e);
                        }
                    };

                    // The future stays pending until one of the two callback methods above runs.
                    getSMManager().fetchDecryptionKey(smCallback);

                    return smCallback;
                }
                else {

                    NotificationMessage message = new NotificationMessage(data);

                    if (message.id == null || message.id.isEmpty()) {
                        // Maybe it is a NotificationOnly
                        completer.set(Result.success());
                        return "";
                    }

                    SMNotificationManager notificationManager = getNotificationManager();
                    AfterDownload task = notificationManager.displayNotification(message, NotificationMessage.transformIntoBundle(data), completer);

                    // Null means the notification was already posted or a failure was logged;
                    // otherwise onAfterDownload completes the work.
                    if (task == null) {
                        completer.set(Result.success());
                    }

                    return task;
                }
            }
        });
    }
}
