/*
 * Exports a schedule as a multi-page PDF file, using the com.lowagie PDF library on Android.
 * doInBackground reads the export preferences and recalculates the schedule. It then writes up to
 * four sections in a fixed order: Gantt chart pages, one WBS chart page, a task table, and cost
 * and resource tables. Each section starts a new page when an earlier one was written.
 * writeGanttHeader redraws the time scale and background on every Gantt page.
 * chooseFontAndReturnWidth and fitWBSText pick and size the text, and one StringBuilder is reused
 * for labels and cleared after each use. The outcome is returned as PdfEmpty, PdfFileResult or
 * PdfError instead of being thrown.
 */
package de.ixsatro.ttf.formats.pdf

import android.content.SharedPreferences
import android.graphics.PointF
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.SparseArray
import android.util.SparseIntArray

import com.lowagie.text.Document
import com.lowagie.text.DocumentException
import com.lowagie.text.Font
import com.lowagie.text.Phrase
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.FontSelector
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfGState
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfPageEventHelper
import com.lowagie.text.pdf.PdfWriter

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.gantt.GanttCalculator
import de.ixsatro.ttf.gantt.GanttView
import de.ixsatro.ttf.gantt.colors.Colors
import de.ixsatro.ttf.gantt.colors.Palette
import de.ixsatro.ttf.util.Utils

import harmony.java.awt.Color

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat

import kotlin.math.max
import kotlin.math.min

/**
 * Holds only constants and functions, so every export keeps its working state in locals of
 * doInBackground and separate calls share nothing.
 */
object PdfWriterTask {
    /**
     * Vertical gap below the drawn title, in PDF units; it is also counted twice in the height
     * reserved for the title block.
     */
    private const val MARGIN_TITLE = 24f
    private const val MARGIN_AUTHOR = 20f
    /**
     * Font sizes for the title and author lines drawn at the top of the first page, and for the
     * page number in the bottom margin.
     */
    private const val FONT_SIZE_TITLE = 24f
    private const val FONT_SIZE_AUTHOR = 20f
    private const val FONT_SIZE_PAGE_NUMBER = 12f
    /**
     * Title mode 0 adds no title or author at all. TITLE_MODE_ALL both stores them as document
     * metadata and draws them on the first page. Any other value, such as the default 1, only
     * stores the metadata.
     */
    private const val TITLE_MODE_NO_TITLE = 0
    private const val TITLE_MODE_ALL = 2

    /**
     * Paints the chart frame for one page in PDF coordinates, where y grows upward. It draws a
     * header band whose top edge is headerMarginTop and a background down to bottomMargin. On top
     * of these it draws shaded non-working intervals, then labelled main ticks with optional guide
     * lines, then unlabelled sub ticks. It ends with the main tick line width and the line colour
     * selected.
     */
    private fun writeGanttHeader(pcb: PdfContentByte, bf: BaseFont, fontSize: Int,
                                 headerMainTickWidth: Int, color_real_text: Color, color_lines: Color,
                                 color_white: Color, marginLeft: Float, marginRight: Float, pageWidth: Int,
                                 usableWidth: Float, headerMarginTop: Float, headerMainLineLength: Int,
                                 headerSubTickWidth: Int, headerSubLineLength: Int, subDistance: Float,
                                 bottomMargin: Float, mainMarkers: ArrayList<String>,
                                 mainMarkersCoord: ArrayList<Int>, minimumTimeVisible: Int,
                                 maximumTimeVisible: Int, pixelPerTime: Float, isEyeGuideMain: Boolean,
                                 isEyeGuideSub: Boolean, subLines: Int, freeTimeList: ArrayList<Float>,
                                 transparentBackground: PdfGState) {
        pcb.apply {
            setFontAndSize(bf, fontSize.toFloat())
            setLineWidth(headerMainTickWidth.toFloat())
            setColorFill(color_real_text)
            setColorStroke(color_lines)
            // Band height is the label size plus room for a tick above and below. With fontSize 13
            // and headerMainLineLength 5 this is 23, so the band spans headerMarginTop - 23 up to
            // headerMarginTop.
            val headerHeight = fontSize + headerMainLineLength * 2
            val headerPlusGuideAreaTop = headerMarginTop - headerHeight
            // The band is filled with color_real_text and outlined in color_lines, as set just
            // above.
            rectangle(marginLeft, headerPlusGuideAreaTop, usableWidth, headerHeight.toFloat())
            fillStroke()
            moveTo(marginLeft, headerPlusGuideAreaTop)
            lineTo(pageWidth - marginRight, headerPlusGuideAreaTop)
            stroke()
            setColorFill(color_white)
            // The background reaches from the band's lower edge down to bottomMargin. The caller
            // raises bottomMargin on pages with few rows, so the background ends just under the
            // last row.
            val eyeGuideHeight = headerPlusGuideAreaTop - bottomMargin
            rectangle(marginLeft, bottomMargin, usableWidth, eyeGuideHeight.toFloat())
            fillStroke()
            // freeTimeList holds pairs of x offsets (start, stop) relative to marginLeft. Each
            // pair is shaded through the 25% opacity state. saveState/restoreState keeps that
            // opacity from affecting the drawing that follows.
            if (freeTimeList.isNotEmpty()) {
                saveState()
                setGState(transparentBackground)
                setColorFill(color_real_text)
                val fls = freeTimeList.size
                var index = 0
                while (index < fls) {
                    val start = marginLeft + freeTimeList[index]
                    val stop = marginLeft + freeTimeList[index + 1]
                    // The shading is inset vertically by half the main tick width, an integer
                    // division that gives 1 for a width of 2, so it does not cover the frame
                    // lines.
                    rectangle(start, bottomMargin + headerMainTickWidth / 2, stop - start,
                            eyeGuideHeight - headerMainTickWidth)
                    fill()
                    index += 2
                }
                restoreState()
            }
            setColorFill(color_lines)
            setLineCap(PdfContentByte.LINE_CAP_ROUND)
            // Each marker time maps to x = marginLeft + (coord - minimumTimeVisible) *
            // pixelPerTime. For example, min 1000, coord 4600 and 0.01 points per time unit give
            // marginLeft + 36.
            val markerCount = mainMarkers.size
            for (index in 0..<markerCount) {
                val actLabel = mainMarkers[index]
                val coord = mainMarkersCoord[index]
                val xpos = marginLeft + (coord - minimumTimeVisible) * pixelPerTime
                // Only markers inside the visible range get a tick, a label and a guide line. xpos
                // is still computed for markers outside the range, so their sub ticks can fall
                // inside the chart and are drawn there.
                if (minimumTimeVisible <= coord && coord <= maximumTimeVisible) {
                    moveTo(xpos, headerPlusGuideAreaTop)
                    lineTo(xpos, headerPlusGuideAreaTop + headerMainLineLength)
                    stroke()
                    // The label is centred on the tick using the current font's width. With xpos
                    // 100 and width 40 it starts at 80; it is pushed right to marginLeft or left
                    // to the right margin when it would stick out.
                    val witdh = getEffectiveStringWidth(actLabel, false)
                    var textLeft = xpos - witdh / 2
                    if (textLeft < marginLeft)
                        textLeft = marginLeft
                    else if (xpos + witdh > pageWidth - marginRight)
                        textLeft = pageWidth - marginRight - witdh
                    beginText()
                    showTextAligned(PdfContentByte.ALIGN_LEFT, actLabel, textLeft,
                            headerPlusGuideAreaTop + headerMainLineLength + headerMainTickWidth, 0f)
                    endText()
                    // A full-height guide line is drawn at a main marker when either guide option
                    // is on, so enabling sub guides also implies main guides.
                    if (isEyeGuideMain || isEyeGuideSub) {
                        moveTo(xpos, headerPlusGuideAreaTop)
                        lineTo(xpos, bottomMargin)
                        stroke()
                    }
                }
                // Sub ticks sit at xpos + ii * subDistance for ii = 1..subLines, and only those
                // within the margins are drawn. The caller sizes subDistance as the marker
                // interval divided by subLines + 1, so three sub lines split each interval into
                // four.
                setLineWidth(headerSubTickWidth.toFloat())
                if (1 <= subLines) {
                    var ii = 1
                    while (true) {
                        val x2 = xpos + ii * subDistance
                        if (x2 >= marginLeft && x2 <= pageWidth - marginRight) {
                            moveTo(x2, headerPlusGuideAreaTop)
                            lineTo(x2, headerPlusGuideAreaTop + headerSubLineLength)
                            stroke()
                            if (isEyeGuideSub) {
                                moveTo(x2, headerPlusGuideAreaTop)
                                lineTo(x2, bottomMargin)
                                stroke()
                            }
                        }
                        if (ii == subLines) break
                        ii++
                    }
                }
                // Restores the main tick width before the next marker's tick is stroked.
                setLineWidth(headerMainTickWidth.toFloat())
            }
        }
    }

