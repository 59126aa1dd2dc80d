/*
 * Deprecated callback that reports a notification button click by id, type and value.
 */
package com.melvarel.sdk;

@Deprecated
public interface SMNotificationCallback {
    void onButtonClick(String id, int type, String value);
}
