/*
 * Turns Plot notification broadcasts into SDK events. onReceive reads the SentNotification extra
 * and splits its id into message and geofence ids. It tags the data with the PLOT integrator and
 * sends a received or opened push event through a new WebServiceManager.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.plotprojects.retail.android.SentNotification;

import java.util.Hashtable;

public class SMPlotNotificationEventReceiver extends BroadcastReceiver

{
    private String MESSAGE_ID_PROPERTY = "MessageId";
    private String GEOFENCE_ID_PROPERTY = "GeofenceId";
    private String INTEGRATOR_PROPERTY = "Integrator";

    private int MESSAGE_ID_INDEX = 0;
    private int GEOFENCE_ID_INDEX = 1;

    WebServiceManager webServiceManager;

    /**
     * Builds a new manager on each call; onReceive asks for one per broadcast.
     */
    WebServiceManager getWebServiceManager(Context context)
    {
        return  new WebServiceManager(context);
    }

    public void onReceive(android.content.Context context, android.content.Intent intent)
    {
        SentNotification notification = intent.getParcelableExtra("notification");

        WebServiceManager webServiceManager = getWebServiceManager(context);
        Hashtable<String, String> data = new Hashtable<>();

        String action = intent.getAction();

        // Broadcasts lacking the notification extra or an action send nothing.
        if (notification != null && action != null)
        {
            // The id must hold at least two parts joined by ';'. For example "m42;g7" gives
            // MessageId m42 and GeofenceId g7; any later parts are ignored.
            String[] ids = notification.getId().split(";");

            data.put(INTEGRATOR_PROPERTY, "PLOT");
            data.put(MESSAGE_ID_PROPERTY, ids[MESSAGE_ID_INDEX]);
            data.put(GEOFENCE_ID_PROPERTY, ids[GEOFENCE_ID_INDEX]);

            // Actions are matched by substring, so any action containing these names counts; other
            // actions send nothing.
            if (action.contains("plot.SentNotification"))
            {
                SMEventPushReceived event = new SMEventPushReceived(notification.getMatchId(), BaseMessage.LogicalType.push, data);
                webServiceManager.sendEvent(event);
            } else if (action.contains("plot.OpenedNotification"))
            {
                SMEventPushOpened event = new SMEventPushOpened(notification.getMatchId(), BaseMessage.LogicalType.push, data);
                webServiceManager.sendEvent(event);
            }
        }
    }
}
