/*
 * Shows an in-app or push message from a given activity. It first announces the display through a
 * local broadcast and the displayed-message LiveData. It then opens SMViewActivity for Url, Html,
 * Image and Passbook messages, SMMapActivity for Map messages, or a dialog fragment for any other
 * type. Last, it sends an opened event and marks in-app messages as seen. Collaborators come from
 * small factory methods, each creating a new instance per call.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import java.util.Hashtable;

class NotificationMessageDisplayer {

	Activity activity;

	NotificationMessageDisplayer(Activity activity){

		this.activity = activity;
	}

	void displayMessage(final InternalInAppMessage notificationMessage){
		Intent intent = new Intent("SMEventWillDisplayNotification");
		SMLog.i("SM_SDK", "Sending broadcast SMEventWillDisplayNotification");

		SMLocalBroadcastManager.sendBroadcast(this.activity, intent);
        getSMManager().getObserverManager().getMessageDisplayedLiveData().postValue(null);
        switch (notificationMessage.type){
			case Url:
			case Html:
			case Image:
			case Passbook:
				intent = getIntent(SMViewActivity.class);
				intent.putExtra("Notification", notificationMessage);

				activity.startActivityForResult(intent, 1);
				break;

			case Map:
				intent = getIntent(SMMapActivity.class);
				intent.putExtra("Notification", notificationMessage);

				activity.startActivityForResult(intent, 1);
				break;

			default:
				SMDialogFragment dialog = getDialogFragment(notificationMessage);

				// The dialog needs the androidx FragmentManager; with any other activity it is
				// only logged, and the opened event below is still sent.
				if(activity instanceof FragmentActivity) {
					dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "dialog");
				}
				else{
					SMLog.d("SM_SDK", "Could not show the dialog as the activity is not compatible with androidx");
				}

				break;
		}
		// Sent whichever branch ran.
		WebServiceManager manager = getWebServiceManager();
		manager.sendEvent(getSMEventPushOpened(notificationMessage.id, notificationMessage.logicalType, notificationMessage.data));

		if(notificationMessage.logicalType == InternalInAppMessage.LogicalType.inAppMessage) {
			InAppMessageManager messageManager = getInAppMessageManager();
			// In-app messages are expected to be SMInAppMessage instances here, since this cast is
			// made for each of them.
			messageManager.markAsSeen((SMInAppMessage) notificationMessage);
		}
	}

	SMDialogFragment getDialogFragment(InternalInAppMessage notificationMessage){
			return SMDialogFragment.newInstance(notificationMessage);
	}

	Intent getIntent(Class clazz){
		return new Intent(activity, clazz);
	}

	WebServiceManager getWebServiceManager(){
		return new WebServiceManager(activity);
	}

	SMEventPushOpened getSMEventPushOpened(String object_id, InternalInAppMessage.LogicalType logicalType, Hashtable<String, String> data){
		return new SMEventPushOpened(object_id, logicalType, data);
	}

	SMManager getSMManager(){

		return SMManager.getInstance();
	}

	InAppMessageManager getInAppMessageManager(){
		return new InAppMessageManager();
	}
}
