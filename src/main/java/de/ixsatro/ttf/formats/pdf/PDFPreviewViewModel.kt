/*
 * Opens a PDF with PdfRenderer and renders one page at a time into a pair of reused bitmaps,
 * publishing each result through pdfPage. Every renderer and bitmap access runs on one dedicated
 * thread, so init, queued loadPage calls and the cleanup in onCleared run in call order without
 * locking.
 */
package de.ixsatro.ttf.formats.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class PDFPreviewViewModel : ViewModel() {

    private var pdfRenderer: PdfRenderer? = null
    private val singleThreadDispatcher = newSingleThreadContext("pdfpreview")
    /**
     * Double buffer: pages render into index 0, then the list is reversed, so the next render
     * never draws into the bitmap currently on screen.
     */
    private val bitmapList = ArrayList<Bitmap>() // 0 back, 1 front
    val pdfPage = MutableLiveData<Bitmap>()
    var pages = 0
        private set
    var currentPage = -1
        private set
    private var currentWidth = -1
    private var currentHeight = -1
    val isMenuEnabled = MutableLiveData(false)

    fun init(file: File) {
        viewModelScope.launch(singleThreadDispatcher) {
            val parcelFileDescriptor =
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(parcelFileDescriptor).apply {
                pages = pageCount
                openPage(0).use {
                    // Bitmaps are four times the first page's size, so 612 by 792 becomes 2448 by
                    // 3168; later pages reuse this size.
                    currentWidth = it.width * 4
                    currentHeight = it.height * 4
                    bitmapList.add(Bitmap.createBitmap(currentWidth, currentHeight,
                            Bitmap.Config.ARGB_8888))
                    bitmapList.add(Bitmap.createBitmap(currentWidth, currentHeight,
                            Bitmap.Config.ARGB_8888))
                }
                isMenuEnabled.postValue(true)
            }
        }
    }

    fun loadPage(index: Int = -1) {
        isMenuEnabled.value = false
        viewModelScope.launch(singleThreadDispatcher) {
            // A negative index reloads the current page, or page 0 before any page was shown;
            // larger indices clamp, so 7 with 5 pages gives 4.
            val newPage = if (index < 0)
                currentPage.coerceAtLeast(0)
            else
                index.coerceAtMost(pages - 1)

            pdfRenderer?.openPage(newPage)?.use {
                currentPage = newPage
                val bitmap = bitmapList[0]
                // Clears the previous page's content left in the reused buffer.
                bitmap.eraseColor(Color.WHITE)
                it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmapList.reverse()
                pdfPage.postValue(bitmap)
                isMenuEnabled.postValue(true)
            }
        }
    }

    private fun recycleBitmaps() {
        bitmapList.removeAll { it.recycle(); true }
        System.gc()
    }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so a separate scope is used; on the same
        // thread it runs after any pending render, and closing the dispatcher comes last.
        CoroutineScope(singleThreadDispatcher).launch {
            recycleBitmaps()

            pdfRenderer?.close()

            singleThreadDispatcher.close()
        }

        super.onCleared()
    }
}
