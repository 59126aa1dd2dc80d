package com.melvarel.sdk;

/**
 * {@code SMSettings} for the configuration of the SDK.
 * It is required that you use this class to configure the SDK and to initialize it in the [Application.onCreate()] method from your custom application class.
 * Before calling the start method of the {@link SMManager} class, please make sure SMSetting has been called.
 */
public class SMSettings {
    /**
     * Your project number provided by Google.
     */
    @Deprecated
    public String GoogleApplicationId;
    /**
     * Your private key. It is used to read/write create in the web service, please input the value you want.
     */
    public String PrivateKey;
    /**
     * The Web Service URL. It should be provided by the SDK provider.
     */
    public String WebServiceUrl;
    /**
     * Your client ID. It is provided by the SDK provider.
     */
    public String ClientId;
    /**
     * Designation of the InApp Refresh Interval.
     */
    public SMInAppRefreshType InAppMessageRefreshType;
    /**
     * Designation of the InApp Content Refresh Interval.
     */
    public SMInAppRefreshType InAppContentRefreshType;
    /**
     * Designation of the Clear Cache Interval.
     */
    public SMClearCache ClearCacheIntervalValue;
    /**
     * Indicate if you activate or deactivate the geolocation.
     */
    public boolean ConfigureGeolocation;
    /**
     * Indicates if you want use the default display of remote messages or if you handle yourself the display of Rich Push.
     */
    public SMRemoteMessageDisplayType RemoteMessageDisplayType;
    /**
     * Indicates if you want load the cache of the SDK Asynchronous (possible only in automatic mode).
     */
    public boolean LoadCacheAsynchronously;
    /**
     * Indicates if you want the SDK do not fetch the token.
     */
    public boolean DoNotFetchTheToken;
    /**
     * Indicates if you want the SDK do not listen the push.
     */
    public boolean DoNotListenToThePush;
    /**
     * Indicates if you want the SDK enable notifications (local notifications).
     */
    public boolean EnableNotifications;
    /**
     * Configure the theme of the SDK.
     * Deprecated: If you want to customize colors, read the documentation.
     */
    @Deprecated
    public SMThemeCategories Theme;


    /**
     * Constructor.
     */
    public SMSettings() {
        // Defaults: automatic cache clearing and no in-app refresh types set. Geolocation is off
        // and remote messages display automatically. The cache loads synchronously, and
        // notifications are enabled with the DeviceDefault theme.
        ClearCacheIntervalValue = SMClearCache.Auto;
        InAppMessageRefreshType = null;
        InAppContentRefreshType = null;
        ConfigureGeolocation = false;
        RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;
        this.LoadCacheAsynchronously=false;
        // These flags are negative, so false means the SDK fetches the token and listens to push
        // by default.
        this.DoNotFetchTheToken=false;
        this.DoNotListenToThePush=false;
        this.EnableNotifications=true;
        this.Theme= SMThemeCategories.DeviceDefault;
    }
}
