/*
 * Handles a tap on a notification action button. It dismisses the notification, reports a
 * push-opened event, and then reports a button-click event for the tapped button. Both managers
 * are created lazily and cached on the receiver instance.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

public class SMNotificationButtonActionReceiver extends BroadcastReceiver {

    private NotificationManagerCompat notificationManager;
    private WebServiceManager webServiceManager;

    /**
     * Created on first use and reused, so both events in one onReceive go through the same
     * WebServiceManager.
     */
    WebServiceManager getWebServiceManager(Context context) {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(context);
        }
        return webServiceManager;
    }

    NotificationManagerCompat getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        return notificationManager;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        NotificationMessage message = new NotificationMessage(extras);
        final String notificationId = intent.getStringExtra("NotificationId");
        final String buttonId = intent.getStringExtra("buttonId");

        final NotificationManagerCompat notificationManager = getNotificationManager(context);
        // Cancels by tag with id 0, so this only removes a notification that was posted under the
        // NotificationId tag with id 0.
        notificationManager.cancel(notificationId, 0);

        /// Send the push opened event before the button click event
        SMEventPushOpened pushOpenEvent = new SMEventPushOpened(message.id, message.logicalType, message.data);
        // The open event is sent even when no button matches buttonId.
        getWebServiceManager(context).sendEvent(pushOpenEvent);

        // Only the first button whose id matches produces a click event; if buttonId is null,
        // equals returns false for every button and no click event is sent.
        for (SMNotificationButton button : message.notificationButtons) {
            if (button.id.equals(buttonId)) {
                // The click is always tagged with the push logical type, and carries both the
                // message data and the button's own data.
                final SMEventButtonClick eventButtonClick = new SMEventButtonClick(buttonId, button.label, message.id, BaseMessage.LogicalType.push, message.data, button.data);
                getWebServiceManager(context).sendEvent(eventButtonClick);
                break;
            }
        }
    }
}
