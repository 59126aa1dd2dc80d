/*
 * Downloads an image on the IO dispatcher and passes it to a delegate on the main thread, while
 * execute itself returns at once. Failures are logged rather than thrown to the caller, and if the
 * download fails the delegate is not called.
 */
package com.melvarel.sdk

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class DownloadImage {

    /**
     * Each read of this property builds a new DownloadTask.
     */
    val downloadTask: DownloadTask
        get() = DownloadTask()

    val sMManager: SMManager
        get() = SMManager.getInstance()

    val dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    fun execute(url: String, delegate: AfterDownload) {
        val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                SMLog.e("SM_SDK", "Error downloading the image", exception)
            }
        }

        val scope = MainScope()

        scope.launch(errorHandler) {
            val image = async(dispatcher) {
                downloadTask.executeDownload(url)
            }

            try {
                val bitmap = image.await()
                // Runs on the main thread, since launch inherits MainScope's dispatcher; an
                // exception from the download is rethrown by await, so this call is skipped.
                delegate.onAfterDownload(bitmap)
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the image", e)
            }
        }
    }
}
