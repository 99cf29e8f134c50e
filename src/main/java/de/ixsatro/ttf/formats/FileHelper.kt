package de.ixsatro.ttf.formats

import android.net.Uri
import android.os.Environment
import de.ixsatro.ttf.MyApp
import java.io.File

object FileHelper {
    /**
     * The folder that exports and the local backup are written to: the app's folder on the
     * external storage, which needs no permission. Null while that storage is unavailable.
     */
    @JvmStatic
    fun getExportRootDir(): File? = MyApp.getInstance().getExternalFilesDir(null)

    /**
     * True for a file Uri on the shared external storage, which can only be read with
     * READ_EXTERNAL_STORAGE; content Uris come with their own read grant.
     */
    @JvmStatic
    fun isExternalFileUri(uri: Uri): Boolean {
        val path = uri.path ?: return false
        return "file" == uri.scheme &&
            File(path).absolutePath.startsWith(Environment.getExternalStorageDirectory().absolutePath)
    }
}
