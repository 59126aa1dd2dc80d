/*
 * Hooks into Plot's notification filtering step; the icon comes from the SMManager singleton each
 * time a batch is filtered.
 */
package com.melvarel.sdk;

import com.plotprojects.retail.android.FilterableNotification;
import com.plotprojects.retail.android.NotificationFilterBroadcastReceiver;

import java.util.List;

public class SMPlotNotificationFilter extends NotificationFilterBroadcastReceiver
{
    // Applies the SDK's small notification icon to every Plot notification
    @Override
    public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications){

        // The list is changed in place and returned, so no notification is removed.
        for (FilterableNotification notification : notifications) {
            notification.setNotificationSmallIcon(SMManager.getInstance().getNotificationSmallIcon());
        }

        return notifications;
    }



}
