package com.melvarel.sdk;

/**
 * SMCallback
 */
public interface SMCallback {
    /**
     * Success event
     */
    void onSuccess(String response);

    /**
     * Error event
     */
    void onError(int code, Exception ex);
}
