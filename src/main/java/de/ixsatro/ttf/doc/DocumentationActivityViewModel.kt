/*
 * Drives a documentation viewer by loading one chapter of DocuConst.docContent at a time into
 * LiveData arrays of text items and figures, and by posting which item and figure to highlight.
 * Navigation work runs on a single-parallelism dispatcher, so only one coroutine at a time changes
 * the current outline, the loaded arrays and the back stack. A jump within the loaded chapter only
 * posts highlight indices, while a jump to another chapter first replaces both arrays. Moves can
 * push the previous outline onto a back stack, which goBack pops.
 */
package de.ixsatro.ttf.doc

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DocumentationActivityViewModel : ViewModel() {
    val textItems = MutableLiveData<Array<DocItem>>()
    val figures = MutableLiveData<Array<DocImg>>()
    val highlightIndex = MutableLiveData<Int>()
    val highlightFigureIndex = MutableLiveData<Int>()
    /**
     * The first value is true when a lower chapter exists and the second when a higher one exists,
     * compared against minChapter and maxChapter.
     */
    val hasLowerHigherChapter = MutableLiveData<Pair<Boolean, Boolean>>()
    val isBackstackNotEmpty = MutableLiveData<Boolean>()

    /**
     * Holds only items of level 3 or less, and is computed once on first access.
     */
    val toc: List<DocItem> by lazy {
        DocuConst.docContent.filter { it.level <= 3 }
    }

    private var currentOutline: IntArray = intArrayOf()
    private var currentTextItems: Array<DocItem> = arrayOf()
    private var currentFigures: Array<DocImg> = arrayOf()
    private val outlineBackstack = mutableListOf<IntArray>()
    /**
     * Navigation coroutines launched here run one at a time, so the mutable state below is not
     * changed concurrently.
     */
    private val navDispatcher = Dispatchers.Default.limitedParallelism(1)
    var textRecyclerViewLastScrolledPosition: Int = 0

    /**
     * outline[0] is the chapter number, so every item needs a non-empty outline, and minOf and
     * maxOf throw if docContent is empty.
     */
    private val minChapter: Int = DocuConst.docContent.minOf { it.outline[0] }
    private val maxChapter: Int = DocuConst.docContent.maxOf { it.outline[0] }

    private fun getChapter(chapter: Int) = DocuConst.docContent.filter { it.outline[0] == chapter }

    /**
     * Returns an empty array when no item has the figure, and gotoOutline ignores an empty array.
     */
    private fun getOutlineForFigureNr(figureNr: Int): IntArray {
        for (it in DocuConst.docContent) {
            if (it.images?.any { img -> img.figureNr == figureNr } == true) {
                return it.outline
            }
        }
        return intArrayOf()
    }

    /**
     * "2.3.1" gives [2, 3, 1]. Any non-integer part, such as "2.a" or an empty string, gives an
     * empty array, so navigating to it does nothing.
     */
    fun referenceToOutline(ref: String) = try {
        ref.split('.').map { it.toInt() }.toIntArray()
    } catch (e: NumberFormatException) {
        intArrayOf()
    }

    fun nextChapter() {
        changeChapter(1)
    }

    fun prevChapter() {
        changeChapter(-1)
    }

    /**
     * Only the chapter is kept, so [4, 2] becomes [5]. If chapter 5 has no items, gotoOutline
     * changes nothing.
     */
    private fun changeChapter(change: Int) {
        if (currentOutline.isNotEmpty()) {
            gotoOutline(intArrayOf(currentOutline[0] + change))
        }
    }

    /**
     * Consecutive duplicates are skipped. A null source clears the history, so a plain navigation
     * starts a fresh stack.
     */
    private fun addToBackstack(preClickOutline: IntArray? = null) {
        if (preClickOutline != null) {
            if (!preClickOutline.contentEquals(outlineBackstack.lastOrNull()))
                outlineBackstack.add(preClickOutline)
        } else {
            outlineBackstack.clear()
        }
        isBackstackNotEmpty.postValue(outlineBackstack.isNotEmpty())
    }

    /**
     * The new top is passed as the source, and because it equals the top it is not pushed again.
     * When the stack empties, null clears it and posts false.
     */
    fun goBack() {
        viewModelScope.launch(navDispatcher) {
            outlineBackstack.removeLastOrNull()?.let {
                gotoOutline(it, outlineBackstack.lastOrNull())
            }
        }
    }

    private fun indexOfOutline(outline: IntArray) = currentTextItems.indexOfFirst { it.outline.contentEquals(outline) }.let {
        // remap -1 to null
        if (it == -1) null else it
    }

    /**
     * Only the item's first image is considered, and only if it is among the loaded figures.
     */
    private fun checkHighlightFigure(textItemIdx: Int) {
        currentTextItems[textItemIdx].images?.getOrNull(0)?.let {
            val figureIdx = currentFigures.indexOf(it)
            if (figureIdx != -1) {
                highlightFigureIndex.postValue(figureIdx)
            }
        }
    }

    fun gotoOutline(outline: IntArray, preClickOutline: IntArray? = null, highlightFigureNr: Int? = null) {
        if (outline.isEmpty()) {
            return
        }

        viewModelScope.launch(navDispatcher) {
            // If the outline is not in the loaded chapter, nothing changes, not even the back
            // stack.
            if (currentOutline.isNotEmpty() && currentOutline[0] == outline[0]) {
                // only highlight text item if chapter already selected
                indexOfOutline(outline)?.let {
                    addToBackstack(preClickOutline)
                    currentOutline = outline
                    highlightIndex.postValue(it)
                    checkHighlightFigure(it)
                }
            } else {
                val newChapter = getChapter(outline[0])
                if (newChapter.isNotEmpty()) {
                    addToBackstack(preClickOutline)
                    currentOutline = outline
                    currentTextItems = newChapter.toTypedArray()
                    // Figures are flattened in item order, so figure indices follow the text
                    // order.
                    currentFigures = currentTextItems.flatMap { it.images?.toList() ?: mutableListOf() }.toTypedArray()
                    textItems.postValue(currentTextItems)
                    figures.postValue(currentFigures)
                    hasLowerHigherChapter.postValue(Pair(minChapter < currentOutline[0], maxChapter > currentOutline[0]))
                    indexOfOutline(outline)?.let {
                        highlightIndex.postValue(it)
                        checkHighlightFigure(it)
                    }
                    // Posted after checkHighlightFigure, so an explicit figure replaces the item's
                    // default figure highlight.
                    highlightFigureNr?.let {
                        val figureIdx = currentFigures.indexOfFirst { img ->
                            img.figureNr == it
                        }
                        if (figureIdx != -1) {
                            highlightFigureIndex.postValue(figureIdx)
                        }
                    }
                }
            }
        }
    }

    /**
     * A figure already loaded only moves the highlight and leaves the back stack alone. Otherwise
     * the chapter of the first item holding the figure is loaded.
     */
    fun gotoFigure(figureNr: Int, preClickOutline: IntArray? = null) {
        viewModelScope.launch(navDispatcher) {
            val figureIdx = currentFigures.indexOfFirst { img ->
                img.figureNr == figureNr
            }
            if (figureIdx != -1) {
                highlightFigureIndex.postValue(figureIdx)
            } else {
                gotoOutline(getOutlineForFigureNr(figureNr), preClickOutline, figureNr)
            }
        }
    }
}
