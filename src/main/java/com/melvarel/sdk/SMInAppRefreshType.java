/*
 * Four refresh choices for In App data; the tests use Hourly and Minutely.
 */
package com.melvarel.sdk;

/**
 * SMInAppRefreshType
 */
public enum SMInAppRefreshType {
    None,
    Minutely,
    Hourly,
    Daily
}
