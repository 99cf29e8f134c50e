/*
 * Exports a stored schedule as MS Project XML, either by merging it into a template stream through
 * MSPDISupport or by writing the XML directly with an XmlPullParser serializer. export loads the
 * schedule on a background coroutine and prepares shared MSPDISupport data. It then runs one of
 * the two writers and posts the outcome to one of three LiveData fields. Each writer returns
 * either the file or an Exception, and export tells them apart by type. The shared MSPDISupport
 * data is set before the writer runs and reset in finally, whatever the outcome.
 */
package de.ixsatro.ttf.formats

import android.util.Xml

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Schedule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.xmlpull.v1.XmlSerializer

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import java.util.HashMap

class MSPDIExportViewModel : ViewModel() {

    companion object {
        const val NAMESPACE = "http://schemas.microsoft.com/project"
    }

    /**
     * Receives the Exception returned by a writer, or one built here when no schedule matches
     * prjId; postValue is used because posting happens off the main thread.
     */
    val exportException = MutableLiveData<Exception>()
    /**
     * Set only when isToFile is true; sendFile gets the same exportFile otherwise.
     */
    val savedFile = MutableLiveData<File>()
    val sendFile = MutableLiveData<File>()

    /**
     * Returns at once, with the result arriving through the LiveData fields. isNoOpenProj true
     * selects the template path doMSPDI, false selects doOpenproj. mspdiTemplate is read only on
     * the doMSPDI path.
     */
    fun export(
        prjId: Long,
        exportFile: File,
        mspdiTemplate: InputStream,
        isToFile: Boolean,
        includeColors: Boolean,
        includeReminders: Boolean,
        isNoOpenProj: Boolean
    ) {
        // Dispatchers.Default keeps database and file work off the main thread, and viewModelScope
        // cancels the job when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // If no schedule exists for prjId, an Exception is posted to exportException.
                DB.get().getSchedule(prjId)?.let { printedSchedule ->
                    printedSchedule.id.let { printedProjectId ->
                        if (includeColors) {
                            // Set only on request, but always reset to null in finally, so one
                            // export's colors never leak into the next.
                            MSPDISupport.scheduleIdToTaskColorData(printedProjectId)
                        }
                        if (includeReminders) {
                            MSPDISupport.scheduleToReminderMap(printedSchedule)
                        }
                        // Unlike colors and reminders, collapsed summaries are prepared for every
                        // export.
                        MSPDISupport.scheduleToCollapsedSummaries(printedSchedule)
                        // Typed Any? because both writers return either the File or an Exception
                        // instead of throwing for handled failures.
                        val exportResult: Any? = if (isNoOpenProj) {
                            doMSPDI(printedSchedule, exportFile, mspdiTemplate)
                        } else {
                            doOpenproj(printedSchedule, exportFile)
                        }
                        if (exportResult is Exception) {
                            exportException.postValue(exportResult)
                        } else {
                            if (isToFile) {
                                savedFile.postValue(exportFile)
                            } else {
                                sendFile.postValue(exportFile)
                            }
                        }
                    }
                } ?: exportException.postValue(Exception("Schedule $prjId not found"))
            } finally {
                // finally runs after success, failure or cancellation, clearing all three pieces
                // of shared MSPDISupport state.
                MSPDISupport.setTaskColorData(null)
                MSPDISupport.clearReminderMap()
                MSPDISupport.clearCollapsedSummaries()
            }
        }
    }

    /**
     * Fills two hash maps with the calendars of the schedule,
     * which reference from externalUID as well as from database id to the PrjCalendar objects.
     */
    private fun prepareCalendars(
        prj: Schedule,
        extUIDToCalendar: HashMap<Long?, PrjCalendar>,
        dbIDToCalendar: HashMap<Long?, PrjCalendar>
    ) {
        // use closes the cursor even if building a PrjCalendar throws. Each row contributes only
        // its _id, passed with null. A repeated external UID overwrites the earlier entry in
        // extUIDToCalendar.
        DB.get().getCalendars(prj.id).use { c ->
            while (c.moveToNext()) {
                val cal = PrjCalendar(c.getLong(c.getColumnIndex("_id")), null)
                extUIDToCalendar[cal.mExternalUID] = cal
                dbIDToCalendar[cal.mId] = cal
            }
        }
    }

    /**
     * Writes a start Tag, Text and the matching end tag with a single method call.
     */
    private fun writeTag(writer: XmlSerializer, tag: String?, text: String?) {
        // Elements are in NAMESPACE, which doOpenproj binds to the empty prefix, so they are
        // written without a prefix.
        writer.startTag(NAMESPACE, tag).text(text).endTag(NAMESPACE, tag)
    }

    /**
     * Write a valid MS Project XML file with schedule prj to the specified file.
     *
     * @param prj        The schedule to be written.
     * @param exportFile The file to write the schedule to.
     * @param mspdiTemplate The input stream for an appropriate file template.
     */
    fun doMSPDI(prj: Schedule, exportFile: File, mspdiTemplate: InputStream): Any {
        return try {
            prj.calc()
            MSPDISupport.synchronizeFile(mspdiTemplate, FileOutputStream(exportFile), null, prj)
            exportFile
        } catch (e: FileNotFoundException) {
            e
        }
    }

    /**
     * Write a somewhat valid MS Project XML file with schedule to the specified File.
     *
     * @param prj The Schedule to be saved.
     * @param exportFile The File to save to.
     * @return The export file on success, otherwise the exception that occurred.
     */
    fun doOpenproj(prj: Schedule, exportFile: File): Any {
        // Both calculations run before the output file is opened, so the calculated times and
        // outline numbers read below come from this state.
        prj.calc()
        prj.calcWBS()
        val seri = Xml.newSerializer()
        // An open failure is returned before any XML is written; on success FileOutputStream
        // creates or truncates exportFile.
        val os: OutputStream = try {
            FileOutputStream(exportFile)
        } catch (e: Exception) {
            return e
        }
        try {
            // use closes the stream on both the return inside the block and any exception.
            os.use { out ->
                seri.setOutput(out, "UTF-8")
                seri.startDocument("UTF-8", null)
                // The empty prefix makes NAMESPACE the default namespace, declared on the Project
                // element.
                seri.setPrefix("", NAMESPACE)
                seri.startTag(NAMESPACE, "Project")
                writeTag(seri, "Name", prj.name)
                // Times are stored in seconds and multiplied by 1000 for Date milliseconds, e.g.
                // 86,400 becomes 86,400,000 ms. CreationDate and StartDate both use absoluteTime.
                seri.startTag(NAMESPACE, "CreationDate")
                    .text(MSPDISupport.sDateFormat.format(Date().apply {
                        time = prj.absoluteTime * 1000L
                    }))
                    .endTag(
                        NAMESPACE, "CreationDate"
                    )
                seri.startTag(NAMESPACE, "StartDate")
                    .text(MSPDISupport.sDateFormat.format(Date().apply {
                        time = prj.absoluteTime * 1000L
                    }))
                    .endTag(
                        NAMESPACE, "StartDate"
                    )
                seri.startTag(NAMESPACE, "FinishDate")
                    .text(MSPDISupport.sDateFormat.format(Date().apply {
                        time = prj.maximumTime * 1000L
                    }))
                    .endTag(
                        NAMESPACE, "FinishDate"
                    )
                val extUIDToCalendar = HashMap<Long?, PrjCalendar>()
                val dbIDToCalendar = HashMap<Long?, PrjCalendar>()
                // Both lookup maps must be filled before writeCalendarData, which receives them
                // together.
                prepareCalendars(prj, extUIDToCalendar, dbIDToCalendar)
                MSPDISupport.writeCalendarData(seri, prj, extUIDToCalendar, dbIDToCalendar)
                seri.startTag(NAMESPACE, "Tasks")
                // Fake Main Task to hold items without a WBS parent
                seri.startTag(NAMESPACE, "Task")
                writeTag(seri, "UID", "0")
                writeTag(seri, "ID", "0")
                writeTag(seri, "OutlineNumber", "0")
                writeTag(seri, "OutlineLevel", "0")
                writeTag(seri, "Priority", "500") // Medium
                seri.startTag(NAMESPACE, "Start")
                    .text(MSPDISupport.sDateFormat.format(Date().apply {
                        time = prj.absoluteTime * 1000L
                    }))
                    .endTag(
                        NAMESPACE, "Start"
                    )
                seri.startTag(NAMESPACE, "Finish")
                    .text(MSPDISupport.sDateFormat.format(Date().apply {
                        time = prj.maximumTime * 1000L
                    }))
                    .endTag(
                        NAMESPACE, "Finish"
                    )
                seri.endTag(NAMESPACE, "Task")
                // Sub-Tasks
                for (i in 0 until prj.size()) {
                    seri.startTag(NAMESPACE, "Task")
                    val t = prj.getByPosition(i)
                    writeTag(seri, "UID", t.externalUID.toString())
                    writeTag(seri, "ID", (i + 1).toString())
                    writeTag(seri, "Name", t.name)
                    writeTag(seri, "Type", "1")
                    writeTag(seri, "IsNull", "0")
                    writeTag(seri, "OutlineNumber", t.outlineNumber)
                    writeTag(seri, "OutlineLevel", t.outlineLevel.toString())
                    writeTag(seri, "Priority", "500") // Medium
                    seri.startTag(NAMESPACE, "Start")
                        .text(MSPDISupport.sDateFormat.format(Date().apply {
                            // Each task uses its calculated start and end, also converted from
                            // seconds to milliseconds.
                            time = t.calculatedStartTime * 1000L
                        }))
                        .endTag(NAMESPACE, "Start")
                    seri.startTag(NAMESPACE, "Finish")
                        .text(MSPDISupport.sDateFormat.format(Date().apply {
                            time = t.calculatedEndTime * 1000L
                        }))
                        .endTag(NAMESPACE, "Finish")
                    writeTag(seri, "Duration", MSPDISupport.getDurationString(t.duration))
                    writeTag(seri, "DurationFormat", MSPDISupport.getDurationFormat(t))
                    writeTag(seri, "Milestone", if (t.isMilestone) "1" else "0")
                    writeTag(seri, "FixedCostAccrual", "500")

                    writeTag(seri, "PercentComplete", t.progress.toString())
                    // RemainingDuration repeats the full duration regardless of the
                    // PercentComplete written above.
                    writeTag(seri, "RemainingDuration", MSPDISupport.getDurationString(t.duration))

                    // Write predecessors
                    val preds: List<MSPDISupport.Predecessor> =
                        MSPDISupport.convertConnsToPreds(t.incomingConnection)
                    if (!preds.isEmpty()) {
                        for (p in preds) {
                            // Each incoming connection becomes one PredecessorLink, with UID1 as
                            // the predecessor, plus type and lag.
                            MSPDISupport.writePredecessorLinkEntry(seri, p.UID1, p.type, p.lag)
                        }
                    }
                    seri.endTag(NAMESPACE, "Task")
                }
                seri.endTag(NAMESPACE, "Tasks")

                seri.endTag(NAMESPACE, "Project")
                seri.endDocument()
                return exportFile
            }
        } catch (e: Exception) {
            return e
        }
    }

}
