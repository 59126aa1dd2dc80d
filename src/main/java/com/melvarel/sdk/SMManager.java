package com.melvarel.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.plotprojects.retail.android.Plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The Melvarel Marketing product, also called SelSDK, offers many options that manages push
 * notifications and in-app messages.
 *
 *<p>
 * The SMManager is used to perform the actions from the SelSDK.
 *</p>
 */
public class SMManager {

    final String COUNTRY = "SMCountry";
    final String FIRST_LAUNCH = "FirstLaunch";
    final String FIRST_SET_INFO_STATUS = "SMFirstSetInfoStatus";
    final String SDK_VERSION = "SMSDKVersion";
    final String STATUS_SENT = "sent";
    final String SYSTEM_VERSION = "SMSystemVersion";
    final String TIME_ZONE = "SMTimeZone";

    /**
     * Created eagerly. All configuration lives in statics, so any other SMManager shares it.
     */
    private static final SMManager INSTANCE = new SMManager();
    static final String TAG = "SM_SDK";
    static final String PLATFORM_API_VERSION = "1.7";

    /* PROPERTIES */
    static final String PROPERTY_IN_APP_MESSAGE_ENABLED = "InAppMessageEnabled";
    static final String PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE = "InAppMessageRefreshType";
    static final String PROPERTY_LOCATION_PERMISSION = "SMLocationPermission";

    static final String PROPERTY_LOCATION_ENABLED = "SMLocationEnabled";
    static final String PROPERTY_NOTIFICATION_ENABLED = "NotificationEnabled";
    static final String PROPERTY_REG_ID = "RegistrationID";
    static final String PROPERTY_REMOTE_MESSAGE_DISPLAY_TYPE = "SMAutomaticDisplay";
    static final String PROPERTY_UNIQUE_ID = "SMUniqueID";
    static final String PROPERTY_EXTERNAL_ID = "SMExternalId";
    static final String PROPERTY_TOKEN_SENT = "SMTokenSent";

    /* END POINT */

    static final String END_POINT_CONTENT = "/IAC";
    static final String END_POINT_DEVICE_REGISTER = "/Devices/Register";
    static final String END_POINT_DEVICES = "/Devices";
    static final String END_POINT_EVENT = "/Events";
    static final String END_POINT_MEDIA = "/Medias";
    static final String END_POINT_MESSAGE = "/IAM";
    static final String END_POINT_REGION = "/regions";
    static final String END_POINT_TRIGGERS = "/triggers";

    /** Notification reception.
     */
    @Deprecated public static final String BROADCAST_EVENT_RECEIVED_REMOTE_NOTIFICATION = "SMReceivedRemoteNotification";
    /** In App message reception.
     */
    @Deprecated public static final String BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE = "SMReceivedInAppMessage";
    /** In App content reception.
     */
    @Deprecated public static final String BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS = "SMReceivedInAppContent";
    /** In App element click.
     */
    @Deprecated public static final String BROADCAST_EVENT_BUTTON_CLICKED = "SMEventButtonClicked";
    /** Remote message notification preview display.
     */
    @Deprecated public static final String BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION = "SMEventWillDisplayNotification";
    /** Remote message dismiss.
     */
    @Deprecated public static final String BROADCAST_EVENT_WILL_DISMISS_NOTIFICATION = "SMEventWillDismissNotification";
    /** GCM Token reception.
     */
    @Deprecated public static final String BROADCAST_EVENT_RECEIVED_GCM_TOKEN = "SMReceivedGCMToken";
    /** In App messages retrieval result.
     */
    @Deprecated public static final String BROADCAST_DATA_IN_APP_MESSAGES = "SMDataInAppMessages";
    /** In App contents retrieval result.
     */
    @Deprecated public static final String BROADCAST_DATA_IN_APP_CONTENTS = "SMDataInAppContents";
    /** In App button information.
     */
    @Deprecated public static final String BROADCAST_DATA_BUTTON = "SMDataButton";
    /** GCM token.
     */
    @Deprecated public static final String BROADCAST_DATA_GCM_TOKEN = "SMDataGCMToken";
    /**
     * Static configuration: start fills only values that are still empty, and reload overwrites
     * them.
     */
    static String GOOGLE_APPLICATION_ID = "";
    static String SECURITY_PRIVATE_KEY = "";
    static String SECURITY_PUBLIC_KEY = "";
    static String SECURITY_DECRYPTION_KEY = "";
    static String WEB_SERVICE_URL = "";
    static SMClearCache CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;

    static SMInAppRefreshType IN_APP_CONTENT_REFRESH_TYPE = SMInAppRefreshType.None;
    static SMInAppRefreshType IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;

    static SMRemoteMessageDisplayType REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;
    static boolean enableNotifications = true;

    static boolean firstSetInfoSent = false;
    static boolean inAppContentActivated = false;
    static boolean inAppMessagesActivated = false;
    static boolean geolocationActivated = false;
    static boolean plotApiStarted = false;
    static boolean loadCacheAsynchronously = false;
    static boolean doNotFetchTheToken = false;
    static boolean doNotListenToThePush = false;
    /**
     * True where Google Play services are not available, so that tokens come from HMS.
     */
    static boolean useHMS = false;
    static String userAgent;

    /**
     * Connection status code from a repairable Play services failure below API 21; 0 when none
     * occurred.
     */
    static int securityProviderUpdateErrorCode = 0;

    // *********************************************************************
    // **********************BEGIN GOOGLE PLAY SERVICES********************* //

    static String googleToken = "";
    static boolean newTokenAlreadyReceived = false;

    // ********************************************************************* //
    // **********************END GOOGLE PLAY SERVICES*********************** //

    // Additional notification properties

    /**
     * The interval between two geolocation notifications. Default is 15 seconds.
     * @deprecated Geolocation is now handled by PlotProjects.
     */
    @Deprecated
    public static long MIN_TIME_BW_UPDATES = 15000;
    /**
     * The minimum distance between two geolocation notifications. Default is 5 meters.
     * @deprecated Geolocation is now handled by PlotProjects.
     */
    @Deprecated
    public static float MIN_DISTANCE_CHANGE_FOR_UPDATES = 5f;
    /**
     * Must be true to enable localisation notifications. Default is false.
     * @deprecated Geolocation is now handled by PlotProjects.
     */
    @Deprecated
    public static boolean IS_LOCATIONTRACKER_ACTIF = false;
    /**
     * Must be true to enable error messages in the SDK. Default is false.
     */
    @Deprecated
    public static boolean DISPLAY_ERROR_MESSAGE = false;
    /**
     * Must be true to enable debug logs in the SDK. Default is false.
     */
    public static boolean DEBUG = false;

    /**
     * The activity class that will be called to be launched when the user click on a notification. By default
     * the activity will be com.melvarel.sdk.SMNotificationActivity
     */
    public static Class NOTIFICATION_ACTIVITY = SMNotificationActivity.class;

    /**
     * The activity class to be launched when the user click on a push notification. Default is <code>null</code>.
     */
    public static Class MAIN_ACTIVITY = null;

    /**
     * The version of the SDK library.
     */
    public static final String VERSION_LIB = "3.4.0";

