package com.melvarel.sdk;

/**
 *
 * Deprecated: If you want to customize colors, read the documentation.
 */
@Deprecated
public enum SMThemeCategories {
    Theme,
    /**
     * SMSettings assigns this value by default.
     */
    DeviceDefault,
    Holo,
    Material,
    AppCompat
}
