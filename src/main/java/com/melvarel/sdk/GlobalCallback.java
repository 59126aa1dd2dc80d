package com.melvarel.sdk;

/**
 * GlobalCallback
 */
public interface GlobalCallback {
    /**
     * Called once the process is done, with its result.
     */
    void onAfterProcess(Object result);
}
