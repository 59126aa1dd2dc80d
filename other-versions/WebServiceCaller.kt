/*
 * Sends one web-service request off the main thread and hands the result to a callback on the main
 * thread. execute starts a coroutine in a new MainScope, runs WebServiceSyncCaller.executeCall on
 * the IO dispatcher, then gives the awaited result and the callback to afterExecute on that same
 * caller instance. Failures are logged, not thrown.
 */
package com.melvarel.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WebServiceCaller {
    /**
     * Returns a new instance on every call, so each request gets its own caller.
     */
    fun getWebServiceSyncCaller(): WebServiceSyncCaller {
        return WebServiceSyncCaller()
    }

    fun getSMManager(): SMManager {
        return SMManager.getInstance()
    }

    val dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    fun execute(
        endPoint: String,
        method: String,
        content: String,
        origin: String,
        params: String,
        deviceId: String,
        context: Context,
        callback: SMCallback
    ) {
        // Logs exceptions that escape the launched coroutine, such as a failure in
        // getWebServiceSyncCaller.
        val handler = CoroutineExceptionHandler { _, exception ->
            SMLog.e("SM_SDK", "Error executing the request", exception)
        }
        MainScope().launch(handler) {
            val webServiceSyncCaller = getWebServiceSyncCaller()
            val callReturn =
                async(dispatcher) {
                    webServiceSyncCaller.executeCall(
                        endPoint,
                        method,
                        content,
                        origin,
                        params,
                        deviceId,
                        context.applicationContext
                    )
                }
            try {
                // await rethrows any exception from executeCall, so a failed request and a failing
                // afterExecute are both caught here.
                webServiceSyncCaller.afterExecute(callReturn.await(), callback)
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the result of the request", e)
            }
        }
    }
}
