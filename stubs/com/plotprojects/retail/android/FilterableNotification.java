// Stand-in for the Plot Projects geofencing library (not served by any registry): a notification
// Plot is about to show, whose small icon a filter may change.
package com.plotprojects.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterableNotification implements Parcelable {
    private int smallIcon;

    public void setNotificationSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public int getNotificationSmallIcon() {
        return smallIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(smallIcon);
    }

    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            FilterableNotification notification = new FilterableNotification();
            notification.smallIcon = in.readInt();
            return notification;
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
