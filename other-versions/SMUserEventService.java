package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMUserEventService extends Service {

    ConcurrentLinkedQueue<SMEvent> userEvents;

    int currentEventTryCount;

    boolean working = false;


    //region Getters

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    private WebServiceManager webServiceManager;
    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    Handler getHandler() {
        return new Handler();
    }

    //endregion

    enum ServiceOperation {
        sendNext,
        retryAfter2Seconds
    }


    ServiceHandler serviceHandler;

    // Handler that receives messages from the thread
    class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null obj comes from onStartCommand. It moves one event from the shared cache queue
            // into the local queue, then starts sending if idle.
            if (msg.obj == null) { //this basically ignores msg.Data, it's only concerned about msg.obj

                //If the queue has new elements
                if (!getSMManager().getCacheManager().userEventQueue.isEmpty()) {
                    SMEvent incomingEvent = getSMManager().getCacheManager().userEventQueue.remove();

                    //If our main queue does NOT have this event
                    if (!userEvents.contains(incomingEvent)) {
                        userEvents.add(incomingEvent);
                    }

                    //If we're already working, then do nothing - the next event will automatically be sent when getting the callback of the current one is done
                    if (!working) {
                        working = true;
                        SMEvent event = userEvents.peek();

                        if (event != null) {
                            //If the event's tryCount > 3, AND the last failed attempt was less than 2 minutes ago, then stop working, don't send it
                            if (event.tryCount > 3 && System.currentTimeMillis() - SMManager.lastFailedSendAttempt <= 120000) {
                                working = false;
                                // onCreate cleared the flag: the next start must reload the events again.
                                SMManager.sendingStoppedDueTo5xx = true;
                                SMUserEventService.this.stopSelf();
                            }
                            //Send it otherwise
                            else {
                                // This counter is per run and limits the 5xx retries.
                                // event.tryCount persists on the event across runs.
                                currentEventTryCount = 1;
                                trySendingEvent(event);
                            }
                        }

                    }
                }
                //If it's empty, stop service
                else {
                    working = false;
                    SMUserEventService.this.stopSelf();
                }
            }


            //If we need to retry this event 2 seconds later
            else if (msg.obj == ServiceOperation.retryAfter2Seconds) {
                // handleMessage runs on the service thread, so this new Handler posts the delayed
                // retry back to that same looper.
                getHandler().postDelayed(() -> {
                    trySendingEvent(userEvents.peek());
                }, 2000L);
            }

            //If we need to send the next one after this one (whether this one worked or not isn't our problem, we already did the 3 tries for 5xx, something has to lead to the queue not being blocked)
            else if (msg.obj == ServiceOperation.sendNext) {
                if (!userEvents.isEmpty()) {
                    // The head is dropped whatever the outcome, so one failing event cannot block
                    // the rest.
                    userEvents.remove();
                    currentEventTryCount = 1;
                    //If there are more items left in the queue, then continue
                    if (!userEvents.isEmpty()) {
                        trySendingEvent(userEvents.peek());
                    }
                    //Else, stop service
                    else {
                        working = false;
                        SMUserEventService.this.stopSelf();
                    }
                }
                //If it's empty, stop service
                else {
                    working = false;
                    SMUserEventService.this.stopSelf();
                }
            }
        }
    }

    @Override
    public void onCreate() {

        SMLog.i("SM_SDK", "SMUserEventService is starting");
        userEvents = new ConcurrentLinkedQueue<>();

        //If this service is starting after being stopped due to 5xx,
        //then initialize the queue with all User events from the events cache
        if (SMManager.sendingStoppedDueTo5xx) {
            SMManager.sendingStoppedDueTo5xx = false;

            CopyOnWriteArrayList<SMEvent> allEvents = getSMManager().getCacheManager().eventsCache;
            for (SMEvent event : allEvents) {
                if (event.Action.toString().startsWith("User")) {
                    userEvents.add(event);
                }
            }

        }

        // All messages run on this single thread, so queue changes and the working flag are
        // handled one at a time.
        HandlerThread thread = new HandlerThread("SMUserEventService-thread", 5);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        sendMessage(null);

        // The service is not recreated after being killed. Unsent events stay in the events cache.
        return START_NOT_STICKY;
    }

    void trySendingEvent(SMEvent event) {
        getWebServiceManager().sendEvent(SMUserEventService.this, event, true, new SMCallback() {
            @Override
            public void onSuccess(String result) {
                sendMessage(ServiceOperation.sendNext);
            }

            @Override
            public void onError(int httpResponseCode, Exception e) {
                if (httpResponseCode >= 500) {

                    //Retry up to 3 times with interval of 2 seconds, then stop.
                    if (currentEventTryCount < 3) {
                        currentEventTryCount++;
                        event.tryCount++;
                        sendMessage(ServiceOperation.retryAfter2Seconds);
                    }
                    //Stop after 3 (not 4) tries
                    else {
                        event.tryCount++;
                        getSMManager().getCacheManager().saveEventsCache(getApplicationContext());
                        // These statics make the next start reload cached User events and apply
                        // the 2-minute hold.
                        SMManager.sendingStoppedDueTo5xx = true;
                        SMManager.lastFailedSendAttempt = System.currentTimeMillis();
                        SMUserEventService.this.stopSelf();
                    }
                } else if (httpResponseCode >= 400) {
                    sendMessage(ServiceOperation.sendNext);
                } else {
                    getSMManager().getCacheManager().saveEventsCache(getApplicationContext());
                    SMUserEventService.this.stopSelf();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        // Runs on the service thread once the message it handles now is done: the queue is dropped and
        // the thread ends with every queued and delayed message, so none reads the queue after this.
        serviceHandler.postAtFrontOfQueue(() -> {
            userEvents = null;
            Looper.myLooper().quit();
        });
        SMLog.i("SM_SDK", "SMUserEventService is being destroyed");
    }

    //This function is the one that determines what to do based on whether or not we passed an operation enum
    private void sendMessage(ServiceOperation message) {
        Message msg = serviceHandler.obtainMessage();
        msg.obj = message;
        serviceHandler.sendMessage(msg);
    }
}
