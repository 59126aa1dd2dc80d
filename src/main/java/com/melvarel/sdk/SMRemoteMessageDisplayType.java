/*
 * Two display modes for remote messages: Automatic or None.
 */
package com.melvarel.sdk;

/**
 * SMRemoteMessageDisplayType
 */
public enum SMRemoteMessageDisplayType {
    Automatic,
    None
}
