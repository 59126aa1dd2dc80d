// Stand-in for legacy Google Cloud Messaging (no longer served by any registry): hands out a
// registration token for the sender id, the same one for this app and sender.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return InstanceID.getInstance(context).getToken(senderIds[0], "GCM", null);
    }
}