    /* FIELDS */

    /* Application context */
    Application application;
    // Access to the Cache
    private CacheManager cacheManager;
    private InAppContentManager inAppContentManager;
    private NotificationManager notificationManager;
    private StorageManager storageManager;
    private WebServiceManager webServiceManager;

    /**
     * Cleared by registerDevice, so registration runs at most once per process.
     */
    boolean justStarted = true;
    boolean correctlyStarted;
    boolean noConnectivity = false;
    boolean geofencingStarted = false;
    // Ressource for Sound
    int soundResource;
    // Ressource for Small icon
    int notificationSmallIconResource = R.drawable.ic_stat_name;
    // Ressource for Large icon
    int notificationLargeIconResource;
    // Ressource for color icon
    int notificationColorIconResource;
    SMNotificationCallback notificationCallback;

    SMObserverManager observerManager = new SMObserverManager();

    TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    String getSDKVersion() {
        return VERSION_LIB;
    }

    String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    // Handles access to the local storage
    StorageManager getStorageManager() {
        // Built from the application set at first use and then kept. A later start or
        // setApplication does not replace it, so it must not be called before an application is
        // set.
        if (storageManager == null) {
            storageManager = new StorageManager(application);
        }
        return storageManager;
    }

    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(application);
        }
        return webServiceManager;
    }

    RegistrationManager getRegistrationManager(Context context) {
        return new RegistrationManager(context);
    }

    ApplicationStateHandler getApplicationStateHandler() {
        return new ApplicationStateHandler();
    }

    NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * A new instance on every call, unlike the cached managers.
     */
    InAppMessageManager getInAppMessageManager() {
        return new InAppMessageManager();
    }

    InAppContentManager getInAppContentManager() {
        if (inAppContentManager == null) {
            inAppContentManager = new InAppContentManager();
        }
        return inAppContentManager;
    }

    PermissionManager getPermissionManager(Context context) {
        return new PermissionManager(context);
    }

    NotificationMessageDisplayer getNotificationMessageDisplayer(Activity activity) {
        return new NotificationMessageDisplayer(activity);
    }

    CacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new CacheManager(application);
        }
        return cacheManager;
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager(application);
    }

    SMEventPushOpened getEventPushOpened(String itemToken, Hashtable<String, String> dataToSend, SMInAppContent.DisplayMode type) {
        return new SMEventPushOpened(itemToken, dataToSend, type);
    }

    SMEventPushOpened getEventPushOpened(String itemToken, Hashtable<String, String> dataToSend) {
        return new SMEventPushOpened(itemToken, BaseMessage.LogicalType.inAppMessage, dataToSend);
    }

    ButtonFactory getButtonFactory(Context context) {
        return new ButtonFactory(context);
    }

    SMNotificationManager getSMNotificationManager() {
        return new SMNotificationManager(application);
    }

    PushManager getPushManager() {
        return new PushManager();
    }

    /**
     * The SMObserverManager listens to some specific events from the SDK and allows your app
     * to reach the data from the SDK.
     *
     * @return The SMObserverManager instance
     */
    public SMObserverManager getObserverManager() {
        if (observerManager == null) {
            observerManager = new SMObserverManager();
        }
        return observerManager;
    }

    SMManager() { // Singleton
    }

    /**
     * Returns an instance of SMManager that you can use to start and use the SDK.
     *
     * @return The SMManager instance.
     */
    public static SMManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calls the overloaded method {@link #start(SMSettings, Application)} with <code>null</code>
     * application.
     *
     * @param settings The settings used to start the SDK.
     */
    public void start(SMSettings settings) {
        start(settings, null);
    }


    /**
     * Starts the Melvarel Marketing product with the provided application and settings.<br>
     * <p>
     * The application context is optional but you must pass an application context at the first start.
     * </p>
     *
     * @param application The application. Maybe <code>null</code>.
     * @param settings    The settings used to start the SDK.
     */
    public void start(SMSettings settings, Application application) {
        try {
            SMLog.i(TAG, "Starting Melvarel SDK...");

            // With null, the application from an earlier start or setApplication is used, and it
            // must be set by then because the log calls below read strings from it. Each non-null
            // call registers one more ApplicationStateHandler.
            if (application != null) {
                this.application = application;
                this.application.registerActivityLifecycleCallbacks(getApplicationStateHandler());
            }

            // Values set by an earlier start are kept: only empty statics are filled from
            // settings, and changing them later needs reload. A single trailing slash is removed
            // so endpoint paths such as "/Devices" can be appended; "base/api/" becomes
            // "base/api". An empty URL makes both sides -1, so substring(0, -1) throws and the
            // outer catch marks the start as failed.
            if (WEB_SERVICE_URL.equals("")) {
                if (settings.WebServiceUrl.lastIndexOf("/") == settings.WebServiceUrl.length() - 1) {
                    WEB_SERVICE_URL = settings.WebServiceUrl.substring(0, settings.WebServiceUrl.length() - 1);
                } else {
                    WEB_SERVICE_URL = settings.WebServiceUrl;
                }
            }

            if (GOOGLE_APPLICATION_ID.equals("")) {
                GOOGLE_APPLICATION_ID = settings.GoogleApplicationId;
            }

            if (SECURITY_PUBLIC_KEY.equals("")) {
                SECURITY_PUBLIC_KEY = settings.ClientId;
            }

            if (SECURITY_PRIVATE_KEY.equals("")) {
                SECURITY_PRIVATE_KEY = settings.PrivateKey;
            }

            // Replaced only while still Auto, so once a start sets another value, later starts
            // cannot change it.
            if (CACHE_ITEM_LIFE_SPAN.equals(SMClearCache.Auto)) {
                CACHE_ITEM_LIFE_SPAN = settings.ClearCacheIntervalValue;
            }

            // A null refresh type in settings leaves the current one in place.
            if(settings.InAppMessageRefreshType != null) {
                IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
            }

            if(settings.InAppContentRefreshType != null) {
                IN_APP_CONTENT_REFRESH_TYPE = settings.InAppContentRefreshType;
            }

            // Unlike the values above, these flags are overwritten on every start.
            geolocationActivated = settings.ConfigureGeolocation;
            loadCacheAsynchronously = settings.LoadCacheAsynchronously;
            REMOTE_MESSAGE_DISPLAY_TYPE = settings.RemoteMessageDisplayType;
            doNotFetchTheToken = settings.DoNotFetchTheToken;
            doNotListenToThePush = settings.DoNotListenToThePush;
            enableNotifications = settings.EnableNotifications;

            // Once true, correctlyStarted is not reset when a later start fails this check; only
            // an exception clears it.
            if (isCorrectlyStarted()) {
                this.correctlyStarted = true;
                SMLog.i(TAG, this.application.getString(R.string.sm_sdk_ok));
            } else {
                SMLog.d(TAG, this.application.getString(R.string.sm_error_sdk_not_ok));

            }

            if (correctlyStarted) {
                setUserAgent();
                // Below API 21 the security provider is updated through Play services. The
                // Class.forName probe turns a missing play-services dependency into a
                // ClassNotFoundException, which the last catch handles.
                if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // This will throw ClassNotFoundException exception if the dependency isn't implemented
                        Class.forName("com.google.android.gms.security.ProviderInstaller");
                        ProviderInstaller.installIfNeeded(this.application);
                    } catch (GooglePlayServicesRepairableException e) {
                        // Indicates that Google Play services is out of date, disabled, etc.
                        securityProviderUpdateErrorCode = e.getConnectionStatusCode();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        SMLog.e(TAG, "SecurityException --- Google Play Services not available.", e);
                    } catch (Exception e) {
                        SMLog.e(TAG, "Erro while trying to update the security provider.", e);
                    }
                }

                WebServiceManager webServiceManager = getWebServiceManager();
                StorageManager storageManager = getStorageManager();

                googleToken = storageManager.read(PROPERTY_REG_ID);
                // The first SetInfo counts as sent only after afterFirstSetInfo has received a
                // device id and stored "sent" under FIRST_SET_INFO_STATUS.
                firstSetInfoSent = storageManager.read(FIRST_SET_INFO_STATUS).equals(STATUS_SENT);

                // Pending events are retried only after the event cache has loaded: in the async
                // path from its callback, in the sync path after loadCache returns.
                if (loadCacheAsynchronously) {
                    getCacheManager().asyncLoadEventCache(new GlobalCallback() {
                        @Override
                        public void onAfterProcess(Object result) {
                            // Tries to resend the events that were not send, when they
                            // were created.
                            SMLog.i(TAG, "...starting SDK => will check and retry sending events");
                            webServiceManager.retry();
                        }
                    });

                    // The notification cache loads with no callback, and nothing here waits for
                    // it.
                    getCacheManager().asyncLoadNotificationCache(null);
                } else {
                    getCacheManager().loadCache();
                    // Tries to resend the events that were not send, when they
                    // were created.
                    SMLog.i(TAG, "...starting SDK => will check and retry sending events");
                    webServiceManager.retry();
                }

                // If not FirstTime, we need to check if the other values has change
                // to send the SetInfos accordingly
                HashMap<String, String> infosToCheck = new HashMap<>();
                // FIRST_LAUNCH is always "false", so it differs from storage only on the first run
                // and stays stored after that. All values are strings because they are compared
                // with the stored strings.
                infosToCheck.put(FIRST_LAUNCH, "false");
                infosToCheck.put(SDK_VERSION, getSDKVersion());
                infosToCheck.put(SYSTEM_VERSION, getSystemVersion());
                infosToCheck.put(COUNTRY, getDeviceManager().getLocal());
                // The display name is taken in English, for example "Central European Time", so a
                // change of device language alone does not count as a change.
                infosToCheck.put(TIME_ZONE, getTimeZone().getDisplayName(Locale.ENGLISH));
                // Granting or revoking ACCESS_FINE_LOCATION between starts changes this value and
                // triggers a new SetInfo.
                infosToCheck.put(PROPERTY_LOCATION_PERMISSION,
                        getPermissionManager(this.application).hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}) ? "true" : "false");

                HashMap<String, String> changedInfos = checkStoredInfos(infosToCheck);

                Application currentApp = this.application;
                // A SetInfo goes out when any checked value changed, or on every start until the
                // first one has been acknowledged with a device id.
                if (changedInfos.size() > 0 || !firstSetInfoSent) {
                    SMLog.i(TAG, "Sending setInfo...");
                    if (firstSetInfoSent) {
                        // Do not use the callbacks when simply sending a new SetInfo
                        webServiceManager.sendEvent(
                                new SMEventSetInfo());
                    } else {
                        // The first SetInfo uses a callback to store the device id returned by the server
                        executeFirstSetInfo(null);
                    }
                    // New values are stored as soon as the SetInfo is handed to the web service
                    // manager, not when the server confirms it.
                    storeNewInfos(changedInfos);
                } else {
                    SMLog.i(TAG, "Infos did not change, setInfo not sent.");
                    SMLog.i(TAG, "A token is currently stored: " + !"".equals(storageManager.read(PROPERTY_REG_ID)));
                }


                useHMS = getRegistrationManager(this.application).getGoogleApiAvailability()
                        .isGooglePlayServicesAvailable(this.application) != ConnectionResult.SUCCESS;

                // Ensure token is fetch by SDK
                fetchFCMToken(this.application);

                String storedInAppMessagesEnabled = storageManager.read(PROPERTY_IN_APP_MESSAGE_ENABLED);

                // The stored opt-in state wins over settings. "true" restores the stored refresh
                // type through valueOf, which throws on text that is not a constant name and ends
                // the start in the catch below. "" means never set, so settings decide. "false"
                // keeps in-app messages off even when settings give a refresh type.
                if (storedInAppMessagesEnabled.equals("true")) {
                    inAppMessagesActivated = true;
                    IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.valueOf(storageManager.read(PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE));

                } else if(storedInAppMessagesEnabled.equals("") && settings.InAppMessageRefreshType != null) {
                    inAppMessagesActivated = true;
                    IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
                }

                // This is only ever set to true, so a start without a content refresh type leaves
                // an earlier true in place.
                if(settings.InAppContentRefreshType != null) {
                    this.inAppContentActivated = true;
                }

                /* Creates the notification channels. */
                getSMNotificationManager().createDefaultNotificationChannel();
                getSMNotificationManager().createSilentNotificationChannel();
            }

        } catch (Exception exception) {
            // Any exception during start, including one from a manager, leaves the SDK marked as
            // not started.
            this.correctlyStarted = false;
            SMLog.e(TAG, this.application.getString(R.string.sm_error_sdk_not_ok), exception);
        }
    }

    boolean isCorrectlyStarted() {
        // GOOGLE_APPLICATION_ID is not required. URL, public key and private key must all be
        // non-empty.
        return !(WEB_SERVICE_URL == null || WEB_SERVICE_URL.equals(""))
                && !(SECURITY_PUBLIC_KEY == null || SECURITY_PUBLIC_KEY.equals(""))
                && !(SECURITY_PRIVATE_KEY == null || SECURITY_PRIVATE_KEY.equals(""));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void setUserAgent() {
        // Only below API 18 is a WebView created to read its user agent; on later versions
        // userAgent stays null.
        if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            userAgent = new WebView(application).getSettings().getUserAgentString();
        }
    }

    HashMap<String, String> checkStoredInfos(
            HashMap<String, String> currentInfosToCheck) {
        // Returns only the entries whose value differs from what storage holds. Values must be
        // non-null, since a null value throws on equals.
        HashMap<String, String> modifiedInfos = new HashMap<>();
        StorageManager storageManager = getStorageManager();
        for (Map.Entry<String, String> info : currentInfosToCheck.entrySet()) {
            if (!info.getValue().equals(storageManager.read(info.getKey()))) {
                modifiedInfos.put(info.getKey(), info.getValue());
            }
        }
        return modifiedInfos;
    }

    void storeNewInfos(HashMap<String, String> modifiedInfos) {
        StorageManager storageManager = getStorageManager();
        for (Map.Entry<String, String> modifiedInfo : modifiedInfos.entrySet()) {
            storageManager.write(modifiedInfo.getKey(), modifiedInfo.getValue());
        }
    }

    /**
     * On success the caller's callback gets "", not the server response. On error nothing is
     * stored, so the next start sends a first SetInfo again.
     */
    void executeFirstSetInfo(final SMCallback callback) {
        SMLog.d(TAG, "Sending first SetInfo...");
        getWebServiceManager().sendEvent(new SMEventSetInfo(new SMCallback() {
            @Override
            public void onSuccess(String result) {
                afterFirstSetInfo(result);
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                if (callback != null) {
                    callback.onError(statusCode, exception);
                }
            }
        }, true));
    }

    void afterFirstSetInfo(String response) {
        StorageManager storageManager = getStorageManager();
        String uid = getDeviceIdFromJson(response);
        // An empty id, from a parse failure or a response without "Id", leaves the first SetInfo
        // unacknowledged, so the next start repeats it.
        if (!uid.equals("")) {
            // Sets the value that first setinfos was sent, so that
            // setinfos will be sent next time only if different from the currently stored ones
            firstSetInfoSent = true;
            storageManager.write(PROPERTY_UNIQUE_ID, uid);
            // Mark the first set info as already sent
            storageManager.write(FIRST_SET_INFO_STATUS, STATUS_SENT);
            // Pending events are retried and content is fetched only after the device id has been
            // stored.
            getWebServiceManager().retry();

            getInAppContentManager().fetchNewContent(application);
            getInAppMessageManager().fetchNewMessages(application);

            // Sets the UID as the Segmentation Property for the Plot API to be able
            // to reach the user when adding segmentation.
            if (geolocationActivated && plotApiStarted) {
                try {
                    // This will throw ClassNotFoundException exception if the dependency isn't implemented
                    Class.forName("com.plotprojects.retail.android.Plot");
                    Plot.setStringSegmentationProperty("MelvarelId", uid);
                } catch (ClassNotFoundException e) {
                    SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. " +
                            "Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
                } catch (Exception e) {
                    SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", e);
                }
            }
        }
    }

    /**
     * Returns "" on any parse error or missing key; {"Id":"abc"} gives "abc".
     */
    String getDeviceIdFromJson(String response) {
        String uid = "";
        try {
            JSONObject json = new JSONObject(response);
            uid = json.getString("Id");
        } catch (Exception e) {
            SMLog.e(TAG, "Error while parsing the json returned by the SetInfo", e);
        }
        return uid;
    }

    /**
     * The callback must be non-null, since both branches call it. The key is stored in the static
     * before the callback runs, and a response without "EncryptionKey" still reaches onSuccess,
     * with "".
     */
    void fetchDecryptionKey(final SMCallback callback) {
        getWebServiceManager().getSecurityKey(new SMCallback() {
            @Override
            public void onSuccess(String result) {
                SECURITY_DECRYPTION_KEY = getDecryptionKeyFromJson(result);
                callback.onSuccess(SECURITY_DECRYPTION_KEY);
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                SMLog.e(TAG, "Could not retrieve the security key", exception);
                callback.onError(statusCode, exception);
            }
        });
    }

    String getDecryptionKeyFromJson(String response) {
        String decryptionKey = "";
        try {
            JSONObject json = new JSONObject(response);
            decryptionKey = json.getString("EncryptionKey");
        } catch (Exception e) {
            SMLog.e(TAG, "Error while parsing the json containing the security key", e);
        }
        return decryptionKey;
    }

    /**
     * On Firebase versions without getInstanceId the getMethod probe fails with
     * NoSuchMethodException, and both probe failures are caught below. The listener runs later, so
     * exceptions thrown inside it are not caught by this catch.
     */
    void fetchFCMToken(final Context context) {
        if (!doNotFetchTheToken) {
            try {
                // This will throw ClassNotFoundException or NoSuchMethodException exception if the dependency isn't implemented
                Class.forName("com.google.firebase.iid.FirebaseInstanceId").getMethod("getInstanceId");
                SMLog.i(TAG, "Fetching Firebase token...");

                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                // A failed fetch leaves the stored token as it was.
                                if (!task.isSuccessful()) {
                                    SMLog.e(TAG, "Token not retrieved", task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                InstanceIdResult result = task.getResult();
                                if (result != null) {
                                    String token = result.getToken();
                                    getRegistrationManager(context).storeRegistrationId(token);
                                } else {
                                    SMLog.d(TAG, "Result of token fetch is null");
                                }
                            }
                        });
            } catch (Exception e) {
                SMLog.d(TAG, "Cannot retrieve token using FirebaseInstanceId.getInstanceId(), Firebase dependency probably too old or the app is minified and a ProGuard rule is missing");
            }
        }
    }

    /**
     * This method is deprecated, use the overload instead
     * @deprecated Call the overload instead
     *
     * @param settings The settings to use to start the SDK.
     * @param activity Deprecated argument to call the method.
     */
    @Deprecated
    public void reload(SMSettings settings, Activity activity) {
        SMLog.d(TAG, "This method has been deprecated, use the overload instead");
    }


    /**
     * Reloads Melvarel Marketing product.<br>
     * Use this method when you need to change the Web Service URL and/or change the values of the
     * Google Application ID, Public Key and Private Key.<br>
     * You must set the new values in the SMSettings before calling this method.
     *
     * @param settings The settings used to reload the SDK.
     * @param callback The callback to be called when the SDK is reloaded.
     */
    public void reload(SMSettings settings, SMCallback callback) {
        SMLog.i(TAG, "Reloading...");

        try {
            // Only the ClientId decides whether this is a new environment. A new URL or private
            // key with the same ClientId keeps the stored device id, the queued events and the
            // custom-event history.
            boolean isDifferentEnvironment = !SECURITY_PUBLIC_KEY.equals(settings.ClientId);

            StorageManager stManager = getStorageManager();

            if(isDifferentEnvironment){
                // This is the preference file sendSMEvent compares against. Clearing it lets the
                // first custom events to the new environment go out even if their values match
                // those sent to the old one.
                SharedPreferences sharedPreferences = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear().apply();
                // The device id is blanked so the old environment's id is not reused; a new one
                // comes back from the SetInfo sent below.
                stManager.write(PROPERTY_UNIQUE_ID, "");
                getCacheManager().clearEventsCache();
            }

            // Unlike start, reload replaces every value unconditionally, including null refresh
            // types. Geolocation and EnableNotifications are not read here.
            if (settings.WebServiceUrl.lastIndexOf("/") == settings.WebServiceUrl.length() - 1) {
                WEB_SERVICE_URL = settings.WebServiceUrl.substring(0, settings.WebServiceUrl.length() - 1);
            } else {
                WEB_SERVICE_URL = settings.WebServiceUrl;
            }

            SECURITY_PUBLIC_KEY = settings.ClientId;
            SECURITY_PRIVATE_KEY = settings.PrivateKey;
            GOOGLE_APPLICATION_ID = settings.GoogleApplicationId;
            CACHE_ITEM_LIFE_SPAN = settings.ClearCacheIntervalValue;

            REMOTE_MESSAGE_DISPLAY_TYPE = settings.RemoteMessageDisplayType;

            IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;

            IN_APP_CONTENT_REFRESH_TYPE = settings.InAppContentRefreshType;

            loadCacheAsynchronously = settings.LoadCacheAsynchronously;
            doNotFetchTheToken = settings.DoNotFetchTheToken;
            doNotListenToThePush = settings.DoNotListenToThePush;

            // A failed check only logs. correctlyStarted keeps its previous value unless an
            // exception is thrown.
            if (isCorrectlyStarted()) {
                this.correctlyStarted = true;
                SMLog.i(TAG, application.getString(R.string.sm_sdk_ok));

                // A new environment needs its own first SetInfo, so one is sent even though
                // FIRST_SET_INFO_STATUS already says "sent", and the caller's callback gets the
                // result. When the ClientId is unchanged the callback is never called.
                if(isDifferentEnvironment){
                    if(IN_APP_MESSAGES_REFRESH_TYPE != null) {
                        stManager.write(PROPERTY_IN_APP_MESSAGE_ENABLED, "true");
                        // IN_APP_MESSAGES_REFRESH_TYPE was just copied from settings, so this
                        // value is non-null here.
                        stManager.write(PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, settings.InAppMessageRefreshType.toString());
                    }else{
                        stManager.write(PROPERTY_IN_APP_MESSAGE_ENABLED , "false");
                    }

                    executeFirstSetInfo(callback);
                }


            } else {
                SMLog.d(TAG, application.getString(R.string.sm_error_sdk_not_ok));
            }
        } catch (Exception exception) {
            this.correctlyStarted = false;
            SMLog.e(TAG, application.getString(R.string.sm_error_sdk_not_ok), exception);
        }

    }

    /**
     * Sets the application to pass it to the SDK before the {@link #start(SMSettings)} method
     * or then the {@link #start(SMSettings, Application)} method is called.<br>
     * This method should be used only if your activity was launched by FCM and didn't start the SDK.
     * Thus, the SDK did not get the application context.
     */
    public void setApplication(Application application) {
        // Unlike start, no lifecycle callbacks are registered here.
        this.application = application;
    }

    boolean isItFirstTimeAfterAppStart() {
        return justStarted;
    }

    void setNotFirstTimeAfterAppStart() {
        justStarted = false;
    }

    /**
     * @deprecated No longer need to register for push notifications manually as the SDK does it for you.
     * @param context The application context.
     */
    @Deprecated
    public void registerDevice(final Context context) {
        if(!doNotFetchTheToken
                && GOOGLE_APPLICATION_ID != null
                && !GOOGLE_APPLICATION_ID.equals("")
                && !GOOGLE_APPLICATION_ID.equals("0")) {
            try {
                if (isItFirstTimeAfterAppStart()) {
                    SMLog.i(TAG, "Starting device registration to Cloud Messaging");
                    this.setNotFirstTimeAfterAppStart();

                    RegistrationManager registrationMgr = getRegistrationManager(context);
                    registrationMgr.register();
                }
            } catch (Exception e) {
                SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_registration_not_ok), e);
            }
        }
    }

    /**
     * Returns the token from FCM (cloud messaging) to use for sending push notifications.
     *
     * @return The FCM token or the empty string if it wasn't retrieved.
     */
    public String getGCMToken() {

        // Returns "" only when reading throws; otherwise whatever storage holds.
        String token = "";
        try {
            token = getStorageManager().read(PROPERTY_REG_ID);
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_getting_token), e);
        }

        return token;
    }

    /**
     * Store a new Firebase token and send a SetInfo to Melvarel server.
     *
     * @param token The firebase token to store
     */
    public void setFirebaseToken(String token) {
        try {
            getRegistrationManager(this.application).storeRegistrationId(token);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occured while seeting the token", e);
        }
    }

    /**
     * Checks intent data from notification and displays message.
     *
     * @param intent The intent received from the notification.
     * @param context The application context
     */
    public void checkAndDisplayMessage(Intent intent, Context context) {

        String nid = intent.getStringExtra("NotificationId");

        // Nothing is done without a NotificationId, or when the activity was reopened from recent
        // apps with the old intent, so a click is handled only once.
        if (nid == null || nid.equals("") || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            return;

        NotificationManager notifManager = getNotificationManager();

        // On cancel les notifications affichées, pour que la cliquer entraine la suppression
        notifManager.cancel(nid, 0);

        // Lecture des données du push.

        Bundle extras = intent.getExtras();
        try {
            if (extras != null) {

                NotificationMessage notificationMessage = new NotificationMessage(extras);
                String extraButtonId = extras.getString("buttonId", "");

                // A missing key reads as false.
                boolean displayMessage = extras.getBoolean("DisplayMessage");

                // If no button is clicked and we need to display the message in the App (PopUp, etc.)
                if (displayMessage && extraButtonId.equals("")) {
                    // context must be an Activity. Any other Context throws ClassCastException,
                    // which the catch below handles.
                    NotificationMessageDisplayer messageDisplayer = getNotificationMessageDisplayer((Activity) context);
                    messageDisplayer.displayMessage(notificationMessage);

                } else {
                    // Otherwise, sends the push opened event
                    getWebServiceManager().sendEvent(new SMEventPushOpened(
                            notificationMessage.id,
                            notificationMessage.logicalType,
                            notificationMessage.data
                    ));
                }

                // Looks for the clicked button among the buttons of the push message
                if (!extraButtonId.equals("") && notificationMessage.notificationButtons != null) {
                    for (SMNotificationButton btn : notificationMessage.notificationButtons) {
                        if (btn.id.equals(extraButtonId)) {
                            // Action 13 is only reported to the server as a click; any other
                            // action is run by ButtonFactory.
                            if (btn.action == ButtonFactory.BUTTON_ACTION_DEEP_LINK) {

                                SMEventButtonClick btnClickEvent = new SMEventButtonClick(extraButtonId, btn.label, notificationMessage.id, BaseMessage.LogicalType.push, notificationMessage.data, btn.data);
                                getWebServiceManager().sendEvent(btnClickEvent);
                            } else {
                                getButtonFactory(context).onButtonClick(btn, notificationMessage);
                            }

                            // Only the first button with a matching id is handled.
                            break;
                        }
                    }
                } else if (notificationMessage.mainAction != null && notificationMessage.mainAction.action != ButtonFactory.BUTTON_ACTION_DEEP_LINK) {
                    getButtonFactory(context).onButtonClick(notificationMessage.mainAction, notificationMessage);
                } else if (notificationMessage.mainAction != null) {

                    SMEventButtonClick btnClickEvent = new SMEventButtonClick("", "", notificationMessage.id, BaseMessage.LogicalType.push, notificationMessage.data, null);
                    getWebServiceManager().sendEvent(btnClickEvent);
                }
            }

            // Clearing the extras makes a later call with the same intent return early, because
            // NotificationId is then gone.
            intent.replaceExtras((Bundle) null);

        } catch (Exception e) {
            SMLog.e(SMManager.TAG, "An error occurred while trying to display a message", e);
        }

    }

    /**
     * Enables remote notifications, sends a setInfo to the server with the new value and stores
     * the new value in the application, for example, after an user logout.
     * <p>Will not send SetInfo if already enabled.</p>
     */
    public void enableNotifications() {

        try {
            // Enabling requires a correct start; disabling does not.
            if (correctlyStarted) {
                StorageManager storageManager = getStorageManager();
                String isEnabled = storageManager.read(PROPERTY_NOTIFICATION_ENABLED);

                // Any stored value other than "true", including one never set, counts as disabled.
                if (!isEnabled.equals("true")) {
                    SMLog.i(TAG, "Enabling notifications...");
                    storageManager.write(PROPERTY_NOTIFICATION_ENABLED, "true");
                    getWebServiceManager().sendEvent(new SMEventSetInfo());
                } else {
                    SMLog.i(TAG, "Notifications already enabled.");
                }
            } else {
                SMLog.d(TAG, application.getString(R.string.sm_error_sdk_not_ok));
            }
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_enabling_notifications), e);
        }

    }

    /**
     * Disables remote notifications, sends a setInfo to the server with the new value and stores
     * the new value in the application.
     * <p>Will not send SetInfo if already disabled.</p>
     */
    public void disableNotifications() {

        try {
            StorageManager storageManager = getStorageManager();

            String isEnabled = storageManager.read(PROPERTY_NOTIFICATION_ENABLED);

            if (isEnabled.equals("true")) {
                SMLog.i(TAG, "Disabling notifications...");
                storageManager.write(PROPERTY_NOTIFICATION_ENABLED, "false");
                getWebServiceManager().sendEvent(new SMEventSetInfo());
            } else {
                SMLog.i(TAG, "Notifications already disabled.");
            }
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_disabling_notifications), e);
        }
    }

    /**
     * Returns true if remote notifications are currently set as enabled.<br>
     * Notifications can be disabled via the method {@link #disableNotifications()}.
     *
     * @return True if the notifications are enabled, otherwise false.
     */
    public boolean areNotificationEnabled() {
        boolean isEnabled = false;
        try {
            StorageManager storageManager = getStorageManager();
            isEnabled = storageManager.read(PROPERTY_NOTIFICATION_ENABLED).equals("true");
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_getting_notification_status), e);
        }
        return isEnabled;
    }

    /**
     * Sets the resource to be used for the small icon of the notification.
     *
     * @param resource The resource to use for the icon.
     */
    public void setNotificationSmallIcon(int resource) {
        this.notificationSmallIconResource = resource;
    }

    /**
     * Gets the resource used for the small icon of the notification.
     *
     * @return The set resource for the notification icon, or the default icon resource.
     */
    public int getNotificationSmallIcon() {
        return this.notificationSmallIconResource;
    }

    /**
     * Sets the resource to be used for the large icon of the notification.
     *
     * @param resource The resource to use for the icon.
     */
    public void setNotificationLargeIcon(int resource) {
        this.notificationLargeIconResource = resource;
    }

    /**
     * Gets the resource used for the large icon of the notification.
     *
     * @return The large icon of the notification, or <code>null</code> if it could not be decoded.
     */
    public Bitmap getNotificationLargeIcon() {
        Bitmap bitmap;

        try {
            // With no large icon set, the id is 0. Any exception here yields null.
            bitmap = BitmapFactory.decodeResource(this.application.getResources(), this.notificationLargeIconResource);
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_decoding_notification_icon), e);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Sets the color value to be used for the icon of the notification.
     *
     * @param argb The color ARGB integer value to use for the icon.
     */
    public void setNotificationIconColor(int argb) {
        // Despite the field name, this holds an ARGB color, such as 0xFFFF0000 for opaque red, not
        // a resource id.
        this.notificationColorIconResource = argb;
    }

    /**
     * Gets the color value used for the icon of the notification.<br>
     * This is a color integer value computed with {@link android.graphics.Color}.
     *
     * @return The color ARGB integer value to use for the icon.
     */
    public int getNotificationIconColor() {
        return this.notificationColorIconResource;
    }

    /**
     * @deprecated SMNotificationCallback is no longer used
     * @param callback ignored
     */
    @Deprecated
    public void setNotificationCallback(SMNotificationCallback callback) {
        this.notificationCallback = callback;
    }

    SMNotificationCallback getNotificationCallback() {
        return this.notificationCallback;
    }

    /**
     * Displays the last received notification if automatic display is set to <code>false</code>
     *
     * @param activity Used to show the message.
     */
    public void displayLastReceivedRemotePushNotification(Activity activity) {
        try {
            // Dipslay the last notification received in the cache
            NotificationMessage lastNotificationMessage = getCacheManager().getLatestNotification();

            if (lastNotificationMessage != null) {
                NotificationMessageDisplayer messageDisplayer = getNotificationMessageDisplayer(activity);
                messageDisplayer.displayMessage(lastNotificationMessage);
            }
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_display_message), e);
        }

    }

    /**
     * Retrieves the last notification received if automatic display is set to <code>false</code>
     *
     * @return An HashMap containing data from the notification.
     */
    public HashMap<String, String> getLastRemotePushNotification() {
        // Returns null when no notification is cached or reading fails; otherwise the map holds
        // "id" and "title".
        HashMap<String, String> lastNotificationInfo = null;
        try {
            // Gets the last notification received in the cache
            NotificationMessage lastNotificationMessage = getCacheManager().getLatestNotification();

            if (lastNotificationMessage != null) {
                lastNotificationInfo = new HashMap<>();
                lastNotificationInfo.put("id", lastNotificationMessage.id);
                lastNotificationInfo.put("title", lastNotificationMessage.notificationTitle);
            }
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_getting_last_notification), e);
        }
        return lastNotificationInfo;
    }

    /**
     * Returns the Remote Message Display Type, which is the value set in the SDK Settings to
     * determine if the received push notifications should be displayed automatically.
     * @return The Remote Message Display Type
     */
    public SMRemoteMessageDisplayType getRemoteMessagesDisplayType() {
        return REMOTE_MESSAGE_DISPLAY_TYPE;
    }

    void setSound(int sound) {
        this.soundResource = sound;
    }

    int getSound() {
        return this.soundResource;
    }

    /**
     * Triggered on push reception. This method will handle the push data and display the message if
     * automatic display is set to <code>SMRemoteMessageDisplayType.Automatic</code>.
     *
     * @param intentExtras Containing push data.
     * @param context Current application context.
     */
    public void displayNotification(Context context, Intent intentExtras) {
        try {

            PushManager pushManager = getPushManager();
            pushManager.treatPush(intentExtras, context);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occured while treating the push.", e);
        }
    }

    // ***********************************************************************
    // *********************** BEGIN IN APP MESSAGES ************************* //

    /**
     * Enables the triggering and the reception of the In App messages.
     *
     * @param inAppRefreshType Sets the way that In App messages were expected to get refreshed, based on {@link SMInAppRefreshType}.
     */
    public void enableInAppMessages(SMInAppRefreshType inAppRefreshType) {

        try {
            if (correctlyStarted) {
                StorageManager storageManager = getStorageManager();
                String isEnabled = storageManager.read(PROPERTY_IN_APP_MESSAGE_ENABLED);

                // SMEventInAppOptOut is sent here as well as on disable, followed by a SetInfo,
                // and only when the state actually changes.
                if (!isEnabled.equals("true")) {
                    SMLog.i(TAG, "Enabling In-App messages..");
                    WebServiceManager webServiceManager = getWebServiceManager();
                    storageManager.write(PROPERTY_IN_APP_MESSAGE_ENABLED, "true");

                    webServiceManager.sendEvent(new SMEventInAppOptOut());
                    webServiceManager.sendEvent(new SMEventSetInfo());

                } else {
                    SMLog.i(TAG, "In-App messages already enabled.");
                }

                // The refresh type is stored and applied even when already enabled. start reads it
                // back with valueOf, so its text must be the constant name. A null type throws
                // here and is caught.
                storageManager.write(PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, inAppRefreshType.toString());

                inAppMessagesActivated = true;
                IN_APP_MESSAGES_REFRESH_TYPE = inAppRefreshType;
                getInAppMessageManager().fetchNewMessages(application);
            } else {
                SMLog.d(TAG, application.getString(R.string.sm_error_sdk_not_ok));
            }
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_enabling_iam), e);
        }
    }

    /**
     * Returns true if already enabled.
     * <p>
     * After enabling, it is possible to disable by using {@link SMManager#disableInAppMessages()}.
     * </p>
     * @return The state of IAM, true if they are enabled, otherwise false.
     */
    public boolean areInAppMessagesEnabled() {
        boolean isEnabled = false;
        try {
            StorageManager storageManager = getStorageManager();
            isEnabled = storageManager.read(PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true");
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_getting_iam_status), e);
        }
        return isEnabled;
    }

    /**
     * Disables the reception and the triggering of the In App messages.
     * <p>Will not send an opt out SetInfo if already disabled.</p>
     */
    public void disableInAppMessages() {

        try {
            StorageManager storageManager = getStorageManager();
            WebServiceManager webServiceManager = getWebServiceManager();
            String isEnabled = storageManager.read(PROPERTY_IN_APP_MESSAGE_ENABLED);

            if (isEnabled.equals("true")) {
                SMLog.i(TAG, "Disabling In-App messages...");
                storageManager.write(PROPERTY_IN_APP_MESSAGE_ENABLED, "false");
                // Written as text matching SMInAppRefreshType.None.
                storageManager.write(PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, "None");
                inAppMessagesActivated = false;
                IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;

                webServiceManager.sendEvent(new SMEventInAppOptOut());
                webServiceManager.sendEvent(new SMEventSetInfo());
            } else {
                SMLog.i(TAG, "In-App messages already disabled.");
            }
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_disabling_iam), e);
        }
    }

    /**
     * Displays the In App message with specific identifier.
     *
     * @param messageId The message identifier to display.
     * @param activity  The current activity to show the message.
     */
    public void displayMessage(String messageId, Activity activity) {

        try {
            getInAppMessageManager().displayMessageById(messageId, activity);
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_display_message), e);
        }
    }

    /**
     * Retrieves the current list of In App messages.<br>
     * The messages are passed to the given callback.
     *
     * @param callbackEvent The method to be called when your messages are available
     */
    public void getInAppMessages(final SMInAppMessageReturn callbackEvent) {

        try {
            getInAppMessageManager().getUsableMessages(new GlobalCallback() {
                @Override
                public void onAfterProcess(Object result) {
                    if (callbackEvent != null) {
                        callbackEvent.onRetrieve(((ArrayList<SMInAppMessage>) result));
                    }
                }
            });
        } catch (Exception e) {
            // On failure the callback receives null, not an empty list.
            if (callbackEvent != null) {
                callbackEvent.onRetrieve(null);
            }
            SMLog.e(TAG, "An error occurred while retrieving the In App Messages", e);
        }
    }

    /**
     * Marks the In App message as seen and sends a push opened event.
     *
     * @param message The message to mark as seen
     */
    public void setInAppMessageAsSeen(SMInAppMessage message) {
        try {
            // A message is marked seen only once; later calls for the same message send nothing.
            if (!message.seen) {
                getInAppMessageManager().markAsSeen(message);

                SMEventPushOpened carouselClickEvent = getEventPushOpened(message.id, message.data);
                getWebServiceManager().sendEvent(carouselClickEvent);
            }
        } catch (Exception e) {
            SMLog.e(TAG, application.getString(R.string.sm_error_iac_mark_seen), e);
        }
    }

    /**
     * Executes the action of a button of the SMInAppMessage passed to the method.
     *
     * @param button         The button which was clicked on
     * @param messageContext The IAM that holds the button
     */
    public void executeButtonAction(Context context, SMNotificationButton button, SMInAppMessage messageContext) {
        try {
            getButtonFactory(context).onButtonClick(button, messageContext);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while executing the action of the button", e);
        }
    }

    // ********************** END IN APP MESSAGES ************************** //
    // ********************************************************************* //

    // **************************************************************
    // ************** BEGIN RICH PUSH NOTIFICATIONS *****************

    /**
     * Retrieves <code>numberOfResult</code> InAppContent that match the filter.
     *
     * @param filter         You use a filter for each segmentation rules.
     * @param contentType    You can decide to retrieve only one kind of content.
     * @param numberOfResult The number of contents that you want to retrieve.
     * @return A list of application-usable InAppContent
     */
    public ArrayList<SMInAppContent> getInAppContents(String filter, SMContentType contentType, int numberOfResult) {
        ArrayList<SMInAppContent> inAppContents;
        try {
            inAppContents = getInAppContentManager().getUsableContent(filter, contentType, numberOfResult);
        } catch (Exception e) {
            // This overload returns an empty list on failure, while the callback overload passes
            // null.
            inAppContents = new ArrayList<>();
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_iac_get_contents), e);
        }
        return inAppContents;
    }

    /**
     * Retrieves the current list of In App contents matching the filer that is going to be passed as argument.
     * You can specify a maximum number of contents to retrieve. The contents are passed to the given callback.
     *
     * @param filter         You use a filter for each segmentation rules.
     * @param contentType    You can decide to retrieve only one kind of content.
     * @param numberOfResult The number of contents that you want to retrieve.
     * @param callbackEvent The method to be called when your messages are available
     */
    public void getInAppContents(String filter, SMContentType contentType, int numberOfResult, final SMInAppContentReturn callbackEvent) {
        try {
            getInAppContentManager().getUsableContent(filter, contentType, numberOfResult, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object result) {
                    if (callbackEvent != null) {
                        callbackEvent.onRetrieve((ArrayList<SMInAppContent>) result);
                    }
                }
            });
        } catch (Exception e) {
            if (callbackEvent != null) {
                callbackEvent.onRetrieve(null);
            }
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_iac_get_contents), e);
        }
    }

    /**
     * Marks the In App content as seen and sends a push opened event.
     *
     * @param content The SMInAppContent to mark the item as seen.
     */
    public void setInAppContentAsSeen(SMInAppContent content) {
        try {
            // A content item is marked seen only once; later calls send nothing.
            if (!content.seen) {
                getInAppContentManager().markAsSeen(content);

                SMEventPushOpened carouselClickEvent = getEventPushOpened(content.id, content.data, content.displayMode);
                getWebServiceManager().sendEvent(carouselClickEvent);
            }
        } catch (Exception e) {
            SMLog.e(TAG, application.getString(R.string.sm_error_iac_mark_seen), e);
        }
    }

    /**
     * Executes the action of a link of the given In App content.
     *
     * @param link           The link which was clicked on
     * @param messageContext The IAC that holds the button
     */
    public void executeLinkAction(Context context, SMLink link, SMInAppContent messageContext) {
        try {
            getButtonFactory(context).onButtonClick(link, messageContext);
        } catch (Exception e) {
            SMLog.e(TAG, application.getString(R.string.sm_error_iac_execute_link), e);
        }
    }

    // **************** END RICH PUSH NOTIFICATIONS ******************
    // ***************************************************************

    /**
     * Enables geolocation.
     * <p>Works only if geolocation has been configured via {@link SMSettings} before calling
     * {@link #start(SMSettings)}.</p>
     */
    public void enableGeolocation() {
        // Needs both ConfigureGeolocation at start and plotApiStarted; otherwise it only logs.
        if (geolocationActivated && plotApiStarted) {
            try {
                // This will throw ClassNotFoundException exception if the dependency isn't implemented
                Class.forName("com.plotprojects.retail.android.Plot");

                if(!Plot.isEnabled()) {
                    Plot.enable();
                    SMLog.i(TAG, "Geolocation enabled");

                    // Stored as "1"/"0", unlike the "true"/"false" text of the other flags. A
                    // SetInfo is sent only on an actual state change.
                    getStorageManager().write(PROPERTY_LOCATION_ENABLED, "1");

                    SMEventSetInfo eventSetInfo = new SMEventSetInfo();
                    getWebServiceManager().sendEvent(eventSetInfo);
                }

            } catch (ClassNotFoundException e) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. " +
                        "Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", e);
            }
        } else {
            SMLog.d(TAG, "WARNING: You cannot enable geolocation if it wasn't activated on SMSettings when starting the SDK");
        }
    }

    /**
     * Disables geolocation.
     * <p>Works only if geolocation has been configured via {@link SMSettings} before calling
     * {@link #start(SMSettings)}.</p>
     */
    public void disableGeolocation() {
        if (geolocationActivated && plotApiStarted) {
            try {
                // This will throw ClassNotFoundException exception if the dependency isn't implemented
                Class.forName("com.plotprojects.retail.android.Plot");

                if(Plot.isEnabled()) {
                    Plot.disable();
                    SMLog.i(TAG, "Geolocation disabled");

                    getStorageManager().write(PROPERTY_LOCATION_ENABLED, "0");

                    SMEventSetInfo eventSetInfo = new SMEventSetInfo();
                    getWebServiceManager().sendEvent(eventSetInfo);
                }

            } catch (ClassNotFoundException e) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. " +
                                "Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", e);
            }
        } else {
            SMLog.d(TAG, "WARNING: You cannot disable geolocation if it wasn't activated on SMSettings when starting the SDK");
        }
    }

    /**
     * Returns true if geolocation is enabled.
     * <p>Works only if geolocation has been configured via {@link SMSettings} before calling
     * {@link #start(SMSettings)}.</p>
     *
     * @return True if geolocation is enabled, false otherwise.
     */
    public boolean isGeolocationEnabled() {
        boolean isEnabled = false;

        if (geolocationActivated && plotApiStarted) {
            try {
                // This will throw ClassNotFoundException exception if the dependency isn't implemented
                Class.forName("com.plotprojects.retail.android.Plot");
                isEnabled = Plot.isEnabled();
            } catch (ClassNotFoundException e) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. " +
                        "Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", e);
            }
        }

        return isEnabled;
    }

    /**
     * Sends an event to the server.<br>
     * Use {@link #sendSMEvent(SMEvent)} instead.
     *
     * @param event The event to send to the server.
     */
    @Deprecated
    public void sendEvent(SMEvent event) {
        // Goes straight to the web service manager, with no custom-event filtering and no catch.
        getWebServiceManager().sendEvent(event);
    }

    /**
     * Sends an event to the server.<br>
     * A custom event is not sent if none of its values changed since the last time it was sent.
     *
     * @param event The event to send to the server.
     */
    public void sendSMEvent(SMEvent event) {
        // Custom events with Data are sent only when at least one value differs from the last
        // value stored under the same key in the "SMEventParams" preferences. Keys are shared by
        // all custom events. Sending {"plan":"gold"} stores plan=gold, and any later custom event
        // that carries only plan=gold is dropped, while plan=silver is sent. An empty Data map
        // leaves allEqual true, so that event is never sent.
        try {
            // if it is a custom event with data, we check that it contains new data
            if ( (event.Action == SMEventActionEnum.UserCustomEvent)
              && (event.Data != null) ) {    // event.Data is an hashtable that is important here

                boolean allEqual = true;

                // Retrieveing the previous data sent with the same event
                SharedPreferences sharedPreferences = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // comparing the stored data to the data of the current event
                Set<Map.Entry<String, String>> entrySet = event.Data.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    // A key never stored reads as "", so an entry whose value is "" counts as
                    // unchanged. A null value throws here and the outer catch drops the event.
                    if (!entry.getValue().equals( sharedPreferences.getString(entry.getKey(),"") )) {
                        allEqual = false;
                        // Only the changed keys are staged, and they are committed below only when
                        // the event is actually sent.
                        editor.putString(entry.getKey(), entry.getValue());
                    }
                }

                // if the new event has the same data as the older ones, nothing happens
                if (allEqual) {
                    SMLog.i(TAG, "No value changed since the last time they were sent so this " +
                            "custom event will not be sent");
                    return;
                }

                // otherwise we save the new data and send the custom event
                editor.apply();
            }

            getWebServiceManager().sendEvent(event);
        } catch (Exception e) {
            SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_sending_event), e);
        }
    }

    /**
     * Does nothing.
     * @deprecated Use {@link #sendDeviceInfos(SMDeviceInfos)} instead.
     */
    @Deprecated
    public void sendDeviceInfos() {
    }

    /**
     * Stores the external id of the device and sends a SetInfo to the server if it changed.
     *
     * @param deviceInfos The infos to send
     */
    public void sendDeviceInfos(SMDeviceInfos deviceInfos) {

        // A null deviceInfos is ignored. A null ExternalId throws in checkStoredInfos and is
        // logged.
        if (deviceInfos != null) {
            try {
                HashMap<String, String> customIds = new HashMap<>();
                // Same key as PROPERTY_EXTERNAL_ID; a SetInfo is sent only when the value changed.
                customIds.put("SMExternalId", deviceInfos.ExternalId);
                HashMap<String, String> modifiedInfos = checkStoredInfos(customIds);

                if (modifiedInfos.size() > 0) {
                    storeNewInfos(modifiedInfos);
                    SMEventSetInfo eventSetInfo = new SMEventSetInfo();
                    getWebServiceManager().sendEvent(eventSetInfo);
                }

            } catch (Exception e) {
                SMLog.e(SMManager.TAG, this.application.getString(R.string.sm_error_sending_event), e);
            }
        }

    }

}
