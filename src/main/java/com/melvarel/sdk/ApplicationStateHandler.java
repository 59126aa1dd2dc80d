/*
 * Tracks the app's activity lifecycle to know whether the app is in the foreground and which
 * activity was last started, using the static counter refs and the static currentActivity shared
 * by every instance. Creation and resume of an activity trigger a Google Play Services
 * availability check, while each start may show a pending security provider error dialog, fetch
 * in-app content and messages when the app returns from the background, and set up the Plot
 * geolocation library once. The manager objects it needs are built lazily by getters and reused
 * afterwards.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.plotprojects.retail.android.Plot;

class ApplicationStateHandler implements Application.ActivityLifecycleCallbacks
{
    /**
     * Number of activities started minus those stopped; isForeground and isBackground read it, and
     * onActivityStarted compares it to zero before incrementing.
     */
    static int refs;
    /**
     * Cleared on stop only if the stopped activity is this one: A starts, B starts (current is B),
     * A stops, and current stays B.
     */
    static Activity currentActivity;
    /**
     * These managers start null and are created on the first getter call, after which the same
     * instance is returned.
     */
    private InAppContentManager inAppContentManager = null;
    private InAppMessageManager inAppMessageManager = null;
    private StorageManager storageManager = null;
    private WebServiceManager webServiceManager = null;

    InAppContentManager getInAppContentManager() {

        if(this.inAppContentManager == null)
            this.inAppContentManager = new InAppContentManager();

        return this.inAppContentManager;
    }

    InAppMessageManager getInAppMessageManager() {

        if(this.inAppMessageManager == null)
            this.inAppMessageManager = new InAppMessageManager();

        return this.inAppMessageManager;
    }

    /**
     * The application context is stored rather than the given activity; the context passed on
     * later calls is ignored once the manager exists.
     */
    StorageManager getStorageManager(Context context) {

        if(this.storageManager == null)
            this.storageManager = new StorageManager(context.getApplicationContext());

        return this.storageManager;
    }

    WebServiceManager getWebServiceManager(Context context) {

        if(this.webServiceManager == null)
            this.webServiceManager = new WebServiceManager(context.getApplicationContext());

        return this.webServiceManager;
    }

    SMManager getSMManager() {

        return SMManager.getInstance();
    }

    GoogleApiAvailability getGoogleApiAvailability() {

        return GoogleApiAvailability.getInstance();
    }

    static boolean isForeground() { return refs > 0; }

    static boolean isBackground() { return refs == 0; }

    static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Runs on create and on resume, so the check repeats each time a matching activity comes back;
     * the listeners only log, and success is not observed.
     */
    void checkGoogleServices(final Activity activity)
    {
        // If there is a MAIN_ACTIVITY defined, and this activity is not a instance of it, stop here.
        if (SMManager.MAIN_ACTIVITY != null && !SMManager.MAIN_ACTIVITY.isInstance(activity))
            return;

        GoogleApiAvailability availability = getGoogleApiAvailability();

        // The returned task completes once Play Services is usable; the library may show its own
        // resolution dialog to the user.
        Task<Void> task = availability.makeGooglePlayServicesAvailable(activity);
        task.addOnCanceledListener(new OnCanceledListener() {
            public void onCanceled() {

                SMLog.d("SM_SDK", "Google Play Services problem resolution dialog was cancelled");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                SMLog.d("SM_SDK", "Google Play Services problem resolution failed");
            }
        });
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {

        checkGoogleServices(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

        checkGoogleServices(activity);
    }

    public void onActivityStarted(@NonNull Activity activity)
    {
        // Set before refs is incremented, so it is already the new activity while the foreground
        // work below runs.
        currentActivity = activity;

        // Show the pending security provider update error dialog, only on the MAIN_ACTIVITY if one is defined.
        if (SMManager.securityProviderUpdateErrorCode != 0 && (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity))) {

            // The error code is passed as stored, with request code 0.
            GoogleApiAvailability availability = getGoogleApiAvailability();
            Dialog d = availability.getErrorDialog(activity, SMManager.securityProviderUpdateErrorCode, 0);
            d.show();

            // Reset right after showing, so the dialog appears on one start only and not on every
            // later start.
            SMManager.securityProviderUpdateErrorCode = 0;
        }

        // Checked before the increment at the end of the method, so zero means no other activity
        // was started: the app is coming from the background.
        if(refs == 0)
        {
            // Fetch new content when the app comes to the foreground.
            getInAppContentManager().fetchNewContent(activity);

            // Fetch new messages when the app comes to the foreground.
            getInAppMessageManager().fetchNewMessages(activity);
        }

        // Interact with Plot SDK if geolocation feature is activated
        if (SMManager.geolocationActivated && !SMManager.plotApiStarted)
        {
            try
            {
                // Throws ClassNotFoundException when the Plot library is absent, which the first
                // catch turns into a warning log instead of a crash.
                Class.forName("com.plotprojects.retail.android.Plot");
                Plot.init(activity);

                // Read "SMUniqueID" from the private storage (if it exists) and apply it as the segmentation property MelvarelId
                String uniqueId = getStorageManager(activity).read("SMUniqueID");
                if (uniqueId != null && !uniqueId.equals(""))
                    Plot.setStringSegmentationProperty("MelvarelId", uniqueId);

                // Set before the location flag work, so a failure after this point is not retried
                // on later starts; a failure in Plot.init leaves it false and the setup runs again
                // on the next start.
                SMManager.plotApiStarted =true;

                // SMLocationEnabled tells whether the location-enabled event has already been sent.
                // If not, send it once Plot reports that it is enabled.
                StorageManager storageManager = getStorageManager(activity);
                String flag_location = storageManager.read("SMLocationEnabled");
                // An empty flag means the location event has not been sent yet; writing "1" before
                // sending limits it to one send.
                if (flag_location.equals("") && Plot.isEnabled())
                {
                    storageManager.write("SMLocationEnabled", "1"); // Set the location active flag

                    // Send a MelvarelEvent to tell that the location is enabled.
                    SMEventSetInfo eventSetInfo = new SMEventSetInfo();
                    getWebServiceManager(activity).sendEvent(eventSetInfo);
                }
            }
            catch (ClassNotFoundException ex)
            {
                SMLog.d("SM_SDK", "WARNING: The SDK tried to initialise the geolocation but it cannot find the necessary API. " +
                        "Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            }
            catch (Exception ex)
            {
                SMLog.e("SM_SDK", "An error occured when trying to initialize PlotProjects.", ex);
            }
        }

        // Incremented last so the foreground checks above see the count from before this activity.
        refs++;
    }

    public void onActivityStopped(@NonNull Activity activity) {

        // Paired with the increment in onActivityStarted; reaching zero makes isBackground true.
        refs--;

        if(currentActivity == activity)
        {
            currentActivity = null;
        }
    }

    /**
     * Pause, save-state and destroy events are not used.
     */
    @Override public void onActivityPaused(@NonNull Activity activity) {}
    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
    @Override public void onActivityDestroyed(@NonNull Activity activity) {}
}
