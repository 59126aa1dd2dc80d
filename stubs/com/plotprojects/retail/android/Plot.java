// Stand-in for the Plot Projects geofencing library (not served by any registry): only the members
// the SDK calls. It keeps the enabled state and segmentation properties; nothing is tracked.
package com.plotprojects.retail.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Plot {
    private static boolean enabled;
    private static final Map<String, String> segmentationProperties = new HashMap<>();

    private Plot() {
    }

    public static void init(Context context) {
        enabled = true;
    }

    public static void setStringSegmentationProperty(String property, String value) {
        segmentationProperties.put(property, value);
    }

    public static String getStringSegmentationProperty(String property) {
        return segmentationProperties.get(property);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }
}
