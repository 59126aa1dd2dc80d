package com.melvarel.sdk;

import androidx.annotation.NonNull;

/**
 * A callback to get a {@link SMNotificationMessage}.
 */
public interface OnSMNotificationMessageRetrieved {

    /**
     * Callback called when the SMNotificationMessage is available.
     */
    void onSuccess(@NonNull SMNotificationMessage message);

    /**
     * Error callback called when the SMNotificationMessage could not be retrieved.
     */
    void onError(Exception exception);
}