    /**
     * Appends the resource names separated by ", " and then drops the trailing separator. A list
     * A, B adds "A, B", and an empty list leaves sb unchanged. Text already in sb, such as the " -
     * " prefix, is kept in front.
     */
    private fun addResourcesToSB(sb: StringBuilder, resources: List<Resource>) {
        if (resources.isNotEmpty()) {
            val it = resources.iterator()

            while (it.hasNext()) {
                val resource = it.next()
                sb.append(resource.name).append(", ")
            }
            // Removes the final ", " that the loop always leaves after the last name.
            if (sb.length >= 2)
                sb.setLength(sb.length - 2)
        }
    }

    /**
     * Loads the bundled raw font resource into a buffer sized by available() and builds a BaseFont
     * from those bytes. It uses Identity-H encoding and embedding, so any glyph of the font can be
     * written and the font travels inside the PDF.
     */
    private fun getFont(): BaseFont {
        val app = MyApp.getInstance()
        val inputStream = app.resources.openRawResource(R.raw.freesans)
        val b = ByteArray(inputStream.available())
        inputStream.read(b)
        val font = BaseFont.createFont("freesans.ttf", "Identity-H", true, false, b, null)
        inputStream.close()
        return font
    }

    /**
     * Builds the PDF in the given file and reports the result with the caller's requestCode. Page
     * size and margins are in PDF units. timeRangeStart and timeRangeFinish limit which tasks are
     * visible. isPageNumbersAllowed can veto the page-number preference. Sections are chosen by
     * the pdf_include_* preferences.
     */
    fun doInBackground(s: Schedule, wbsData: PDFExportViewModel.WBSData,
                       pageWidth: Int, pageHeight: Int,
                       marginLeft: Float, marginRight: Float, marginTop: Float,
                       marginBottom: Float, file: File, prefs: SharedPreferences,
                       docTitle: String, docAuthor: String,
                       timeRangeStart: Int, timeRangeFinish: Int,
                       isPageNumbersAllowed: Boolean, requestCode: Int): PdfResult {
        // The outer try turns any Throwable into PdfError. This includes the RuntimeExceptions
        // thrown for bad margins and for wrapped IO or document errors.
        return try {
            val app = MyApp.getInstance()
            val create_gantt = prefs.getBoolean("pdf_include_gantt", true)
            val create_resources = prefs.getBoolean("pdf_include_resources", false)
            val create_tasklist = prefs.getBoolean("pdf_include_tasklist", false)
            val create_wbs = prefs.getBoolean("pdf_include_wbs", false)
            // With no section selected it returns before any file is opened or written.
            if (!create_gantt && !create_tasklist && !create_resources && !create_wbs) {
                return PdfEmpty
            }
            // Only choice 1 adds the two planned-date columns to the task table.
            val plannedTimeChoice = prefs.getInt("pdf_planned_time_choice", 0)
            val showPlannedTimes = plannedTimeChoice == 1
            val parentTasksOnly = prefs.getBoolean("pdf_parent_tasks_only", false)
            // Schedule times are recalculated before the visible task set is rebuilt for the
            // requested time range. Every section below reads the resulting visible rows and
            // minimum and maximum visible times.
            s.calc()
            s.updateVisibleTasks(false, true, parentTasksOnly, timeRangeStart, timeRangeFinish)
            val minimumTimeVisible = s.minimumTimeVisible
            val maximumTimeVisible = s.maximumTimeVisible
            val mainMarkers = ArrayList<String>()
            val mainMarkersCoord = ArrayList<Int>()

            // Fills mainMarkers and mainMarkersCoord with labels and their times for the page
            // width. It returns the marker interval in status[0] and the number of sub lines per
            // interval in status[1].
            val status = GanttCalculator.recalcRealtime(minimumTimeVisible, maximumTimeVisible,
                    mainMarkers, mainMarkersCoord,
                    DateFormat.is24HourFormat(app), app, pageWidth)
            val headerTimeDistance = status[0]
            val numberSubLines = status[1]
            // With the in-app colour set, bars follow the palette registered for this schedule and
            // the colours come from Colors. Otherwise fixed ARGB values are used.
            val assign_color_set =
                prefs.getBoolean("pdf_in_app_colorset", true)
            var palette: Palette? = null
            var mBorderColor: Int
            var mBackgroundColor: Int
            var mTextColor: Int
            var mProgressColor: Int
            if (assign_color_set) {
                palette = Palette.getRegistered(s.id)
                mBackgroundColor = Colors.getColor(0, false)
                mTextColor = Colors.getColor(4, false)
                mProgressColor = Colors.getColor(5, false)
                mBorderColor = Colors.getColor(6, false)
            } else {
                mProgressColor = -3355444
                mBackgroundColor = -1
                mBorderColor = -12303292
                mTextColor = -12303292
            }
            // These Color objects wrap ARGB ints for the PDF library. mTaskBarColor is reassigned
            // for each drawn bar, so it carries the last bar colour into the path strokes of the
            // next row and into the WBS boxes when there is no palette.
            var mHeaderRealTextColor = Color(-3355444)
            var mHeaderColor = Color(-12303292)
            var mTaskBarColor = Color(-3355444)
            var mTextWhite = Color(mTextColor)
            var mProgressColorJFC = Color(mProgressColor)
            var mBorderColorJFC = Color(mBorderColor)
            var mBackgroundColorJFC = Color(mBackgroundColor)
            var mParentTaskLogicPathColor = Color.LIGHT_GRAY
            // The text size drives the row geometry: coldef = 1.23 * size, rows are 2 * coldef
            // high and taskFrameLen is a row height / 18. For size 13 these are 15.99, 31.98 and
            // about 1.78.
            val size = prefs.getInt("pdf_gantt_text_size", 13)
            val headerTextHeight = size
            val headerMainTickWidth = 2
            val headerMainLineLength = 5
            val headerSubTickWidth = 1
            val headerSubLineLength = 3
            val coldef = 1.23f * size
            val taskHeight = coldef * 2
            val taskFrameLen = taskHeight / 18
            val other_text_size = prefs.getInt("pdf_other_text_size", 13)
            val title_mode = prefs.getInt("pdf_title_mode", 1)
            // Non-working intervals are only computed when the schedule has a base calendar and
            // showing non-working time is enabled. They are measured over the usable width, which
            // matches the marginLeft offset added in writeGanttHeader.
            val free_times = ArrayList<Float>()
            val pcal = s.baseCalendar
            if (pcal != null) {
                val calendar: PrjCalendar? =
                    if (prefs.getBoolean("show_non_working_time", true)) pcal else null
                calendar?.let {
                    @Suppress("DEPRECATION")
                    GanttView.calculateFreeTimes(it, minimumTimeVisible, maximumTimeVisible,
                        (pageWidth - marginLeft - marginRight).toInt(), free_times)
                }
            }
            val resAssignGantt = prefs.getBoolean("pdf_res_assign_gantt", false)
            val resAssignTasklist = prefs.getBoolean("pdf_res_assign_tasklist", false)
            val resTasklistIndent = prefs.getBoolean("pdf_res_tasklist_indentation", false)
            // Both flags are 1 or 0 so they can be added straight into the WBS box height formula
            // as extra text lines.
            val resAssignWbs = 1 and if (prefs.getBoolean("pdf_res_assign_wbs", false)) 1 else 0
            val resWbsCostWork = 1 and if (prefs.getBoolean("pdf_wbs_cost_work", false)) 1 else 0
            val visibleSize = s.visibleSize
            val db = DB.get()
            // Element 1 of the returned pair is used as the currency symbol.
            val codeSymbol = db.getCurrencyCodeAndSymbol(s.id)
            val currencySymbol = codeSymbol[1]
            val isEyeGuideMain = prefs.getBoolean("eye_guide_main", true)
            val isEyeGuideSub = prefs.getBoolean("eye_guide_sub", false)
            val usableWidth: Float = (pageWidth - marginLeft - marginRight).toFloat()
            val headerMarginLeft = marginLeft
            // headerMarginTop is the top of the content area in y-up coordinates, and gchartHeight
            // is the vertical space between the top and bottom margins.
            val headerMarginTop = pageHeight - marginTop
            val gchartHeight = headerMarginTop - marginBottom
            // Margins that leave no width or height throw here and end up as PdfError. Resource
            // costs are only calculated when the resource tables or the WBS cost lines need them.
            if (usableWidth <= 0 || gchartHeight <= 0) {
                throw RuntimeException("Margins to big: $marginTop $marginBottom $marginLeft $marginRight  $pageWidth $pageHeight")
            } else if (create_resources || resWbsCostWork != 0) {
                s.calcResCosts()
            }
            val transparentBackground = PdfGState()
            transparentBackground.setFillOpacity(0.25f)
            // cf is the palette index. It advances at each task without a parent, so a top-level
            // task and the tasks after it that have parents share one colour. It is reset before
            // both the Gantt and the WBS sections, so both colour tasks alike.
            var cf = -1 // Palette color index
            lateinit var document: Document
            var out: FileOutputStream? = null
            // done becomes true only after every section is added; the finally block below relies
            // on it.
            var done = false
            try {
                lateinit var current: PdfContentByte
                // sf is the bundled font used for all text. st is a CJK font that
                // chooseFontAndReturnWidth switches to when sf measures a text as zero wide.
                val sf: BaseFont = getFont()
                val st: BaseFont? = BaseFont.createFont("MSung-Light", "UniCNS-UCS2-H", false)
                // Points per time unit across the usable width. For a 595-wide page with 36-point
                // margins, 523 points over a range of 523000 gives 0.001.
                val headerTimeWidth =
                    (pageWidth - marginLeft - marginRight) / (maximumTimeVisible - minimumTimeVisible)
                // Sub tick spacing in points: the marker interval in time units times points per
                // unit, split into numberSubLines + 1 parts.
                val subDistance = headerTimeDistance * headerTimeWidth / (numberSubLines + 1)
                // Equals the header band height (text size + 2 * 5), so the first row starts right
                // under the band.
                var yoffset = (headerTextHeight + 10).toFloat()
                val splittedText = StringBuilder()
                var currY: Float

                val pagesize: Rectangle = Rectangle(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat())
                // The document gets the page size and margins, and the writer streams into the
                // file. open must come before any content is added.
                document = Document(pagesize, marginLeft, marginRight, marginTop, marginBottom)
                out = FileOutputStream(file)
                val writer = PdfWriter.getInstance(document, out)
                document.open()
                document.addCreationDate()
                // currY tracks where the next content starts on the first page, and it is lowered
                // by each drawn title line.
                currY = headerMarginTop
                var counterHeight = 0f
                if (title_mode != TITLE_MODE_NO_TITLE) {
                    val cb = writer.directContent
                    val w = writer.pageSize.width / 2
                    if (docTitle.isNotEmpty()) {
                        // Called for its side effect of selecting a font on cb that can render the
                        // title; the width is not used.
                        chooseFontAndReturnWidth(cb, sf, st, docTitle, FONT_SIZE_TITLE)

                        document.addTitle(docTitle)
                        if (title_mode == TITLE_MODE_ALL) {
                            // The title lowers currY by FONT_SIZE_TITLE + MARGIN_TITLE = 48, and
                            // counterHeight adds MARGIN_TITLE * 2, also 48. Author lines add 20 +
                            // 20 to both in the same way, so counterHeight always equals the drop
                            // in currY.
                            currY -= FONT_SIZE_TITLE
                            counterHeight += MARGIN_TITLE * 2
                            cb.beginText()
                            cb.showTextAligned(PdfContentByte.ALIGN_CENTER, docTitle, w.toFloat(), currY,
                                    0f)
                            cb.endText()
                            currY -= MARGIN_TITLE
                        }
                    }
                    if (docAuthor.isNotEmpty()) {
                        document.addAuthor(docAuthor)
                        if (title_mode == TITLE_MODE_ALL) {
                            counterHeight += FONT_SIZE_AUTHOR + MARGIN_AUTHOR
                            chooseFontAndReturnWidth(cb, sf, st, docAuthor, FONT_SIZE_AUTHOR)

                            currY -= FONT_SIZE_AUTHOR
                            cb.beginText()
                            cb.showTextAligned(PdfContentByte.ALIGN_CENTER, docAuthor, w.toFloat(), currY,
                                    0f)
                            cb.endText()
                            currY -= MARGIN_AUTHOR
                        }
                    }
                }

                // bottomMargin is the lower edge of the first page's chart background. When all
                // rows fit, it is raised to just under the last row. For example, headerMarginTop
                // 806, yoffset 23, ten rows of 31.98 and no title give 463.2 instead of 36.
                var bottomMargin = max(marginBottom,
                        headerMarginTop - yoffset - visibleSize * taskHeight - counterHeight)
                // The page event is registered on the writer, so it also numbers the pages of the
                // later table sections.
                if (prefs.getInt("pdf_show_page_numbers", 0) != 0 && isPageNumbersAllowed) {
                    // Centered page number below the bottom margin of every page
                    writer.pageEvent = object : PdfPageEventHelper() {
                        override fun onEndPage(writer: PdfWriter, document: Document) {
                            val cb = writer.directContent
                            cb.setFontAndSize(sf, FONT_SIZE_PAGE_NUMBER)
                            cb.beginText()
                            cb.showTextAligned(PdfContentByte.ALIGN_CENTER, "${writer.pageNumber}",
                                    writer.pageSize.width / 2, (marginBottom - FONT_SIZE_PAGE_NUMBER) / 2, 0f)
                            cb.endText()
                        }
                    }
                }
                // The first Gantt header is placed at currY, below any title. Headers on
                // continuation pages use headerMarginTop.
                if (create_gantt) {
                    current = writer.directContent
                    writeGanttHeader(current, sf, headerTextHeight, headerMainTickWidth,
                        mHeaderRealTextColor, mHeaderColor, mBackgroundColorJFC, headerMarginLeft,
                        marginRight, pageWidth, usableWidth, currY, headerMainLineLength,
                        headerSubTickWidth, headerSubLineLength, subDistance, bottomMargin,
                        mainMarkers, mainMarkersCoord, minimumTimeVisible, maximumTimeVisible,
                        headerTimeWidth, isEyeGuideMain, isEyeGuideSub, numberSubLines,
                        free_times, transparentBackground)

                    val taskHalfHeight = coldef / 2

                    current.setColorStroke(mTaskBarColor)
                    // taskColors maps a visible row position to a user-chosen ARGB colour, which
                    // overrides the palette colour of that bar.
                    val taskColors = getTaskColorMap(s)
                    // pathInfos holds, for each visible row, the dependency path pieces crossing
                    // that row, each with a type, a time position and a direction.
                    val pathInfos = s.calcPathInfos()
                    val offsetYTaskBar = 1f
                    cf = -1
                    // currentY is the top edge of the row being drawn.
                    var currentY = currY - yoffset

                    for (index in 0..<visibleSize) {
                        @Suppress("DEPRECATION")
                        val task = s.getVisibleByPosition(index)
                        val col: Int? = taskColors[index]
                        val taskColorJFC = col?.let { Color(it) }
                        val pathInfosMapSize = pathInfos.mPathInfo[index].size
                        // Row geometry for the path pieces: currentYBar is just above the bar area
                        // of this row, currentYNextBar is just above the lower row edge, and
                        // currentYMid lies halfway between them.
                        if (0 < pathInfosMapSize) {
                            val currentYNextLine = currentY - taskHeight
                            val currentYBar = currentY - taskHalfHeight + offsetYTaskBar
                            val currentYNextBar = currentYNextLine + taskHalfHeight - offsetYTaskBar
                            val currentYMid = (currentYBar + currentYNextBar) / 2
                            current.setColorStroke(mParentTaskLogicPathColor)
                            for (index2 in 0..<pathInfosMapSize) {
                                val goesDown = pathInfos.mPathInfo[index][index2].goesDown
                                val pathTime = pathInfos.mPathInfo[index][index2].timePosition
                                val xx = marginLeft + (pathTime - minimumTimeVisible) * headerTimeWidth
                                val pathType = pathInfos.mPathInfo[index][index2].type
                                // Type 0 is a vertical arrow with 3-point arrowhead wings. Going
                                // down, it runs from the row top to currentYBar with the head
                                // pointing down. Otherwise it runs from the row bottom up to
                                // currentYNextBar with the head pointing up.
                                if (pathType == 0) {
                                    if (goesDown) {
                                        current.moveTo(xx, if (goesDown) currentY else currentYNextLine)
                                        current.lineTo(xx, currentYBar)
                                        val offset = 3f
                                        current.lineTo(xx - offset, currentYBar + offset)
                                        current.moveTo(xx, currentYBar)
                                        current.lineTo(xx + offset, currentYBar + offset)
                                    } else {
                                        current.moveTo(xx, if (goesDown) currentY else currentYNextLine)
                                        current.lineTo(xx, currentYNextBar)
                                        val offset = 3f
                                        current.lineTo(xx - offset, currentYNextBar - offset)
                                        current.moveTo(xx, currentYNextBar)
                                        current.lineTo(xx + offset, currentYNextBar - offset)
                                    }
                                } else if (pathType == 2) {
                                    if (pathTime > task.calculatedEndTime) {
                                        val calcend = task.calculatedEndTime
                                        current.moveTo((calcend - minimumTimeVisible) * headerTimeWidth + marginLeft,
                                                currentYMid)
                                        current.lineTo(xx, currentYMid)
                                        current.lineTo(xx,
                                                if (goesDown) currentYNextLine else currentY)
                                    } else {
                                        val calcend = task.calculatedEndTime
                                        val endXX = (calcend - minimumTimeVisible) *
                                                headerTimeWidth + marginLeft
                                        val offset = 5
                                        var currentYConnection = currentYNextLine + currentYNextBar
                                        if (!goesDown) currentYConnection = currentY + currentYBar
                                        currentYConnection /= 2
                                        current.moveTo(max(0f, endXX), currentYMid)
                                        current.lineTo(endXX + offset, currentYMid)
                                        current.lineTo((endXX + offset), currentYConnection)
                                        current.lineTo((xx), currentYConnection)
                                        current.lineTo(xx, if (goesDown) currentYNextLine else currentY)

                                    }
                                } else if (pathType == 1) {
                                    val mstart = -5 + (task.calculatedStartTime - minimumTimeVisible) *
                                            headerTimeWidth + marginLeft
                                    var currentYConnection = currentYNextLine + currentYNextBar
                                    if (!goesDown) currentYConnection = currentY + currentYBar
                                    currentYConnection /= 2
                                    current.moveTo(0.0f, currentYMid)
                                    current.lineTo((mstart), currentYMid)
                                    current.lineTo((mstart), currentYConnection)
                                    current.lineTo((xx), currentYConnection)
                                    current.lineTo(xx, if (goesDown) currentYNextLine else currentY)

                                } else if (pathType == 3) {
                                    if (minimumTimeVisible <= pathTime && pathTime <= maximumTimeVisible) {
                                        current.moveTo(xx, currentY)
                                        current.lineTo(xx, currentYNextLine)
                                    }
                                }
                            }
                        }
                        // All path pieces of the row are stroked together, in the colour set at
                        // the path loop or left over from the previous row.
                        current.stroke()
                        // The bar's x range is clipped to the margins. A task lying wholly outside
                        // the visible range ends with guiMin > guiMax, and then neither the bar
                        // nor its label is drawn.
                        var guiMin = marginLeft +
                                (task.calculatedStartTime - minimumTimeVisible) * headerTimeWidth
                        guiMin = max(marginLeft, guiMin)
                        var guiMax: Float = pageWidth - marginRight
                        guiMax = min(guiMax, marginLeft + (task.calculatedEndTime -
                                minimumTimeVisible) * headerTimeWidth)
                        if (guiMin <= guiMax) {
                            var taskBarColorJFC: Color
                            if (palette != null) {
                                if (!task.hasParentTask()) cf++
                                val colcd = palette.getColor(cf, 0)
                                taskBarColorJFC = Color(colcd)
                            } else {
                                taskBarColorJFC = mTaskBarColor
                            }
                            val progress = task.progress
                            // Progress width is a percentage of the clipped bar: a 200-point bar
                            // at 40% gives an 80-point strip, drawn coldef / 10 high along the top
                            // of the bar.
                            val progressWidth = (guiMax - guiMin) * progress / 100f
                            val barTop = currentY - taskHalfHeight
                            val progressHeight = coldef / 10
                            // Parent bars are drawn as a bracket. The full-width top section runs
                            // down to barTop - coldef at both ends, while the middle rises to
                            // currentY - coldef, so the ends hang taskHalfHeight lower.
                            // mTaskBarColor keeps the palette colour even when a custom row colour
                            // fills this bar.
                            if (task.isParentTask) {
                                mTaskBarColor = taskBarColorJFC
                                if (taskColorJFC != null)
                                    taskBarColorJFC = taskColorJFC
                                current.setColorFill(taskBarColorJFC)
                                current.moveTo(guiMin, barTop)
                                current.lineTo(guiMax, barTop)
                                current.lineTo(guiMax, barTop - coldef)
                                current.lineTo(guiMax - taskHalfHeight, currentY - coldef)
                                current.lineTo(guiMin + taskHalfHeight, currentY - coldef)
                                current.lineTo(guiMin, barTop - coldef)
                                current.closePath()
                                current.fill()
                                if (progress > 0) {
                                    current.setColorFill(mProgressColorJFC)
                                    current.rectangle(guiMin, barTop - progressHeight,
                                            progressWidth, progressHeight)
                                    current.fill()
                                }
                            } else {
                                mTaskBarColor = taskBarColorJFC
                                // A milestone is a diamond centred on the end x at currentY -
                                // coldef, reaching taskHalfHeight in each direction. Only
                                // non-automatic milestones get the border colour outline.
                                if (task.isMilestone) {
                                    if (taskColorJFC != null)
                                        taskBarColorJFC = taskColorJFC
                                    current.setColorFill(taskBarColorJFC)
                                    current.moveTo(guiMax - taskHalfHeight, currentY - coldef)
                                    current.lineTo(guiMax, currentY - taskHalfHeight - coldef)
                                    current.lineTo(guiMax + taskHalfHeight, currentY - coldef)
                                    current.lineTo(guiMax, currentY + taskHalfHeight - coldef)
                                    current.closePath()
                                    if (!task.isAutomatic) {
                                        current.setColorStroke(mBorderColorJFC)
                                        current.fillStroke()
                                    } else current.fill()
                                } else {
                                    if (taskColorJFC != null)
                                        taskBarColorJFC = taskColorJFC
                                    current.setColorFill(taskBarColorJFC)
                                    // Ordinary bars are a coldef-high rectangle below barTop.
                                    // Non-automatic tasks get an extra outline in the border
                                    // colour after the fill and the progress strip.
                                    current.rectangle(guiMin, barTop - coldef,
                                            guiMax - guiMin, coldef)
                                    current.fill()
                                    if (progress > 0) {
                                        current.setColorFill(mProgressColorJFC)
                                        current.rectangle(guiMin, barTop - progressHeight,
                                                progressWidth, progressHeight)
                                        current.fill()
                                    }
                                    if (!task.isAutomatic) {
                                        current.setColorStroke(mBorderColorJFC)
                                        current.rectangle(guiMin, barTop - coldef,
                                                guiMax - guiMin, coldef)
                                        current.stroke()
                                    }
                                }
                            }
                            // The label is the task name, followed by " - " and the assigned
                            // resources when that option is on. The builder is emptied right after
                            // being read, so the next row starts from nothing.
                            splittedText.append(task.name)
                            if (resAssignGantt) {
                                var resources = s.getResAssignment(task.id)
                                if (resources != null && resources.isEmpty())
                                    resources = null
                                if (resources != null) {
                                    splittedText.append(" - ")
                                    addResourcesToSB(splittedText, resources)
                                }
                            }
                            val text = splittedText.toString()
                            splittedText.setLength(0)
                            // This call also leaves the chosen font selected on current for the
                            // showTextAligned below.
                            val textWidth = chooseFontAndReturnWidth(current, sf, st, text, size.toFloat())

                            // The label is centred over the bar and then kept inside the margins.
                            // Bar 100..200 with a 60-wide text gives 120. The right check uses
                            // guiMin + textWidth, so long labels on bars near the right edge are
                            // shifted left.
                            var leftPosition = guiMin + (guiMax - guiMin - textWidth) / 2
                            if (leftPosition < marginLeft)
                                leftPosition = marginLeft
                            else if (guiMin + textWidth > pageWidth - marginRight)
                                leftPosition = (pageWidth - marginRight - textWidth).toFloat()

                            current.setColorFill(mTextWhite)
                            current.beginText()

                            current.showTextAligned(PdfContentByte.ALIGN_LEFT, text,
                                    leftPosition,
                                    currentY - (size + taskHeight) / 2 + taskFrameLen,
                                    0f)
                            current.endText()
                        }
                        currentY -= taskHeight
                        // If another row would not fit above marginBottom and rows remain, a new
                        // page starts with a freshly drawn header. bottomMargin is first set for
                        // only the remaining rows, so the last page's background ends under its
                        // last row.
                        if (currentY - taskHeight < marginBottom) { // Next row does not fit, continue on a new page
                            if (index < visibleSize - 1) {
                                val remainingLines = visibleSize - index - 1

                                bottomMargin = max(marginBottom,
                                        (headerMarginTop - yoffset - remainingLines * taskHeight))
                                document.newPage()
                                writeGanttHeader(current, sf, headerTextHeight,
                                        headerMainTickWidth, mHeaderRealTextColor, mHeaderColor,
                                        mBackgroundColorJFC, headerMarginLeft, marginRight,
                                        pageWidth, usableWidth, headerMarginTop, headerMainLineLength,
                                        headerSubTickWidth, headerSubLineLength,
                                        subDistance, bottomMargin, mainMarkers,
                                        mainMarkersCoord, minimumTimeVisible,
                                        maximumTimeVisible, headerTimeWidth, isEyeGuideMain,
                                        isEyeGuideSub, numberSubLines, free_times,
                                        transparentBackground)
                                currentY = headerMarginTop - yoffset
                            }
                        }
                        // Restores the previous bar's colour as the stroke colour for the next
                        // row's path pieces.
                        current.setColorStroke(mTaskBarColor)
                    }
                    current.sanityCheck()
                }
                if (create_wbs) {
                    // The WBS chart always starts on a page of its own after the Gantt pages.
                    if (create_gantt) document.newPage()

                    // The currency symbol is quoted so DecimalFormat prints it literally before
                    // the amount; work amounts get a literal " h" suffix.
                    val f0 = DecimalFormat("'$currencySymbol' #,##0.##")
                    val fw = DecimalFormat("#,##0.## 'h'")
                    var colWidth = 160f
                    var colIndent = 10f
                    var offset = 2f
                    // Box height is 1.5 * size per text line: two fixed lines, plus the optional
                    // resource and cost lines, plus half a line of padding. Size 13 with both
                    // options gives 19.5 * 4.5 = 87.75.
                    var taskFrameHeight = size * 1.5f * (resAssignWbs + 2 + resWbsCostWork + .5f)
                    var textHeight = size.toFloat()

                    val neededWidth = colWidth * (wbsData.maxCol + 1)
                    val neededHeight = taskFrameHeight * (wbsData.maxRow + 1)
                    var borderWidth = 1f
                    // When the grid exceeds the page, every WBS measure is scaled by the smaller
                    // of the width and height ratios, so the layout keeps its proportions. For
                    // example, 5 columns need 800 points but only 523 are usable, which gives a
                    // factor of about 0.654.
                    if (neededWidth > usableWidth || neededHeight > gchartHeight) {
                        val factor = min(usableWidth / neededWidth, gchartHeight / neededHeight)
                        colWidth *= factor // Down scale
                        taskFrameHeight *= factor // Down scale
                        colIndent *= factor // Down scale
                        offset *= factor // Down scale
                        textHeight = size * factor
                        borderWidth *= factor
                    }
                    val deltaCol = colWidth
                    // Connector anchors are collected while boxes are drawn and joined afterwards.
                    // otasks holds parent bottom centres by row index, etasks holds child top
                    // centres grouped by parent, and otCols holds the elbow point under each
                    // column's last-row parent. etcols holds the left-middle points of the deeper
                    // boxes by column, and otCIdx maps a column to its last-row parent index.
                    val otasks = SparseArray<PointF>()
                    val etasks = SparseArray<ArrayList<PointF>>()
                    val otCols = SparseArray<PointF>()
                    val etcols = SparseArray<ArrayList<PointF>>()
                    val otCIdx = SparseIntArray()

                    val cbWbs = writer.directContent
                    cbWbs.setLineWidth(borderWidth)

                    cf = -1
                    for (index in 0..<visibleSize) {
                        // Rows without a WBS item are skipped, and the palette index does not
                        // advance for them.
                        val item = wbsData.wbsItemsList[index] ?: continue
                        @Suppress("DEPRECATION")
                        val task = s.getVisibleByPosition(index)
                        val row: Int = item.mRow
                        val colStart: Int = item.mFirstColumn
                        val colEnd: Int = item.mLastColumn
                        // The box x is the average of the first and last column positions, each
                        // widened by one indent per parent column found at or left of it. Columns
                        // 1 to 3 at width 160 with no parent columns give (160 * 4) / 2 = 320 from
                        // the left margin.
                        var availSpace = deltaCol * (colEnd + colStart)
                        availSpace += (getLeftWbsSpaceIdx(wbsData.columnsWithChildren, colStart) + 1) *
                                colIndent
                        availSpace += (getLeftWbsSpaceIdx(wbsData.columnsWithChildren, colEnd) + 1) *
                                colIndent
                        val totalStart = headerMarginLeft + availSpace / 2
                        // Rows stack downward from under the title block by box height. The first
                        // three rows get one more colIndent gap each, and deeper rows all get
                        // three.
                        val topY =
                            (headerMarginTop
                                    - counterHeight
                                    - taskFrameHeight * row
                                    - min(3f, row.toFloat()) * colIndent)
                        // The palette colour is grouped as in the Gantt section. Without a
                        // palette, the boxes keep the last colour left in mTaskBarColor.
                        if (palette != null) {
                            if (!task.hasParentTask()) cf++
                            val colWbs = palette.getColor(cf, 0)
                            mTaskBarColor = Color(colWbs)
                        }
                        cbWbs.setColorFill(mTaskBarColor)
                        cbWbs.setColorStroke(mTextWhite)
                        cbWbs.rectangle(
                            totalStart + offset,  //Padding x
                            topY - taskFrameHeight + offset, // Padding y
                            colWidth - 2 * offset, (taskFrameHeight - 2 * offset)
                        )
                        cbWbs.fillStroke()
                        // Rows up to lastParentRow are joined as a tree from parent bottoms to
                        // child tops. Deeper rows are listed under their column and joined from
                        // the left side.
                        if (row <= wbsData.lastParentRow) {
                            if (item.mHasChildren) {
                                otasks.append(
                                    index, PointF(
                                        totalStart + colWidth / 2,
                                        (topY - taskFrameHeight + offset)
                                    )
                                )
                                if (row == wbsData.lastParentRow) {
                                    otCIdx.append(colStart, index)
                                    otCols.append(
                                        colStart, PointF(
                                            totalStart - colIndent / 2, (topY
                                                    - taskFrameHeight + offset - offset - colIndent / 2)
                                        )
                                    )
                                }
                            }
                            // Child anchors are stored by the parent position from the item. The y
                            // works out to topY - offset, the top edge of the inset box.
                            if (row > 0) {
                                val xPos: Int = item.mParentPos
                                var prev = etasks[xPos]
                                if (prev == null) {
                                    prev = ArrayList()
                                    etasks.append(xPos, prev)
                                }
                                prev.add(
                                    PointF(
                                        totalStart + colWidth / 2, (topY
                                                - taskFrameHeight + offset
                                                + taskFrameHeight - 2 * offset)
                                    )
                                )
                            }
                        } else {
                            var prev = etcols[colStart]
                            if (prev == null) {
                                prev = ArrayList()
                                etcols.append(colStart, prev)
                            }
                            prev.add(PointF(totalStart + offset, topY
                                    - taskFrameHeight / 2))
                        }
                        cbWbs.setFontAndSize(sf, textHeight)
                        cbWbs.setColorFill(mTextWhite)
                        cbWbs.beginText()
                        // Each text line is cut to the inner box width. The outline number sits
                        // one text height below the box top, the name 2.5 heights below, and the
                        // resources 4 heights below.
                        var text = fitWBSText(item.mOutline, sf, textHeight, colWidth - 2 * offset)

                        cbWbs.showTextAligned(
                            PdfContentByte.ALIGN_LEFT, text, totalStart + 2 * offset,
                            topY - textHeight - offset, 0f
                        )
                        cbWbs.endText()

                        //Next line
                        val text1 = task.name
                        chooseFontAndReturnWidth(cbWbs, sf, st, text1, textHeight)

                        cbWbs.beginText()
                        // The cut is measured with sf even when chooseFontAndReturnWidth has
                        // selected st for drawing.
                        text = fitWBSText(task.name, sf, textHeight, colWidth - 2 * offset)
                        cbWbs.showTextAligned(
                            PdfContentByte.ALIGN_LEFT, text,
                            totalStart + 2 * offset,
                            topY - (textHeight * 2.5f) - offset, 0f
                        )
                        cbWbs.endText()
                        var additionalLines = 0f
                        if (resAssignWbs != 0) {
                            var resources = s.getResAssignment(task.id)
                            if (resources != null && resources.isEmpty()) resources = null
                            if (resources != null) {
                                addResourcesToSB(splittedText, resources)
                            }
                            val resString = splittedText.toString()
                            chooseFontAndReturnWidth(cbWbs, sf, st, resString, textHeight)

                            cbWbs.beginText()
                            text = fitWBSText(
                                resString, sf, textHeight,
                                colWidth - 2 * offset
                            )
                            cbWbs.showTextAligned(
                                PdfContentByte.ALIGN_LEFT, text,
                                totalStart + 2 * offset,
                                topY - (textHeight * 4f) - offset, 0f
                            )
                            cbWbs.endText()
                            splittedText.setLength(0)
                            additionalLines = 1.5f
                        }

                        // The cost and work line goes 4 text heights down, or 5.5 when the
                        // resource line is present. Work is stored in minutes, so 90 becomes 1.5
                        // before the hours format.
                        if (resWbsCostWork != 0) {
                            val cost: Float = s.taskCostMap[task] ?: 0f
                            val minut: Float = s.taskWorkMap[task] ?: 0f
                            text = fw.format((minut / 60f).toDouble()) + ", " + f0.format(cost)
                            chooseFontAndReturnWidth(cbWbs, sf, st, text, textHeight)

                            cbWbs.beginText()
                            text = fitWBSText(
                                text, sf, textHeight,
                                colWidth - 2 * offset
                            )

                            cbWbs.showTextAligned(
                                PdfContentByte.ALIGN_LEFT, text,
                                totalStart + 2 * offset,
                                (topY - (textHeight * (4f + additionalLines)) - offset), 0f
                            )
                            cbWbs.endText()

                        }
                    }

                    // For each parent with recorded children, a vertical runs from the parent's
                    // bottom to a y halfway to the first child's top. A horizontal at that y then
                    // spans the leftmost to rightmost child, and verticals drop into each child.
                    cbWbs.setColorStroke(mTextWhite)
                    var mapSize = otasks.size()
                    for (xx in 0..<mapSize) {
                        val key = otasks.keyAt(xx)
                        val point = otasks[key]
                        val list = etasks[key]
                        if (list == null || list.size <= 0) continue
                        val remaining = list.size
                        var minX = Float.MAX_VALUE
                        var maxX = 0f
                        for (index1 in 0..<remaining) {
                            val p = list[index1]
                            minX = min(minX, p.x)
                            maxX = max(maxX, p.x)
                        }
                        // Despite its name, this value is a y coordinate, the height of the
                        // horizontal connector.
                        val textSelectionWidth = (point.y + list[0].y) / 2
                        cbWbs.moveTo(point.x, point.y)
                        cbWbs.lineTo(point.x, textSelectionWidth)
                        cbWbs.moveTo(minX, textSelectionWidth)
                        cbWbs.lineTo(maxX, textSelectionWidth)
                        val remaining1 = list.size
                        for (index2 in 0..<remaining1) {
                            val p1 = list[index2]
                            cbWbs.moveTo(p1.x, textSelectionWidth)
                            cbWbs.lineTo(p1.x, p1.y)
                        }
                        cbWbs.stroke()
                    }
                    // Joins each deeper column to its last-row parent. The line drops from the
                    // parent to the elbow's y, moves left to the elbow half an indent before the
                    // column, and runs down to the lowest recorded box. A short stub then enters
                    // each box's left edge.
                    mapSize = otCols.size()
                    if (mapSize > 0) {
                        for (xx in 0..<mapSize) {
                            val key = otCols.keyAt(xx)
                            val myPoint = otCols[key]
                            val index = otCIdx[key]
                            val pwbs = otasks[index]
                            val list = etcols[key]
                            var twoDigitCalculation = myPoint.y
                            val remaining = list.size
                            for (index1 in 0..<remaining) {
                                twoDigitCalculation = min(twoDigitCalculation, list[index1].y)
                            }
                            cbWbs.moveTo(pwbs.x, pwbs.y)
                            cbWbs.lineTo(pwbs.x, myPoint.y)
                            cbWbs.lineTo(myPoint.x, myPoint.y)
                            cbWbs.lineTo(myPoint.x, twoDigitCalculation)
                            val remaining1 = list.size
                            for (index2 in 0..<remaining1) {
                                val p1 = list[index2]
                                cbWbs.moveTo(myPoint.x, p1.y)
                                cbWbs.lineTo(p1.x, p1.y)
                            }
                            cbWbs.stroke()
                        }
                    }
                    cbWbs.sanityCheck()
                    // Leaves the page content set to the normal text size after the scaled WBS
                    // text.
                    cbWbs.setFontAndSize(sf, size.toFloat())
                }

                val fontTable = Font(sf)
                fontTable.size = other_text_size.toFloat()
                // The FontSelector picks, for each character, the first added font that has it.
                // CJK text in table cells can therefore fall back to st while the other text uses
                // the bundled font.
                val fontTableGroup = FontSelector()
                fontTableGroup.addFont(fontTable)
                if (st != null) {
                    val fontTableT = Font(st)
                    fontTableT.size = other_text_size.toFloat()
                    fontTableGroup.addFont(fontTableT)
                }
                if (create_tasklist) {
                    if (create_gantt || create_wbs) document.newPage()
                    s.calcWBS()
                    // The base columns are task, start, finish and progress. Resources add one and
                    // planned times add two. Each widths array matches one of the four column
                    // counts, as relative weights summing to 100.
                    var columnNr = 4
                    if (resAssignTasklist) columnNr++
                    if (showPlannedTimes) columnNr += 2
                    val table = PdfPTable(columnNr)
                    table.setWidthPercentage(100f)

                    val widthsPlan: IntArray
                    if (resAssignTasklist) {
                        widthsPlan = if (showPlannedTimes) // 7 elements
                            intArrayOf(29, 12, 12, 12, 12, 10, 13)
                        else // 5 elements
                            intArrayOf(40, 15, 15, 10, 20)
                    } else {
                        widthsPlan = if (showPlannedTimes) // 6 elements
                            intArrayOf(35, 13, 13, 13, 13, 13)
                        else // 4 elements
                            intArrayOf(55, 15, 15, 15)
                    }
                    table.setWidths(widthsPlan)
                    table.addCell(fontTableGroup.process(app.getString(R.string.task)))
                    table.addCell(fontTableGroup.process(app.getString(R.string.start_time)))
                    table.addCell(fontTableGroup.process(app.getString(R.string.finish_time)))
                    if (showPlannedTimes) {
                        table.addCell(fontTableGroup.process(app.getString(R.string.start_planned)))
                        table.addCell(fontTableGroup.process(app.getString(R.string.finish_planned)))
                    }
                    table.addCell(fontTableGroup.process(app.getString(R.string.progress)))
                    if (resAssignTasklist) {
                        table.addCell(fontTableGroup.process(app.getString(R.string.resources)))
                    }
                    // The first row is a header that the library repeats on each page the table
                    // continues onto.
                    table.setHeaderRows(1)
                    for (index in 0..<visibleSize) {
                        @Suppress("DEPRECATION")
                        val task = s.getVisibleByPosition(index)
                        // When building the name phrase throws ArrayIndexOutOfBoundsException, the
                        // cell is left empty so the row still keeps its column count.
                        val phrase: Phrase = try {
                            fontTableGroup.process(task.name)
                        } catch (e: ArrayIndexOutOfBoundsException) {
                            Phrase("", fontTable)
                        }
                        val pc = PdfPCell(phrase)
                        if (resTasklistIndent)
                            // The indent is 10 points per outline level below the first. Levels 0
                            // and 1 give 0, and level 3 gives 20.
                            pc.indent = 10f * 0.coerceAtLeast(task.outlineLevel - 1)
                        table.addCell(pc)
                        // Task times are in seconds and DateUtils needs milliseconds. Both values
                        // are widened to Long before multiplying by 1000, the start with toLong
                        // and the finish through 1000L.
                        val timeStartCalculated = task.calculatedStartTime.toLong() * 1000
                        val timeFinishCalculated = task.calculatedEndTime
                        val dateStartCalculated = DateUtils.formatDateTime(
                            app,
                            timeStartCalculated, DateUtils.FORMAT_SHOW_DATE or
                                    DateUtils.FORMAT_SHOW_TIME
                        )
                        val dateFinishCalculated = DateUtils.formatDateTime(
                            app,
                            timeFinishCalculated * 1000L, DateUtils.FORMAT_SHOW_DATE or
                                    DateUtils.FORMAT_SHOW_TIME
                        )
                        table.addCell(fontTableGroup.process(dateStartCalculated))
                        table.addCell(fontTableGroup.process(dateFinishCalculated))
                        if (showPlannedTimes) {
                            var dateStartPlanned: String? = ""
                            var dateFinishPlanned: String? = ""
                            // Planned dates are only filled when starttimeType is 1. Otherwise two
                            // empty cells keep the columns aligned.
                            if (task.starttimeType == 1) {
                                val plannedStart: Long = task.plannedStartTime.toLong() * 1000
                                val plannedFinish: Long = task.plannedEndTime * 1000L
                                dateStartPlanned = DateUtils.formatDateTime(
                                    app, plannedStart,
                                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                                )
                                dateFinishPlanned = DateUtils.formatDateTime(
                                    app, plannedFinish,
                                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                                )
                            }
                            table.addCell(fontTableGroup.process(dateStartPlanned))
                            table.addCell(fontTableGroup.process(dateFinishPlanned))
                        }
                        table.addCell(fontTableGroup.process(task.progress.toString() + '%'))
                        if (resAssignTasklist) {
                            var resources = s.getResAssignment(task.id)
                            if (resources != null && resources.isEmpty()) resources = null
                            if (resources != null) {
                                addResourcesToSB(splittedText, resources)
                            }
                            val str = splittedText.toString()
                            table.addCell(fontTableGroup.process(str))
                            splittedText.setLength(0)
                        }
                    }
                    document.add(table)
                }
                // The cost table and the resource table each end up on their own page.
                if (create_resources) {
                    if (create_gantt || create_wbs || create_tasklist) document.newPage()
                    val fR = Utils.getCurrencyFormat(currencySymbol)
                    val mH = Utils.getWorkFormat()
                    val totalPrice = fR.format(s.totalCost)
                    // Totals and per-item work are stored in minutes and printed as hours.
                    val minutShown = s.totalWork / 60f
                    val totalHours = mH.format(minutShown.toDouble())

                    val costTable = PdfPTable(3)
                    costTable.setWidthPercentage(100f)
                    costTable.addCell(fontTableGroup.process(app.getString(R.string.task)))
                    costTable.addCell(fontTableGroup.process(app.getString(R.string.res_cost)))
                    costTable.addCell(fontTableGroup.process(app.getString(R.string.work)))

                    for (index in 0..<visibleSize) {
                        @Suppress("DEPRECATION")
                        val task = s.getVisibleByPosition(index)
                        val cost: Float = s.taskCostMap[task] ?: 0f
                        val work: Float = s.taskWorkMap[task] ?: 0f
                        costTable.addCell(fontTableGroup.process(task.name))
                        costTable.addCell(fontTableGroup.process(fR.format(cost)))
                        val minut = work / 60f
                        costTable.addCell(fontTableGroup.process(mH.format(minut)))
                    }
                    costTable.addCell(fontTableGroup.process(app.getString(R.string.total)))//Summe
                    costTable.addCell(fontTableGroup.process(totalPrice))
                    costTable.addCell(fontTableGroup.process(totalHours))

                    val resourceTable = PdfPTable(4)
                    resourceTable.setWidthPercentage(100f)
                    resourceTable.addCell(fontTableGroup.process(app.getString(R.string.resources)))
                    resourceTable.addCell(fontTableGroup.process(app.getString(R.string.res_type)))
                    resourceTable.addCell(fontTableGroup.process(app.getString(R.string.res_cost)))
                    resourceTable.addCell(fontTableGroup.process(app.getString(R.string.work)))
                    val resTypes = app.resources.getStringArray(R.array.resource_types)
                    for (resource in s.getResourceList(true)) {
                        val cost: Float = s.resCostMap[resource] ?: 0f
                        val work: Float = s.resWorkMap[resource] ?: 0f
                        resourceTable.addCell(fontTableGroup.process(resource.name))
                        // A resource type outside the string array's range prints as an empty cell
                        // instead of failing.
                        val strRes = resTypes.getOrNull(resource.type) ?: ""
                        resourceTable.addCell(fontTableGroup.process(strRes))
                        resourceTable.addCell(fontTableGroup.process(fR.format(cost)))
                        resourceTable.addCell(
                            fontTableGroup.process(
                                mH.format(
                                    (work / 60f)
                                )
                            )
                        )
                    }
                    resourceTable.addCell(fontTableGroup.process(app.getString(R.string.total)))//Summe
                    // The totals row has no type, so an empty cell fills that column.
                    resourceTable.addCell(fontTableGroup.process(""))
                    resourceTable.addCell(fontTableGroup.process(totalPrice))
                    resourceTable.addCell(fontTableGroup.process(totalHours))
                    document.add(costTable)
                    document.newPage()
                    document.add(resourceTable)
                }
                done = true
            } catch (e: IOException) {
                throw RuntimeException(e)
            } catch (e: DocumentException) {
                throw RuntimeException(e)
            } finally {
                // When writing stops early, the opened output is closed and the partial file removed.
                if (!done) out?.let {
                    it.close()
                    file.delete()
                }
            }
            // Closing the document finishes the PDF and the stream behind it, and only happens
            // once every section has been written.
            document.close()
            PdfFileResult(requestCode, file)
        } catch (throwable: Throwable) {
            PdfError(requestCode, throwable)
        }
    }

