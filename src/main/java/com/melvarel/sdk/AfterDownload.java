package com.melvarel.sdk;

import android.graphics.Bitmap;

/**
 * AfterDownload
 */
public interface AfterDownload {
    /**
     * Called with the downloaded image, or null when the download failed.
     */
    void onAfterDownload(Bitmap image);
}
