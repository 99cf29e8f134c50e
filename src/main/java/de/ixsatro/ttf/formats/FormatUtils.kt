package de.ixsatro.ttf.formats

import android.content.Context
import android.net.Uri
import android.util.Xml
import de.ixsatro.ttf.DB
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * IOExceptions are stored in exception, not thrown. A null input stream records nothing and leaves
 * the file untouched.
 */
internal suspend fun CoroutineScope.copyUriToFile(
        context: Context,
        uri: Uri,
        exception: Ref.ObjectRef<IOException?>,
        file: File) {
    try {
        val inStream = context.contentResolver.openInputStream(uri)
        if (inStream != null) {
            inStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(4 * 1024)
                    var read: Int
                    // stops early when the coroutine gets cancelled
                    do {
                        read = input.read(buffer)
                        // A read of 0 also ends the loop. On cancellation the file keeps the bytes
                        // written so far.
                        if (read > 0 && isActive) {
                            output.write(buffer, 0, read)
                        }
                    } while (read > 0 && isActive)
                }
            }
        }
    } catch (e: IOException) {
        exception.element = e
    }
}

suspend fun CoroutineScope.importNativeXmlFromStream(db: DB, inputStream: InputStream, hasStartedSchedules: Ref.BooleanRef) {
    db.beginTransaction()
    Xml.parse(inputStream, Xml.Encoding.UTF_8,
            NativeXmlImportHandler(coroutineContext, db, hasStartedSchedules))
}
