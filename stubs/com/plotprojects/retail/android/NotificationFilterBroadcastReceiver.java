// Stand-in for the Plot Projects geofencing library (not served by any registry): a receiver that
// hands the notifications of its intent (extra "notifications") to filterNotifications.
package com.plotprojects.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationFilterBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_NOTIFICATIONS = "notifications";

    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<FilterableNotification> notifications = intent.getParcelableArrayListExtra(EXTRA_NOTIFICATIONS);
        filterNotifications(notifications == null ? new ArrayList<FilterableNotification>() : notifications);
    }
}
