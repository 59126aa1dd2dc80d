/*
 * Runs a scheduled job that builds a NotificationMessage from the job's extras and displays it.
 * When the extras set NeedsDecryption, it fetches a key asynchronously and, in the callback,
 * passes the message to storeNotificationAndSendBroadcast before displaying it. Otherwise it
 * displays the message synchronously.
 */
package com.melvarel.sdk;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class SMNotificationJobService extends JobService {

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    SMNotificationManager getNotificationBuilder() {
        return new SMNotificationManager(this);
    }

    PushManager getPushManager() {
        return new PushManager();
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        boolean jobOngoing = false;
        final Bundle extras = job.getExtras();
        final SMNotificationJobService jobService = this;
        if (extras != null) {
            SMLog.d("SM_SDK", "The job scheduled to display the notification started");
            NotificationMessage notificationMessage;
            final boolean checkDecryption = extras.getBoolean("NeedsDecryption");
            if (checkDecryption) {
                getSMManager().fetchDecryptionKey(new SMCallback() {
                    @Override
                    public void onSuccess(String encryptionKey) {
                        NotificationMessage notificationMessage = new NotificationMessage(extras);
                        getPushManager().storeNotificationAndSendBroadcast(SMNotificationJobService.this.getApplicationContext(), notificationMessage);
                        // Finishes the job without rescheduling when the id is null or empty, or
                        // when displayNotification returns false; on true the job stays open.
                        if (notificationMessage.id == null || notificationMessage.id.isEmpty() || (!getNotificationBuilder().displayNotification(notificationMessage, extras, jobService, job))) {
                            jobFinished(job, false);
                        }
                    }

                    @Override
                    public void onError(int httpResponseCode, Exception exception) {
                        // A failed key fetch ends the job with no retry.
                        jobFinished(job, false);
                    }
                });

                // True because the callback finishes the job later; it also stops the synchronous
                // branch below from running.
                jobOngoing = true;
            }
            if(!jobOngoing) {
                notificationMessage = new NotificationMessage(extras);

                if (notificationMessage.id != null && !notificationMessage.id.equals("")) {
                    jobOngoing = getNotificationBuilder().displayNotification(notificationMessage, extras, this, job);
                }
            }
        }
        // False when the extras are null, the id is missing, or the display returns false.
        return jobOngoing;
    }


    @Override
    public boolean onStopJob(JobParameters job) {
        // False asks the dispatcher not to reschedule a job stopped early.
        return false;
    }
}
