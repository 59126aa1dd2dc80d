/*
 * Reads one Java-serialized object from an app-private file on the IO dispatcher and hands it to a
 * callback on the main thread. execute launches in a fresh MainScope, awaits executeRead in an
 * async child, and then calls the callback with the object or with null.
 */
package com.melvarel.sdk

import android.content.Context
import java.io.FileInputStream
import java.io.ObjectInput
import java.io.ObjectInputStream
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class FileReader {

    @Throws(Exception::class)
    fun getObjectInput(stream: FileInputStream?): ObjectInput {
        return ObjectInputStream(stream)
    }

    val sMManager: SMManager
        get() = SMManager.getInstance()

    val dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    fun execute(context: Context, fileName: String, callBack: GlobalCallback?) {
        val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                SMLog.e("SM_SDK", "Error reading the file '$fileName'", exception)
            }
        }

        val scope = MainScope()

        scope.launch(errorHandler) {
            val content = async(dispatcher) {
                executeRead(context, fileName)
            }

            var awaitedContent: Any? = null

            try {
                awaitedContent = content.await()
            } catch (error: OutOfMemoryError) {
                SMLog.e("SM_SDK", "File too big", error)
            } catch (exception: Exception) {
                SMLog.e("SM_SDK", "Error managing the file '$fileName'", exception)
            }

            // Called with null when the file is missing or empty or reading failed; nothing
            // happens when callBack is null.
            callBack?.onAfterProcess(awaitedContent)
        }
    }

    @Throws(Exception::class, OutOfMemoryError::class)
    fun executeRead(context: Context, fileName: String?): Any? {
        val file = context.getFileStreamPath(fileName)
        var content: Any? = null

        // A missing or zero-length file yields null without opening a stream.
        if (file != null && file.exists() && file.length() > 0L) {
            context.openFileInput(fileName).use { stream ->
                getObjectInput(stream).use { objectInput -> content = objectInput.readObject() }
            }
        }

        return content
    }
}
