package com.melvarel.sdk;

/**
 * Returned object of a call to the platform.
 */
class CallReturn {
    /**
     * Holds one platform call's outcome: status code, message, exception, origin.
     */
    public int responseCode;
    public String message;
    public Exception exception;
    public String origin;

    CallReturn(){}
}
