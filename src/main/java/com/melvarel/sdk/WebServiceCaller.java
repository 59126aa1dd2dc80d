/*
 * Runs a web service call on a background thread and passes its result on the main thread to one
 * lazily built synchronous caller, which holds the endpoint and callback.
 */
package com.melvarel.sdk;

import android.os.AsyncTask;

/**
 * Call the webService in an asynchronous way.
 *
 */
class WebServiceCaller extends AsyncTask<Object, Void, CallReturn> {
    private String endPoint;
    private SMCallback callback;
    private WebServiceSyncCaller webServiceSyncCaller;

    WebServiceSyncCaller getWebServiceSyncCaller(){
        // Built once and reused, so doInBackground and onPostExecute work on the same instance.
        if(webServiceSyncCaller == null) {
            webServiceSyncCaller = new WebServiceSyncCaller(endPoint, callback);
        }
        return webServiceSyncCaller;
    }

    WebServiceCaller(String endPoint, SMCallback callback){
        this.endPoint = endPoint;
        this.callback = callback;
    }

    @Override
    protected CallReturn doInBackground(Object... obj) {
        return getWebServiceSyncCaller().executeCall(obj);
    }

    @Override
    protected void onPostExecute(CallReturn output) {
        getWebServiceSyncCaller().afterExecute(output);
    }
}
