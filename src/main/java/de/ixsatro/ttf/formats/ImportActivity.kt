/*
 * Base activity for imports that asks for storage read permission before calling startImport. An
 * empty URI is ignored. A URI accepted by FileHelper.isExternalFileUri is imported at once only
 * when READ_EXTERNAL_STORAGE is already granted; otherwise it waits in mUri while the permission
 * is requested, and onRequestPermissionsResult imports it if the first result is a grant. Other
 * URIs go straight to startImport, and other request codes pass to the superclass.
 */
package de.ixsatro.ttf.formats

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.ixsatro.ttf.ThemedActivity

abstract class ImportActivity : ThemedActivity() {
    /**
     * Holds the URI waiting for the permission answer; Uri.EMPTY means none.
     */
    private var mUri: Uri = Uri.EMPTY

    fun importOrRequestFilePermission(uri: Uri) {
        if (Uri.EMPTY == uri) {
            return
        }
        if (FileHelper.isExternalFileUri(uri)) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startImport(uri)
            } else {
                mUri = uri
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_PERMISSION_EXTERNAL_STORAGE)
            }
        } else {
            startImport(uri)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_EXTERNAL_STORAGE) {
            if (Uri.EMPTY != mUri && grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImport(mUri)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /* Starts importing from the given uri */
    abstract fun startImport(uri: Uri)

    companion object {
        const val REQUEST_PERMISSION_EXTERNAL_STORAGE = 1
    }
}
