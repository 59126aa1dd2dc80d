/*
 * Checks and requests runtime permissions for the context it is given. checkAndManagePermissions
 * returns true at once when every permission is granted. Otherwise it shows a Snackbar explanation
 * if any permission needs one, and that Snackbar's OK action requests them; if none needs one, it
 * requests them directly. Both of these paths return false, so the caller has to wait for the
 * result under its own request id. Explanations and requests only work when the context is an
 * Activity.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

class PermissionManager {

	/**
	 * These match the platform values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
	 */
	static final int PERMISSION_GRANTED = 0;
	static final int PERMISSION_DENIED = -1;

	Context context;

	PermissionManager(Context context){

		this.context = context;
	}

	boolean hasPermissions(String[] permissionsToCheck){
		boolean hasAllPermissions = true;
		// Stays 0 if the package lookup fails, which skips the runtime check below and reports
		// every permission as held.
		int target = 0;
		final PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;

		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

			if(applicationInfo != null){
				target = applicationInfo.targetSdkVersion;
			}
		}
		catch(Exception e){
			SMLog.e("SM_SDK", "The app package was not found...", e);
		}

		// Apps targeting below API 23 (M) get their permissions at install, so true is returned;
		// an empty array also yields true.
		if(target >= Build.VERSION_CODES.M){
			// The && short-circuits, so once one permission is missing the rest are not checked.
			for(String permission : permissionsToCheck)
				hasAllPermissions = hasAllPermissions && ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED;
		}

		return hasAllPermissions;
	}

	boolean isExplanationNeeded(String permissionToGrant){
		boolean result;
		if(context instanceof Activity){
			// True when the user has denied the permission before without choosing not to be asked
			// again.
			result = ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permissionToGrant);
		}
		else{
			SMLog.d("SM_SDK", "The context given is not an Activity!");
			result = false;
		}

		return result;
	}

	void displayExplanation(View view, int stringId, final String[] permissionsToGrant, final int MY_PERMISSIONS_REQUEST_ID){
		// LENGTH_INDEFINITE keeps the explanation visible until the user taps OK or dismisses it;
		// only OK triggers the request.
		Snackbar bar = Snackbar.make(view, stringId, Snackbar.LENGTH_INDEFINITE)
				.setAction("OK", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPermissions(permissionsToGrant, MY_PERMISSIONS_REQUEST_ID);
					}
				});
		bar.show();
	}

	void requestPermissions(String[] permissionsToGrant, int MY_PERMISSIONS_REQUEST_ID){
		if(context instanceof Activity)
			ActivityCompat.requestPermissions((Activity)context, permissionsToGrant, MY_PERMISSIONS_REQUEST_ID);
		else{
			SMLog.d("SM_SDK", "The context given is not an Activity! The permission cannot be requested.");
		}
	}

	boolean checkAndManagePermissions(View view, int stringId, String[] permissionsToGrant, int MY_PERMISSIONS_REQUEST_ID){

		if(hasPermissions(permissionsToGrant)){
			return true;
		}

		boolean permissionsRationale = false;

		for(String permToGrant : permissionsToGrant) {
			// A single permission that needs an explanation is enough to show it for the whole
			// set.
			permissionsRationale = permissionsRationale || isExplanationNeeded(permToGrant);
		}

		if (permissionsRationale) {
			displayExplanation(view, stringId, permissionsToGrant, MY_PERMISSIONS_REQUEST_ID);
		}
		else {
			requestPermissions(permissionsToGrant, MY_PERMISSIONS_REQUEST_ID);
		}

		return false;
	}
}
