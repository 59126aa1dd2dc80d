/*
 * Serializes one object into an app-private file on the IO dispatcher without blocking the caller.
 * execute launches in a fresh MainScope but moves the whole coroutine to IO, calls executeWrite
 * and logs any failure, and no callback reports completion.
 */
package com.melvarel.sdk

import android.content.Context
import java.io.FileOutputStream
import java.io.ObjectOutput
import java.io.ObjectOutputStream
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FileWriter {

    @Throws(Exception::class)
    fun getObjectOutput(stream: FileOutputStream?): ObjectOutput {
        // The constructor writes the serialization header immediately, before writeObject runs.
        return ObjectOutputStream(stream)
    }

    val sMManager: SMManager
        get() = SMManager.getInstance()

    val dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    fun execute(context: Context, fileName: String, content: Any) {
        val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                SMLog.e("SM_SDK", "Error writing the file '$fileName'", exception)
            }
        }

        val scope = MainScope()

        scope.launch(dispatcher + errorHandler) {
            try {
                executeWrite(context, fileName, content)
            } catch (exception: Exception) {
                // A content object that is not Serializable ends up here as a
                // NotSerializableException from writeObject.
                SMLog.e("SM_SDK", "Error writing the file '$fileName'", exception)
            }
        }
    }

    @Throws(Exception::class)
    fun executeWrite(context: Context, fileName: String, content: Any) {
        // MODE_PRIVATE truncates any existing file on open, so a failed write leaves it empty or
        // partial rather than keeping the old object.
        context.openFileOutput(fileName, Context.MODE_PRIVATE).use { stream ->
            getObjectOutput(stream).use { objectOutput ->
                objectOutput.writeObject(content)
            }
        }
    }
}
