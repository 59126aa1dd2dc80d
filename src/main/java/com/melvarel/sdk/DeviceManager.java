package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * Wrapper around the Context for device-related operations; the factory methods allow mocking in unit tests.
 */
class DeviceManager
{
    /**
     * Kept as given and used for every system call; the class never swaps it.
     */
    private final Context context;

    Intent getIntent() {
        return new Intent();
    }
    private ConnectivityManager connectivityManager;
    
    /**
     * Looked up on the first call and cached, so later calls reuse the same service instance.
     */
    ConnectivityManager getConnectivityManager() {
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return this.connectivityManager;
    }
    
    /**
     * Constructor
     * 
     * @param context The context to use for various operations
     */
    public DeviceManager(Context context) {
        this.context = context;
    }
    
    /**
     * Evaluates if there is an activity that can use the Intent and is able to process the intent
     * 
     * @param intent The intent to test
     * @return true if there is at least one application that can look for such an intent.
     */
    boolean isThereAnActivityForThisIntent(Intent intent) {
        final PackageManager packageManager = this.context.getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * Opens the dialer to call a phone number
     * 
     * @param phoneNumber Number to call
     */
    void executePhoneCall(String phoneNumber) {
        Intent intent = this.getIntent();
        intent.setAction(Intent.ACTION_DIAL);
        // The number is appended to the tel: scheme as is, so any formatting it carries reaches
        // the dialer unchanged.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        if (this.isThereAnActivityForThisIntent(intent)) {
            this.context.startActivity(intent);
        }
    }
    
    /**
     * Opens SMS application with the destination filled with the provided phone number
     * 
     * @param phoneNumber Recipient of the SMS
     */
    void openSMS(String phoneNumber) {
        final Intent intent = this.getIntent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + phoneNumber));
        if (this.isThereAnActivityForThisIntent(intent)) {
            this.context.startActivity(intent);
        }
    }
    
    /**
     * Opens the email application with the recipient address filled up
     * 
     * @param emailAddress Recipient of the email
     */
    void openEmail(String emailAddress) {
        final Intent intent = this.getIntent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
            emailAddress
        });
        // Needed whenever the held context is not an Activity; only this action sets it here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (this.isThereAnActivityForThisIntent(intent)) {
            this.context.startActivity(intent);
        }
    }
    
    /**
     * Opens the provided URL into a web browser
     * 
     * @param url URL to open
     */
    void openBrowser(String url) {
        final Intent intent = this.getIntent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (this.isThereAnActivityForThisIntent(intent)) {
            this.context.startActivity(intent);
        }
    }
    
    /**
     * Opens the provided URL into a wallet compatible manager, or into a web browser if there is none
     * 
     * @param url URL to open
     */
    void openPassbook(String url) {
        final Intent intent = this.getIntent();
        intent.setAction(Intent.ACTION_VIEW);
        // Typed as a pkpass so that wallet apps can claim it; when none does, the same URL goes to
        // the browser.
        intent.setDataAndType(Uri.parse(url), "application/vnd-com.apple.pkpass");
        if (this.isThereAnActivityForThisIntent(intent)) {
            this.context.startActivity(intent);
        } else {
            this.openBrowser(url);
        }
    }
    
    /**
     * Opens the app with the given package, or its store page if it cannot be launched.
     * 
     * @param appId Id of the package to open
     */
    @SuppressWarnings("unused")
    void openApp(String appId) {
        final PackageManager packageManager = this.context.getPackageManager();
        // This is null when the package is not installed or has no launcher entry, and the store
        // page is shown instead.
        final Intent mLaunchIntent = packageManager.getLaunchIntentForPackage(appId);
        if (mLaunchIntent != null) {
            this.context.startActivity(mLaunchIntent);
        } else {
            this.openStore(appId);
        }
    }
    
    /**
     * Open the google play store with the provided application id
     * 
     * @param appId Id of the application to open
     */
    void openStore(String appId) {
        try {
            // Not checked in advance: when no app handles the market scheme, the thrown exception
            // leads to the web store page.
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (Exception e) {
            this.openBrowser("http://play.google.com/store/apps/details?id=" + appId);
        }
    }
    
    String getLocal() {
        String locale;
        // Before API 24 only the single deprecated locale exists; from API 24 on, the first entry
        // of the locale list is used.
        if (getAndroidVersion() < Build.VERSION_CODES.N) {
            locale = this.context.getResources().getConfiguration().locale.toString();
        } else {
            locale = getLocaleForNougatAndOver();
        }
        return locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private String getLocaleForNougatAndOver() {
        return this.context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }
    
    /**
     * Get connectivity status
     * @return Whether there is a connection with internet capability or not
     */
    boolean isConnected() {
        ConnectivityManager connectivityMngr = getConnectivityManager();

        // get the connectivity state not deprecated
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With no active network the capabilities are null, and the result is false rather
            // than an exception.
            Network currentNetwork = connectivityMngr.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityMngr.getNetworkCapabilities(currentNetwork);
            return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo networkInfo = connectivityMngr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * This reads ANDROID_ID, which from API 26 on differs for each app signing key and user.
     */
    public String getGuid() {
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