    /**
     * Selects sf at the given size and measures the text. If the width is 0, for example when sf
     * has no glyphs for it, it switches to st and measures again. The selected font stays set on
     * current, and callers rely on that for the text they show next.
     */
    private fun chooseFontAndReturnWidth(
        current: PdfContentByte, sf: BaseFont, st: BaseFont?, text: String,
        textHeight: Float): Float {
        // Set "correct" font
        current.setFontAndSize(sf, textHeight)
        var textWidth = current.getEffectiveStringWidth(text, false)
        if (textWidth == 0.0f && st != null) {
            current.setFontAndSize(st, textHeight)
            textWidth = current.getEffectiveStringWidth(text, false)
        }
        return textWidth
    }

    /**
     * Drops characters from the end until the text's width with bf at textHeight fits guiMax, but
     * never below one character. A text that fits is returned whole, and an empty text returns
     * empty.
     */
    private fun fitWBSText(text: String, bf: BaseFont, textHeight: Float,
                           guiMax: Float): String {
        var index: Int = text.length
        while (bf.getWidthPoint(text.substring(0, index), textHeight) > guiMax) {
            if (index > 1) index--
            else break
        }
        return text.substring(0, index)
    }

    /**
     * Searches downward from index for the nearest column number contained in ojbL and returns
     * that entry's position in the list, or -1 when none is found or the list is null. For list
     * [1, 4] and index 3 it finds 1 at position 0, so the caller adds one indent.
     */
    private fun getLeftWbsSpaceIdx(ojbL: ArrayList<Int>?, index: Int): Int {
        if (ojbL == null) return -1
        var index = index
        while (-1 < index) {
            val obj = ojbL.indexOf(index)
            if (obj != -1) return obj
            index--
        }
        return -1
    }

    /**
     * Reads the stored task colours for this schedule into a map from the task's position, as
     * returned by getTaskPosition, to its ARGB colour. The cursor is closed by use even if a row
     * fails, and an empty result gives an empty map.
     */
    private fun getTaskColorMap(s: Schedule): HashMap<Int, Int> {
        val taskColors = HashMap<Int, Int>()
        val db = DB.get()
        db.queryTaskColor(s.id).use { c ->
            if (c.moveToFirst()) {
                val taskIdIndex = c.getColumnIndex("taskid")
                val colorIndex = c.getColumnIndex("color")
                do {
                    val task = s.get(c.getLong(taskIdIndex))
                    taskColors[s.getTaskPosition(task)] = c.getInt(colorIndex)
                } while (c.moveToNext())
            }
        }
        return taskColors
    }

}
