/*
 * Six cache-clearing choices: Auto, None and four period lengths.
 */
package com.melvarel.sdk;

/**
 * SMClearCache
 */
public enum SMClearCache {
    Auto,
    None,
    Day,
    Week,
    Month,
    Quarter
}
