/*
 * Runs an image download off the main thread. The string arguments go to a lazily created
 * DownloadTask, and the resulting bitmap is handed to the delegate.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class DownloadAsyncTask extends AsyncTask<String, Void, Bitmap>{

    private final int ImageURL = 0;

    DownloadTask downloadTask;

    DownloadTask getDownloadTask() {
        if (this.downloadTask== null)
            this.downloadTask = new DownloadTask();
        return this.downloadTask;
    }

    private AfterDownload delegate;

    DownloadAsyncTask(AfterDownload delegate)
    {
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        return getDownloadTask().executeDownload(params);
    }

    @Override
    protected void onPostExecute(Bitmap bmp)
    {
        // Runs on the main thread; the bitmap is null when the download failed or the response was
        // not HTTP 200.
        this.delegate.onAfterDownload(bmp);
    }
}
