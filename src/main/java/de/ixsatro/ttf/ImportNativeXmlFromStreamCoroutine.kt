/*
 * Imports native XML from a temporary file through FormatUtils and then reports the outcome to the
 * view model. Once the import returns, the updating flag is cleared and the file is deleted.
 * Success may flag started schedules and then triggers a re-sort, failure posts the exception, and
 * cancellation changes nothing further.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.formats.FormatUtils
import de.ixsatro.ttf.formats.ImportNativeCancelled
import de.ixsatro.ttf.formats.ImportNativeFailure
import de.ixsatro.ttf.formats.ImportNativeResult
import de.ixsatro.ttf.formats.ImportNativeSuccess
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope

internal class ImportNativeXmlFromStreamCoroutine(
    private val file: File,
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result: ImportNativeResult =
            FileInputStream(file).use { FormatUtils.importNativeXmlFromStream(it) }

        viewModel.setIsUpdating(false)
        file.delete()
        when (result) {
            is ImportNativeSuccess -> {
                // Only true is ever posted here, so an earlier true is not reset by an import
                // without started schedules.
                if (result.hasStartedSchedules) {
                    viewModel.hasStartedSchedules.postValue(true)
                }
                viewModel.sortChanged()
            }
            is ImportNativeFailure -> viewModel.importException.postValue(result.exception)
            ImportNativeCancelled -> Unit
        }
    }
}
