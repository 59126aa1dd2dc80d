/*
 * Builds and sends device, event, media and message requests to the web service, choosing between
 * a blocking caller and an asynchronous caller. Each event goes through sendEvent, which fills an
 * ordered map of fields for its action, stores the event in the events cache, serialises the map
 * with Gson and hands it to genericCall; success removes it from the cache and a failure marks it
 * Failed. genericCall refuses every call while offline, and also while SMManager.firstSetInfoSent
 * is false unless the call is the forced SetInfo. retry re-sends Failed cache entries, and media
 * events upload their file through sendMedia before their event is posted.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

class WebServiceManager
{
    /**
     * Used for system services, string resources and the application context handed to each
     * caller.
     */
    private final Context context;
    private ConnectivityManager connectivityManager;
    private StorageManager storageManager;
    private DeviceManager deviceManager;

    /**
     * Created on the first call and reused afterwards; the storage and device getters below follow
     * the same pattern.
     */
    ConnectivityManager getConnectivityManager()
    {
        if(connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Each call gets a fresh caller bound to one endpoint and callback; creating callers through
     * these methods lets a subclass supply its own.
     */
    WebServiceCaller getWebServiceCaller(String endPoint , SMCallback callback)
    {
        return new WebServiceCaller(endPoint, callback);
    }

    WebServiceSyncCaller getWebServiceSyncCaller(String endPoint , SMCallback callback)
    {
        return new WebServiceSyncCaller(endPoint, callback);
    }

    StorageManager getStorageManager()
    {
        if(storageManager == null)
        {
            storageManager = new StorageManager(context);
        }
        return storageManager;
    }

    DeviceManager getDeviceManager()
    {
        if(deviceManager == null)
        {
            deviceManager = new DeviceManager(context);
        }
        return deviceManager;
    }

    /**
     * Time zone, manager instance and clock are reached through instance methods, so a subclass
     * can return fixed values.
     */
    TimeZone getTimeZone()
    {
        return TimeZone.getDefault();
    }

    SMManager getSMManager()
    {
        return SMManager.getInstance();
    }

    long getCurrentTimeInMillis()
    {
        return System.currentTimeMillis();
    }

    WebServiceManager(Context context)
    {
        this.context = context;
    }

    /**
     * The shorter overloads default variablePart to an empty string and both forceSend and isSync
     * to false.
     */
    boolean genericCall(String endPoint, String methode, Object content, String origin, SMCallback callback)
    {
        return genericCall(endPoint, methode, content, origin, callback, "");
    }
    boolean genericCall(String endPoint, String methode, Object content, String origin, SMCallback callback, boolean forceSend, boolean isSync)
    {
        return genericCall(endPoint , methode, content, origin, callback, "", forceSend, isSync);
    }
    boolean genericCall(String endPoint, String methode, Object content, String origin, SMCallback callback, String variablePart)
    {
        return genericCall(endPoint, methode, content, origin, callback, variablePart,false,false);
    }

    /**
     * Returns true once the request has been handed to a caller, not when the server has answered;
     * false means nothing was sent, either because the device is offline or because the SetInfo
     * gate is closed.
     */
    boolean genericCall(String endPoint, String methode, Object content, String origin, SMCallback callback, String variablePart, boolean forceSend, boolean isSync)
    {
        boolean bReturn = false;
        SMManager smmanager = getSMManager();

        if (!getDeviceManager().isConnected())
        {
            // Offline calls only set this shared flag and send nothing.
            smmanager.noConnectivity = true;
            return bReturn;
        }

        // While firstSetInfoSent is false only a SetInfo with forceSend passes; for example a
        // PushOpened event returns false here, and sendEvent then marks it Failed.
        if (!SMManager.firstSetInfoSent && !(origin.equals("SetInfo") && forceSend))
        {
            SMLog.d("SM_SDK", "1st SetInfo not done yet. Call not executed: " + origin);
            return bReturn;
        }

        SMLog.d("SM_SDK", "Execute call: " + origin);

        // The sync path runs the request and its result handling on the calling thread before
        // returning.
        if(isSync)
        {
            WebServiceSyncCaller caller = getWebServiceSyncCaller(endPoint, callback);

            // on appelle l'execution de la méthode
            if (endPoint.equals("/Devices/Register") || endPoint.equals("/regions") || endPoint.equals("/triggers"))
            {
                // Registration, region and trigger endpoints get no device segment; every other
                // endpoint gets "/" plus the stored SMUniqueID, which the sync caller places
                // between endPoint and variablePart in the URL.
                CallReturn callReturn = caller.executeCall(methode, content, origin, variablePart, "", context.getApplicationContext());
                caller.afterExecute(callReturn);
            }
            else
            {
                CallReturn callReturn = caller.executeCall(methode, content, origin, variablePart, "/" + getStorageManager().read("SMUniqueID"), context.getApplicationContext());
                caller.afterExecute(callReturn);
            }

            bReturn = true;
        }
        else
        {
            WebServiceCaller caller = getWebServiceCaller(endPoint , callback);

            // on appelle l'execution de la méthode
            if (endPoint.equals("/Devices/Register") || endPoint.equals("/regions") || endPoint.equals("/triggers"))
            {
                // The asynchronous caller receives the same arguments in the same order as
                // executeCall: method, content, origin, variablePart, device segment, application
                // context.
                caller.execute(methode, content, origin, variablePart, "", context.getApplicationContext());
            }
            else
            {
                caller.execute(methode, content, origin, variablePart, "/" + getStorageManager().read("SMUniqueID"), context.getApplicationContext());
            }

            bReturn = true;
        }

        return bReturn;
    }

    /**
     * Re-sends only events whose status is Failed, and only while online and after the first
     * SetInfo; each resend bumps tryCount first, so the TryCount field carries the new attempt
     * number.
     */
    void retry()
    {
        if (getDeviceManager().isConnected() && SMManager.firstSetInfoSent)
        {
            CacheManager cacheManager = getSMManager().getCacheManager();
            CopyOnWriteArrayList<SMEvent> eventsCache = cacheManager.getEventsCache();

            SMLog.d("SM_SDK", "Retry sending stored events");
            // The list is copy-on-write, so the loop walks a snapshot and removals made by success
            // callbacks don't disturb it.
            for (final SMEvent event : eventsCache)
            {
                if (event.getStatus() == SMEvent.Status.Failed)
                {
                    event.tryCount++;

                    if (event.getAction() == SMEventActionEnum.MediaEvent)
                    {
                        SMEventMedia eventMedia = (SMEventMedia)event;
                        // A media event whose upload never succeeded uploads again; once mediaSent
                        // is true, only its event is posted.
                        if (!eventMedia.mediaSent)
                        {
                            sendMedia(eventMedia, true);
                        }
                        else
                        {
                            sendEvent(event , true, false);
                        }
                    }
                    else
                    {
                        sendEvent(event , true, false);
                    }
                }
            }
            // Persists the cache after every resend has been dispatched, including the incremented
            // try counts.
            cacheManager.saveEventsCache();
        }
    }

    void sendEvent(SMEvent event)
    {
        sendEvent(event, false, false);
    }

    /**
     * retry stops the event from being added to the cache a second time; sync selects the blocking
     * caller.
     */
    void sendEvent(SMEvent event , final boolean retry, final boolean sync)
    {
        // Nothing is sent or cached if the manager did not start correctly.
        if(!getSMManager().correctlyStarted)
        {
            SMLog.d("SM_SDK",context.getString(R.string.sm_error_bad_configuration));
            return;
        }

        boolean forceSend = false;

        SMEventActionEnum eventAction = event.getAction();
        String endPoint = "/Events";

        LinkedHashMap<String, Object> userInfos = new LinkedHashMap<>();

        StorageManager storageMngr = getStorageManager();
        DeviceManager deviceMngr = getDeviceManager();

        // specific infos --> wich endpoint call and data to send
        if (event.Data != null)
            userInfos.put("Data", event.Data);

        // Each action chooses its own fields; only SetInfo changes the endpoint, from /Events to
        // /Devices/Register.
        switch (eventAction) {
            case SetInfo:

                SMEventSetInfo setInfoEvent = (SMEventSetInfo)event;

                endPoint = "/Devices/Register";
                // A forced SetInfo passes the firstSetInfoSent gate in genericCall and is never
                // put in the events cache.
                forceSend = setInfoEvent.first;

                userInfos.put("PlatformName", "Android");
                userInfos.put("DeviceToken", SMManager.googleToken == null ? "" : SMManager.googleToken);
                userInfos.put("Identity", Build.MODEL);
                userInfos.put("SystemVersion", Build.VERSION.RELEASE);
                userInfos.put("DeviceType", Build.MANUFACTURER + " " + Build.MODEL);
                userInfos.put("Country", deviceMngr.getLocal());
                userInfos.put("SDKVersion", "3.4.0");
                userInfos.put("TimeZone", getTimeZone().getDisplayName(Locale.ENGLISH));
                // Opt-out flags invert the stored setting: a stored "true" sends "0" and anything
                // else sends "1"; LocationPermission uses the direct mapping instead.
                userInfos.put("OptOut", storageMngr.read("NotificationEnabled").equals("true") ? "0" : "1");
                userInfos.put("IAMOptOut", storageMngr.read("InAppMessageEnabled").equals("true") ? "0" : "1");
                userInfos.put("IACOptOut", SMManager.inAppContentActivated ? "0" : "1");
                userInfos.put("GeofencingOptOut", getSMManager().isGeolocationEnabled() ? "0" : "1");
                userInfos.put("LocationPermission", storageMngr.read("SMLocationPermission").equals("true") ? "1" : "0");
                userInfos.put("ExternalId", storageMngr.read("SMExternalId"));
                userInfos.put("Guid", deviceMngr.getGuid());

                break;
            case InAppOptOut:
                userInfos.put("InAppOptOut", storageMngr.read("InAppMessageEnabled").equals("true") ? "0" : "1");
                break;
            case ClickButton:
            case ClickButtonCancel:
            case MediaEvent:

                // These three actions add the button fields below and then fall through into the
                // push cases, so they also send PushID and the message-type flags.
                if (eventAction == SMEventActionEnum.ClickButton)
                {
                    userInfos.put("BtnLabel", ((SMEventButtonClick) event).BtnLabel);
                }
                else if (eventAction == SMEventActionEnum.MediaEvent)
                {
                    SMEventMedia eventMedia = (SMEventMedia)event;
                    // An empty media list leaves Medias out; a value that does not parse as a JSON
                    // array is logged and also left out.
                    if (!TextUtils.isEmpty(eventMedia.medias))
                    {
                        try
                        {
                            // A tree Gson writes as the array itself; an org.json JSONArray
                            // would be written as its internal fields.
                            userInfos.put("Medias", JsonParser.parseString(eventMedia.medias).getAsJsonArray());
                        }
                        catch(Exception e)
                        {
                            SMLog.e("SM_SDK",context.getString(R.string.sm_error_reading_JSON),e);
                        }
                    }
                    userInfos.put("MediaText", eventMedia.text);
                }

                SMEventButtonClick eventClick = (SMEventButtonClick)event;


                // BtnData is sent only when set, while BtnID is always sent.
                if (eventClick.BtnData != null)
                {
                    userInfos.put("BtnData", eventClick.BtnData);
                }
                userInfos.put("BtnID", eventClick.BtnID);

            case PushReceived:
            case PushOpened:

                SMEventAction smEvent = (SMEventAction)event;

                userInfos.put("PushID", smEvent.PushID);
                // The message type adds a flag; for opened in-app content the display mode is sent
                // as its enum ordinal, so the first constant sends 0.
                switch (smEvent.MessageType)
                {
                    case inAppMessage:
                        userInfos.put("IsIAM", true);
                        break;

                    case inAppContent:
                        userInfos.put("IsIAC", true);
                        if (eventAction.equals(SMEventActionEnum.PushOpened))
                        {
                            SMInAppContent.DisplayMode displayMode = ((SMEventPushOpened) smEvent).displayMode;
                            if (displayMode != null)
                            {
                                userInfos.put("DisplayMode", displayMode.ordinal());
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case UserRegistration:
            case UserUnregistration:
            case UserLogin:
            case UserLogout:
                SMEventUser smEventUser = (SMEventUser)event;
                userInfos.put("Email", smEventUser.Email);
                break;

            case TriggerExecutionRequest:
                SMEventTriggerExecution eventTriggerExecution = (SMEventTriggerExecution)event;
                userInfos.put("InitiatorType", eventTriggerExecution.event);
                userInfos.put("SourceRegionId", eventTriggerExecution.regionId);
                userInfos.put("TriggerId", eventTriggerExecution.triggerId);
                break;

            case RegionOnEnter:
            case RegionOnLeave:
                userInfos.put("RegionId", ((SMEventRegionTransition)event).regionId);
                break;

            case RegionIntersectionExit:
                userInfos.put("TimeSpent", ((SMEventRegionIntersectionExit)event).timeSpent);
                // falls through to add the intersection id
            case RegionIntersectionEnter:
                userInfos.put("Intersection", ((SMEventRegionTransition)event).regionId);
                break;

            default:
                break;
        }

        // infos for all Event
        userInfos.put("Action", eventAction.toString());
        // These common fields are added after the action fields, and LinkedHashMap keeps insertion
        // order, so they come last in the JSON.
        userInfos.put("DeviceID", storageMngr.read("SMUniqueID"));
        userInfos.put("Time", event.Time);
        // LastTry is stamped on every send, while Time keeps the event's own timestamp.
        userInfos.put("LastTry", getCurrentTimeInMillis());
        userInfos.put("TryCount", event.tryCount);


        // New events are cached before the request so a failed send can be picked up by retry;
        // retries are already cached, and a forced SetInfo is never cached.
        if (!retry && !forceSend)
        {
            // enregistre l'appel avant d'envoyer la requete
            getSMManager().getCacheManager().addToEventsCache(event);
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.enableComplexMapKeySerialization();
        Gson gson = gsonBuilder.create();

        final String jsonString = gson.toJson(userInfos);
        SMLog.d("SM_SDK", "Sending event " + eventAction.toString() + " with data : " + jsonString);

        // onSuccess removes the event from the cache and onError marks it Failed; each then
        // forwards to the event's own callback, whose exceptions are logged, not propagated.
        final SMEvent finalEvent = event;

        if (!genericCall(endPoint, "POST", jsonString, eventAction.toString(), new SMCallback()
        {
            @Override
            public void onSuccess(String result)
            {

                // on supprime l'item du cache
                getSMManager().getCacheManager().removeFromEventsCache(finalEvent);

                if (finalEvent.Callback != null)
                {
                    try
                    {
                        finalEvent.Callback.onSuccess(result);
                    }
                    catch(Exception ex)
                    {
                        SMLog.e("SM_SDK", "Error while executing calback", ex);
                    }
                }
            }

            @Override
            public void onError(int httpResponseCode, Exception e)
            {
                finalEvent.setStatus(SMEvent.Status.Failed);
                if (finalEvent.Callback != null)
                {
                    try
                    {
                        finalEvent.Callback.onError(httpResponseCode, e);
                    }
                    catch(Exception ex)
                    {
                        SMLog.e("SM_SDK", "Error while executing calback", ex);
                    }
                }
            }
        }, forceSend, sync))
        {
            // genericCall returned false, so the request never went out; a cached event stays in
            // the cache as Failed for retry.
            event.setStatus(SMEvent.Status.Failed);
        }
    }

    /**
     * The one-argument form caches the event before uploading.
     */
    void sendMedia(final SMEventMedia event)
    {
        sendMedia(event, false);
    }
    void sendMedia(final SMEventMedia event , final boolean retry)
    {
        final CacheManager cacheManager = getSMManager().getCacheManager();
        if (!retry)
        {
            // ajout dans le cache
            cacheManager.addToEventsCache(event);
        }
        // The upload uses a non-forced asynchronous call, so it is also held back until the first
        // SetInfo.
        if (!genericCall("/Medias", "POST", event.media, "medias", new SMCallback()
        {
            @Override
            public void onSuccess(String result)
            {
                // On success the server response replaces medias and mediaSent is set, then
                // sendEvent posts the event, adds it to the cache again and parses that response
                // as the Medias array.
                cacheManager.removeFromEventsCache(event);
                event.medias = result;
                event.mediaSent = true;
                sendEvent(event);
            }

            @Override
            public void onError(int httpResponseCode, Exception e)
            {
                // mediaSent stays false, so retry uploads the media again.
                event.setStatus(SMEvent.Status.Failed);
                SMLog.e("SM_SDK",e.getMessage(),e);
            }


        }))
        {
            event.setStatus(SMEvent.Status.Failed);
        }
    }

    void getMessageById(String messageId, SMCallback callback)
    {
        // The id is appended as "/id/" + messageId after the device segment.
        genericCall("/IAM", "GET", "", "Get message by id", callback, "/id/" + messageId);
    }

    void getMessagesAfterDate(SMCallback callback)
    {
        getMessagesAfterDate(0 , callback);
    }
    /**
     * Zero adds no date segment; 1500 produces "/date/1500".
     */
    void getMessagesAfterDate(long dateInMilliseconds, SMCallback callback)
    {
        genericCall("/IAM", "GET", "", "Get messages after date", callback, (dateInMilliseconds == 0) ? "" : "/date/" + dateInMilliseconds);
    }

    void getContent(SMCallback callback)
    {
        genericCall("/IAC", "GET", "", "Get content", callback);
    }

    void getSecurityKey(SMCallback callback)
    {
        // Its origin "Get security key" makes the sync caller leave the response body out of its
        // log.
        genericCall("/Devices", "GET", "", "Get security key", callback);
    }

}
