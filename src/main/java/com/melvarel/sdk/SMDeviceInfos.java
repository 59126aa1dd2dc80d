package com.melvarel.sdk;

/**
 * Used to set several device Infos
 */
public class SMDeviceInfos {
    /**
     * Defaults to an empty string, not null, when no external id is set.
     */
    public String ExternalId = "";
}
