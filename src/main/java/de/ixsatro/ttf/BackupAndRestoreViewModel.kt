/*
 * Runs backup export and restore import on the IO dispatcher and reports the results through
 * LiveData fields that the UI observes. Both paths set isUpdating to true before the background
 * work starts and set it back to false when that work ends. The File overload of import passes
 * only existing, readable files on to the Uri overload.
 */
package de.ixsatro.ttf

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.formats.FormatUtils
import de.ixsatro.ttf.formats.ImportNativeCancelled
import de.ixsatro.ttf.formats.ImportNativeFailure
import de.ixsatro.ttf.formats.ImportNativeSuccess
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackupAndRestoreViewModel(
) : ViewModel() {

    val isUpdating = MutableLiveData<Boolean>()
    val sendExportFile = MutableLiveData<Pair<File, Boolean>>()
    val exportFailure = MutableLiveData<File>()
    val importSuccess = MutableLiveData<Boolean>()
    val importFailure = MutableLiveData<String>()

    fun setIsUpdating(updating: Boolean) {
        // Launched on Main because callers run on the IO dispatcher, and LiveData.value may only
        // be set on the main thread.
        viewModelScope.launch(Dispatchers.Main) {
            isUpdating.value = updating
        }
    }


    fun export(file: File, send: Boolean) {
        setIsUpdating(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Deleting and recreating the file means every export starts from a new, empty
                // file.
                if (file.exists()) file.delete()
                file.createNewFile()
                DB.get().exportAllTables(file)
                sendExportFile.postValue(Pair(file, send))
            } catch (e: Exception) {
                exportFailure.postValue(file)
            } finally {
                // Runs after both success and failure, so the busy flag cannot stay set.
                setIsUpdating(false)
            }
        }
    }

    fun `import`(file: File?, contentResolver: ContentResolver) {
        // A null, missing or unreadable file is ignored without changing isUpdating or posting any
        // result.
        if (file != null && file.exists() && file.canRead()) {
            val uri = Uri.fromFile(file)
            `import`(uri, contentResolver)
        }
    }


    fun `import`(uri: Uri, contentResolver: ContentResolver) {
        setIsUpdating(true)
        viewModelScope.launch(Dispatchers.IO) {
            // A null stream ends the import quietly: the flag is cleared, but neither
            // importSuccess nor importFailure is posted.
            val stream = contentResolver.openInputStream(uri) ?: run {
                setIsUpdating(false)
                return@launch
            }
            val result = stream.use { FormatUtils.importNativeXmlFromStream(it) }
            setIsUpdating(false)
            // A cancelled import posts nothing, so observers see only the busy flag go false.
            when (result) {
                is ImportNativeSuccess -> importSuccess.postValue(result.hasStartedSchedules)
                is ImportNativeFailure -> importFailure.postValue(uri.path)
                is ImportNativeCancelled -> {}
            }
        }

    }
}
