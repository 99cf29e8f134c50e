/*
 * Loads an MPP file from a content URI with MPPLoader. A resulting intent goes to the view model's
 * intent import, and a loader exception is posted for display.
 */
package de.ixsatro.ttf

import android.content.ContentResolver
import android.net.Uri
import de.ixsatro.ttf.formats.mpp.MPPExceptionResult
import de.ixsatro.ttf.formats.mpp.MPPIntentResult
import de.ixsatro.ttf.formats.mpp.MPPLoader
import kotlinx.coroutines.CoroutineScope

internal class LoadMppCoroutine(
    private val uri: Uri,
    private val contentResolver: ContentResolver,
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            when (val result = MPPLoader.loadMPPFromUri(uri, contentResolver)) {
                is MPPIntentResult -> viewModel.importFromIntent(result.intent)
                is MPPExceptionResult -> viewModel.importException.postValue(result.exception)
            }
        } finally {
            // The finally block runs even if loading or importing throws, so the updating flag and
            // importScope are reset in every case.
            viewModel.setIsUpdating(false)
            viewModel.importScope = null
        }
    }
}
