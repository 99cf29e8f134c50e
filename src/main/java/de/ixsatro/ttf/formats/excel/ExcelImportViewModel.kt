/*
 * Imports a spreadsheet from a content Uri by copying it to a cache file, opening that copy with
 * Apache POI and posting the outcome to LiveData. The Uri overload of loadWorkbook must run first,
 * because the password overload reopens only the copy stored in uriCache. isUpdating is true while
 * a load runs. cancelImport clears it and stops running jobs, and onCleared deletes the cached
 * file.
 */
package de.ixsatro.ttf.formats.excel

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.ixsatro.ttf.formats.FormatUtils
import de.ixsatro.ttf.formats.csv.UriCache
import de.ixsatro.ttf.formats.csv.UriCacheException
import de.ixsatro.ttf.formats.csv.UriCacheIOException
import de.ixsatro.ttf.formats.csv.UriCacheResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import org.apache.poi.EncryptedDocumentException
import org.apache.poi.ss.usermodel.WorkbookFactory

class ExcelImportViewModel : ViewModel() {
    /**
     * Holds either the cached copy or why copying failed; the password overload and onCleared read
     * it.
     */
    val uriCache = MutableLiveData<UriCacheResult>()
    val isUpdating = MutableLiveData<Boolean>()
    /**
     * Holds the last load outcome: an opened workbook, an encryption notice or a failure.
     */
    val workbook = MutableLiveData<ExcelImportResult>()

    override fun onCleared() {
        // Any RuntimeException while deleting the cache file is ignored so the ViewModel still
        // clears.
        try {
            (uriCache.value as? UriCache)?.let { it.file.delete() }
        } catch(e: RuntimeException) {
            //nothing to do here.
        }
        super.onCleared()
    }

    fun loadWorkbook(uri: Uri, context: Context, contentResolver: ContentResolver) {
        viewModelScope.launch(Dispatchers.IO) {
            isUpdating.postValue(true)
            // If the copy fails, no workbook is posted and only uriCache carries the error.
            val uriCacheResult = cacheUriContent(uri, context)
            (uriCacheResult as? UriCache)?.let {
                loadWorkbookFromUri(it.uri, contentResolver = contentResolver).let {
                    workbook.postValue(it)
                }
            }
            isUpdating.postValue(false)
        }
    }

    fun loadWorkbook(pwd: String, contentResolver: ContentResolver) {
        viewModelScope.launch(Dispatchers.IO) {
            isUpdating.postValue(true)
            (uriCache.value as? UriCache)?.let {
                // If no UriCache is stored, nothing is opened and isUpdating is simply set and
                // then cleared.
                loadWorkbookFromUri(it.uri, pwd, contentResolver).let {
                    workbook.postValue(it)
                }
            }
            isUpdating.postValue(false)
        }
    }

    private suspend fun cacheUriContent(uri: Uri, context: Context): UriCacheResult =
        try {
            FormatUtils.getCacheFile(context).let {
                // A non-null return is wrapped as an IO failure; null means success and yields the
                // file with its file Uri.
                FormatUtils.copyUriToFile(uri, it, context)
                    ?.let { ioe -> UriCacheIOException(ioe) }
                    ?: UriCache(Uri.fromFile(it), it)
            }
        } catch (e: Exception) {
            UriCacheException(e)
        }.also {
            // Posted on both success and failure, so observers always learn the copy outcome.
            uriCache.postValue(it)
        }


    private fun loadWorkbookFromUri(
        uri: Uri,
        pwd: String? = null,
        contentResolver: ContentResolver
    ): ExcelImportResult =
        try {
            // A null stream from the resolver becomes ExcelUnknownFailureResult.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                Thread.currentThread().contextClassLoader = javaClass.classLoader
                // With pwd null, POI opens only unencrypted files.
                ExcelWorkbookResult(WorkbookFactory.create(inputStream, pwd))
            } ?: ExcelUnknownFailureResult
        } catch (e: EncryptedDocumentException) {
            // An encrypted file without a correct password lands here, so the caller can retry
            // through the password overload.
            ExcelHasEncryption
        } catch (e: Exception) {
            ExcelExceptionResult(e)
        }

    /**
     * Must run on the main thread because of setValue. Only the running jobs are cancelled, so
     * later launches in this ViewModel still run.
     */
    fun cancelImport() {
        isUpdating.value = false
        try {
            viewModelScope.coroutineContext.cancelChildren()
        } catch (e: IllegalStateException) {
            //nothing to do here.
        }
    }
}
