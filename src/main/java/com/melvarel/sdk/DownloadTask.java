/*
 * Fetches an image from the URL passed as the first argument and decodes it into a bitmap,
 * returning null on any failure.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images over HTTP.
 */
public class DownloadTask {

    private final int ImageURL = 0;

    HttpURLConnection getHttpURLConnection(String s) throws IOException {
        URL url = new URL(s);
        return (HttpURLConnection) url.openConnection();
    }

    Bitmap executeDownload(String... params){

        // Only the first argument is read; an empty argument list throws here, before the try
        // block.
        String imagesURL = params[ImageURL];

        Bitmap bmp = null;

        HttpURLConnection connection = null;

        try {

            connection = this.getHttpURLConnection(imagesURL);

            int responseCode = connection.getResponseCode();
            // Any status other than 200 leaves the bitmap null without logging anything.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
            }
        }
        catch (Exception e) {
            SMLog.e("SM_SDK", "Error downloading the image", e);
        }
        finally {
            // Disconnecting in finally releases the connection whether the read succeeded, failed
            // or was skipped.
            if(connection != null)
                connection.disconnect();
        }

        return bmp;
    }
}
