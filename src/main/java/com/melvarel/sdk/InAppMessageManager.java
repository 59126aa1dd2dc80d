/*
 * Fetches in-app messages, keeps them in the message cache and shows them. fetchNewMessages loads
 * the cache, checks the refresh interval and asks for either all messages or those after the last
 * fetch time. storeNewMessages parses the reply, sends a delivered event for each message, appends
 * them to the cache and announces the new array by broadcast and LiveData. displayMessageById
 * shows a cached message or fetches it by id first, and getUsableMessages hands back the cached
 * messages sorted by creation time.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.json.JSONArray;

class InAppMessageManager extends InAppManager {
    NotificationMessageDisplayer getNotificationMessageDisplayer(Activity activity) { return new NotificationMessageDisplayer(activity); }
    @Override
    Intent getIntent(String action) { return new Intent(action); }
    @Override
    LocalBroadcastManager getLocalBroadcastManager(Context context) { return LocalBroadcastManager.getInstance(context); }
    SMEventPushReceived getEventPushReceived(String messageId, Hashtable<String, String> data) { return new SMEventPushReceived(messageId, BaseMessage.LogicalType.inAppMessage, data); }

    public InAppMessageManager() { super("SMInAppMessage"); }

    /**
     * A null or empty id is logged and ignored.
     */
    void displayMessageById(String messageId, Activity activity) {
        if(messageId == null || messageId.equals("")) {
            SMLog.i("SM_SDK", "Message id is null, nothing will be done");
            return;
        }

        CacheManager cacheManager = getSMManager().getCacheManager();
        SMInAppMessage inAppMessage = cacheManager.getFromInAppMessageCache(messageId);
        // On a cache miss the message is fetched, cached and displayed inside the callback; if the
        // request fails nothing is shown.
        if(inAppMessage == null) {
            WebServiceManager wsm = getWebServiceManager(activity);
            wsm.getMessageById(messageId, new SMCallback() {
                @Override
                public void onSuccess(String result) {
                    SMLog.i("SM_SDK", activity.getString(R.string.sm_message_retrieved_from_server));
                    SMInAppMessage message = new SMInAppMessage(result);
                    cacheManager.addToInAppMessageCache(message);
                    displayMessage(message, activity);
                }

                @Override
                public void onError(int httpResponseCode, Exception ex) {
                    SMLog.d("SM_SDK", activity.getString(R.string.sm_error_getting_message_from_server));
                }
            });
        }
        else {
            displayMessage(inAppMessage, activity);
        }
    }

    void displayMessage(InternalInAppMessage message, Activity activity) {
        if(message != null){
            getNotificationMessageDisplayer(activity).displayMessage(message);
        }
        else {
            SMLog.i("SM_SDK", "InternalInAppMessage is null, nothing will be done");
        }
    }

    void fetchNewMessages(final Context context) {
        SMManager smManager = getSMManager();
        smManager.getCacheManager().asyncLoadInAppMessageCache(new GlobalCallback() {
            @Override
            public void onAfterProcess(Object result) {
                long lastFetch = isItTimeToGetNewData(context, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);
                // Taken before the request so the stored time marks when this request started.
                final long now = getDate().getTime();
                if(lastFetch != FETCH_NOT_NEEDED) {
                    SMCallback getCallback = new SMCallback() {
                        @Override
                        public void onSuccess(String result) {
                            SMLog.i("SM_SDK", context.getString(R.string.sm_messages_retrieved_from_server));
                            storeNewMessages(context, result, now);
                        }

                        @Override
                        public void onError(int httpResponseCode, Exception ex) {
                            SMLog.d("SM_SDK", context.getString(R.string.sm_error_getting_messages_from_server));
                        }
                    };
                    // Never fetched asks without a date; otherwise the stored last-fetch time
                    // returned above bounds the request.
                    if(lastFetch == NO_LAST_FETCH) {
                        getWebServiceManager(context).getMessagesAfterDate(getCallback);
                    }
                    else {
                        getWebServiceManager(context).getMessagesAfterDate(lastFetch, getCallback);
                    }
                }
                else {
                    SMLog.d("SM_SDK", "In-App messages: no fetch needed");
                }
            }
        });
    }

    void getUsableMessages(final GlobalCallback callback) {
        SMManager smManager = getSMManager();
        smManager.getCacheManager().asyncLoadInAppMessageCache(new GlobalCallback() {
            @Override
            public void onAfterProcess(Object result) {
                // With a null callback the cache is loaded but nothing is read or sorted.
                if(callback != null) {
                    SMManager smManager = getSMManager();
                    ArrayList<SMInAppMessage> messages = smManager.getCacheManager().getInAppMessages();
                    // Sorts in place by ascending creation; Collections.sort is stable, so equal
                    // creation times keep their order. Example: creations 30, 10, 20 come back as
                    // 10, 20, 30.
                    Collections.sort(messages, new Comparator<SMInAppMessage>() {
                        @Override
                        public int compare(SMInAppMessage m1, SMInAppMessage m2) {
                            if (m1.creation < m2.creation) { return -1; }
                            if (m1.creation == m2.creation) { return 0; }
                            return 1;
                        }
                    });
                    callback.onAfterProcess(messages);
                }
            }
        });
    }

    /**
     * Only the first call sets seen and saves the cache.
     */
    void markAsSeen(SMInAppMessage inAppMessage) {
        if(!inAppMessage.seen) {
            inAppMessage.seen = true;
            SMManager smManager = getSMManager();
            smManager.getCacheManager().saveInAppMessageCache();
        }
    }

    void storeNewMessages (Context context, String data, long now) {
        // Written before the empty check, so an empty reply still postpones the next fetch by the
        // refresh interval.
        setLastFetch(context, now);

        if (data == null || "".equals(data)) return;

        ArrayList<SMInAppMessage> newMessages = new ArrayList<>();
        WebServiceManager wsm = getWebServiceManager(context);
        JSONArray inAppMessagesJSON;
        try{
            inAppMessagesJSON = new JSONArray(data);

            // The array is filled alongside the list; the array goes to the broadcast and
            // LiveData, the list to the cache.
            SMInAppMessage[] smMessagesArray = new SMInAppMessage[inAppMessagesJSON.length()];

            for(int i = 0; i < inAppMessagesJSON.length() ; i++)
            {
                SMInAppMessage newMessage = new SMInAppMessage(inAppMessagesJSON.get(i).toString());
                newMessages.add(newMessage);
                smMessagesArray[i] = newMessage;

                // send inapp delivered
                SMEventPushReceived smEventPushSent = getEventPushReceived(newMessage.id, newMessage.data);
                // Events go out as each message parses; if a later element throws, earlier events
                // have been sent but nothing is added to the cache.
                wsm.sendEvent(smEventPushSent);
            }
            // Appended to the existing cache; unlike storeNewContent, nothing is cleared first.
            getSMManager().getCacheManager().addToInAppMessageCache(newMessages);
            sendBroadcast(context, "SMReceivedInAppMessage", "SMDataInAppMessages", smMessagesArray);
            getSMManager().getObserverManager().getInAppMessageLiveData().postValue(smMessagesArray);
        }
        catch (Exception e){
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_parsing_messages), e);
        }
    }
}
