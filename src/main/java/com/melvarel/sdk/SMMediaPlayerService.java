/*
 * Plays the audio track of a notification in a background service, driven by start intents whose
 * action is Play, Pause, Stop or StopService and whose extras describe the notification. Each
 * start command builds a NotificationMessage from the extras, switches the current track when a
 * different notification id arrives, installs a media session callback and then routes the action
 * through the session's transport controls. The callbacks drive the shared MediaPlayer and refresh
 * the notification through SMNotificationManager with the matching state constant. The prepared
 * flag links asynchronous preparation, completion and later play requests, so a prepared track
 * resumes with start() instead of being prepared again.
 */
package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

public class SMMediaPlayerService extends Service {
    /**
     * These action strings are matched in onStartCommand and also passed to displayNotification as
     * the player state; STOP_SERVICE only ends the service.
     */
    public static final String PLAY = "Play";
    public static final String PAUSE = "Pause";
    public static final String STOP = "Stop";
    public static final String STOP_SERVICE = "StopService";

    private SMNotificationManager smNotificationManager;

    MediaSessionCompat mediaSession;
    MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until the next stop, reset, completion or new player; onPlay reads
     * it to choose between prepareMedia and start.
     */
    boolean prepared = false;

    NotificationMessage currentNotification;
    String currentTrack;

    /**
     * Creates a new session on every call, so onCreate calls it once and keeps the result.
     */
    MediaSessionCompat getMediaSession() {
        return new MediaSessionCompat(getApplicationContext(), "MelvarelMediaPlayerSession");
    }

    MediaPlayer getMediaPlayer() {
        return new MediaPlayer();
    }

    NotificationMessage getNotification(Bundle notificationBundle) {
        return new NotificationMessage(notificationBundle);
    }

    /**
     * Created on first use and then shared by every session callback.
     */
    SMNotificationManager getSMNotificationManager() {
        if (smNotificationManager == null) {
            smNotificationManager = new SMNotificationManager(getApplicationContext());
        }
        return smNotificationManager;
    }

    @Override
    public void onCreate() {
        SMLog.i("SM_SDK", "SMMediaPlayerService is starting");

        // The player must exist before any start command, since the track-switch branch and the
        // callbacks call it directly.
        initMediaPlayer();

        mediaSession = getMediaSession();
        mediaSession.setActive(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            NotificationMessage notification = getNotification(intent.getExtras());

            // The first intent adopts its notification without touching the player. Later, if
            // playing id A and a Play intent arrives for id B, the player is stopped and reset,
            // currentTrack becomes B's URL, and the following play() prepares B.
            if (currentNotification == null) {
                currentNotification = notification;
                currentTrack = notification.mediaUrl;
            }
            else if (!notification.id.equals(currentNotification.id) && action != null && !action.equals(STOP_SERVICE)) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                prepared = false;
                currentNotification = notification;
                currentTrack = notification.mediaUrl;
            }

            // The callback is replaced on each start command and captures this intent, so
            // notification refreshes use the latest intent's extras.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    SMLog.i("SM_SDK", "SMMediaPlayerService - Play media");
                    // After a stop, reset or track switch, playback starts only once asynchronous
                    // preparation finishes; after a pause, start() resumes at the same position.
                    if(!prepared) {
                        prepareMedia();
                    }
                    else {
                        mediaPlayer.start();
                    }

                    SMNotificationManager smNotificationManager = getSMNotificationManager();
                    smNotificationManager.displayNotification(currentNotification, intent.getExtras(), mediaSession.getSessionToken(), PLAY);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    SMLog.i("SM_SDK", "SMMediaPlayerService - Pause media");
                    mediaPlayer.pause();

                    SMNotificationManager smNotificationManager = getSMNotificationManager();
                    smNotificationManager.displayNotification(currentNotification, intent.getExtras(), mediaSession.getSessionToken(), PAUSE);
                }

                @Override
                public void onStop() {
                    super.onStop();
                    SMLog.i("SM_SDK", "SMMediaPlayerService - Stop media");
                    // Reset returns the player to idle so a data source can be set again, and
                    // clearing prepared sends the next play through prepareMedia.
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    prepared = false;

                    SMNotificationManager smNotificationManager = getSMNotificationManager();
                    smNotificationManager.displayNotification(currentNotification, intent.getExtras(), mediaSession.getSessionToken(), STOP);
                }
            });

            // A null action can still switch the track and install the callback, but changes no
            // playback state.
            if (action != null) {
                switch (action) {
                    case STOP_SERVICE:
                        // Only stop when the request targets the notification currently played
                        if (currentNotification != null && !currentNotification.id.equals(notification.id)) {
                        } else {
                            // currentNotification was set earlier in this method, so the decision
                            // rests only on the id comparison.
                            stopSelf();
                        }
                        break;
                    case PLAY:
                        // The transport controls call back into the session callback installed
                        // above, so this reaches onPlay.
                        mediaSession.getController().getTransportControls().play();
                        break;
                    case PAUSE:
                        mediaSession.getController().getTransportControls().pause();
                        break;
                    case STOP:
                        mediaSession.getController().getTransportControls().stop();
                        break;
                    default:
                        break;
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // may deliver a null intent, which the check at the top skips.
        return START_STICKY;
    }

    /**
     * Also called from the error listener after the media server dies, replacing the released
     * player with a new, unprepared one.
     */
    void initMediaPlayer() {
        mediaPlayer = getMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                String errorMsg = "Error while trying to play media: ";
                boolean handled = false;
                // extra only adds detail to the message, while what decides handling: what =
                // MEDIA_ERROR_UNKNOWN with extra = MEDIA_ERROR_IO logs "...File or network error.
                // Unknown error" and returns false, which lets MediaPlayer go on to call the
                // completion listener.
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        errorMsg += "Time out. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        errorMsg += "File or network error. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        errorMsg += "File corrupted. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        errorMsg += "File format not supported. ";
                        break;
                    default:
                        break;
                }

                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        mediaPlayer.release();
                        initMediaPlayer();
                        errorMsg = "MediaPlayer died, a new one has been instantiated";
                        handled = true;
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        errorMsg += "Unknown error";
                        break;
                    default:
                        break;
                }

                SMLog.d("SM_SDK", errorMsg);
                return handled;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepareAsync returns at once; this runs later, when preparation has finished.
                prepared = true;
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Resetting after the end lets a later play prepare currentTrack again from the
                // start.
                mediaPlayer.stop();
                mediaPlayer.reset();
                prepared = false;
            }
        });
        prepared = false;
    }

    void prepareMedia() {
        try {
            // setDataSource needs an idle player, which the reset steps before each prepare
            // provide; a failure is only logged and leaves prepared false.
            mediaPlayer.setDataSource(currentTrack);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while setting media player data source", e);
        }
    }

    @Override
    public void onDestroy() {
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
        if(mediaSession != null) {
            mediaSession.release();
        }
        SMLog.i("SM_SDK", "SMMediaPlayerService is being destroyed");
    }
}
