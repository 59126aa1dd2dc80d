package com.melvarel.sdk;

/**
 * RegisterResponse
 */
interface RegisterResponse {
    /**
     * Store registration ID received by SMRegistrationIntentService
     *
     * @param token received by SMRegistrationIntentService
     */
    void storeRegistrationId(String token);
}
