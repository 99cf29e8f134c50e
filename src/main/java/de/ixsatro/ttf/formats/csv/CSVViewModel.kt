/*
 * Backs a CSV import screen by running slow work in viewModelScope coroutines off the main thread
 * and publishing each result through its LiveData fields. The work covers copying a content Uri
 * into a cache file, reading a Uri as plain text, parsing it into CSVRawData plus a POI Workbook,
 * reformatting a date column and turning a sheet into an Intent. Each job sets isUpdating to true
 * when it starts and to false before it publishes, so observers can show progress. cancelImport
 * stops all running jobs, and onCleared deletes the cached copy.
 */
package de.ixsatro.ttf.formats.csv

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.formats.ColumnTypes
import de.ixsatro.ttf.formats.FormatUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook

class CSVViewModel : ViewModel() {
    val isUpdating: MutableLiveData<Boolean> = MutableLiveData()
    val uriCache: MutableLiveData<UriCacheResult> = MutableLiveData()
    val data: MutableLiveData<Pair<CSVRawData, Workbook>> = MutableLiveData()
    val rawString: MutableLiveData<String> = MutableLiveData()
    val intentResult: MutableLiveData<Intent?> = MutableLiveData()

    override fun onCleared() {
        (uriCache.value as? UriCache)?.let{
            try {
                it.file.delete()
            }catch (e: RuntimeException){}
        }

        super.onCleared()
    }

    private suspend fun setIsUpdating(updating: Boolean) {
        // Callers run on IO or Default, but the LiveData value setter must run on the main thread,
        // so this hops to Main first.
        withContext(Dispatchers.Main) {
            isUpdating.value = updating
        }
    }

    fun cacheContentUri(uri: Uri, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            setIsUpdating(true)
            val uriCacheResult: UriCacheResult = try {
                FormatUtils.getCacheFile(context).run {
                    // A non-null return from copyUriToFile becomes a UriCacheIOException. A null
                    // return becomes a UriCache holding the copied file as a file Uri.
                    FormatUtils.copyUriToFile(uri, this, context)?.let {
                        UriCacheIOException(it)
                    } ?: UriCache(Uri.fromFile(this), this)
                }
            } catch (e: Exception) {
                UriCacheException(e)
            }
            setIsUpdating(false)
            // postValue is used because this line still runs on the IO dispatcher.
            uriCache.postValue(uriCacheResult)
        }
    }

    fun cancelImport() {
        // Cancelled jobs never reach their own setIsUpdating(false), so the flag is cleared here.
        // Because it uses the value setter, this must be called on the main thread.
        isUpdating.value = false
        try {
            // This cancels every child job in viewModelScope, not only an import, and the scope
            // stays open for later launches.
            viewModelScope.coroutineContext.cancelChildren()
        }catch (e: IllegalStateException) {
        }
    }

    fun loadRawData(
        uri: Uri,
        contentResolver: ContentResolver,
        settings: CSVRawDataSettings,
        dateFormatPatterns: Array<String>,
    ) {
        viewModelScope.launch(Dispatchers.Default) {
            setIsUpdating(true)
            val rawData = CSVRawDataLoader(uri, contentResolver, settings, dateFormatPatterns).load()
            val workbook = rawData.toWorkbook(dateFormatPatterns)
            withContext(Dispatchers.Main) {
                // This already runs on Main, so the withContext inside setIsUpdating does not
                // switch threads.
                setIsUpdating(false)
                data.value = rawData to workbook
            }
        }
    }

    fun loadRawString(uri: Uri, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            setIsUpdating(true)
            val rawString = StringBuilder()
            try {
                context.contentResolver.openInputStream(uri)?.use {
                    BufferedReader(InputStreamReader(it)).use { reader ->
                        var line: String?
                        do{
                            line = reader.readLine()
                            // appendLine adds a newline after every line, including the last. For
                            // example, input "a\r\nb" yields "a\nb\n".
                            line?.let { l -> rawString.appendLine(l) }
                        }while (line != null)
                    }
                }
            } catch (e: IOException) {}
            withContext(Dispatchers.Main) {
                setIsUpdating(false)
                this@CSVViewModel.rawString.value = rawString.toString()
            }
        }
    }

    fun workbookToIntent(
        projectName: String,
        sheet: Sheet,
        assignedColumns: Map<ColumnTypes, Int>,
        guessCalendar: Boolean,
        userAdjustedRelativeTimeMap: Map<Int, Int> = mapOf(),
    ) {
        viewModelScope.launch(Dispatchers.Default) {
            setIsUpdating(true)
            val intent = FormatUtils.workbookSheetToIntent(projectName, sheet,  assignedColumns, guessCalendar, userAdjustedRelativeTimeMap)
            withContext(Dispatchers.Main) {
                setIsUpdating(false)
                intentResult.value = intent
            }
        }
    }

    fun reformatDateFormatColumn(rawData: CSVRawData, workbook: Workbook, sheetIndex: Int, columnIndex: Int, dateFormatPatterns: Array<String>, formatIndex: Int) {
        viewModelScope.launch(Dispatchers.Default) {
            setIsUpdating(true)
            rawData.reformatDateColumn(workbook, sheetIndex, columnIndex, dateFormatPatterns, formatIndex)
            withContext(Dispatchers.Main) {
                setIsUpdating(false)
                // The same rawData and workbook objects are published again in a new Pair, so
                // observers of data are notified after the reformat.
                data.value = rawData to workbook
            }
        }
    }

}
