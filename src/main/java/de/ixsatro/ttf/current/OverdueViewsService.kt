/*
 * Supplies the rows of a home-screen list widget that shows overdue tasks. On each refresh,
 * onDataSetChanged copies every row of the overdue-task query into mValues and reloads the red and
 * yellow threshold preferences. getCount, getViewAt and getItemId then read that snapshot under
 * the same lock. getViewAt turns one row into an item layout with a traffic-light icon, project,
 * task and time texts, and click extras that are merged into the list's template from
 * OverdueWidgetProvider. The colour depends on thresholds loaded by the latest onDataSetChanged,
 * so the factory shows nothing meaningful before that first refresh.
 */
package de.ixsatro.ttf.current

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.format.DateUtils
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.appcompat.content.res.AppCompatResources

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.TaskEditFragment
import de.ixsatro.ttf.gantt.colors.Colors

import kotlin.math.roundToLong

class OverdueViewsService : RemoteViewsService() {
    /**
     * Each call builds a fresh factory with an empty list, which stays empty until
     * onDataSetChanged fills it.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return DashboardRemoteViewsFactory(this@OverdueViewsService)
    }

    inner class DashboardRemoteViewsFactory(private val context: Context) : RemoteViewsFactory {
        private val mLoadingText: String = context.getString(R.string.loading_data)
        /**
         * One ContentValues per query row; the list is also the lock object that guards every read
         * and write across the factory's callbacks.
         */
        private val mValues: MutableList<ContentValues> = arrayListOf()

        /**
         * Threshold settings loaded in onDataSetChanged. Modifier type 0 adds nothing, 1 adds a
         * fixed number of seconds, and 2 adds a percentage of the task duration.
         */
        private var redLightModifierPercentageValue = 0
        private var redLightModifierTimeValue = 0
        private var redLightModifierType = 0
        private var redLightType = 0

        private var yellowLightModifierPercentageValue = 0
        private var yellowLightModifierTimeValue = 0
        private var yellowLightModifierType = 0
        private var yellowLightType = 0

        private var mAmpelRed: Bitmap? = null
        private var mAmpelYellow: Bitmap? = null
        private var mAmpelGreen: Bitmap? = null

        private fun vectorToBitmap(context: Context, resVector: Int): Bitmap? {
            var bitmap: Bitmap? = null
            val drawable = AppCompatResources.getDrawable(context, resVector)
            if (drawable != null) {
                bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
            return bitmap
        }

        override fun onCreate() {

        }

        override fun onDataSetChanged() {
            val prefs = MyApp.getDefaultPrefs()

            // The list is cleared and refilled inside one lock, so a concurrent getCount or
            // getViewAt never sees a half-built list.
            synchronized(mValues) {
                mValues.clear()
                val sync: Boolean = prefs.getBoolean("overdue_show_groups", true)
                val showNotStarted: Boolean = prefs.getBoolean("overdue_show_unstarted", true)
                // use closes the cursor when the loop ends, which is why each row is copied into
                // its own ContentValues.
                DB.get().queryOverdueTasks(true, sync, showNotStarted).use { cursor ->
                    val numColumns = cursor.columnCount
                    while (cursor.moveToNext()) {
                        val values = ContentValues(numColumns)
                        DatabaseUtils.cursorRowToContentValues(cursor, values)
                        mValues.add(values)
                    }
                }
            }

            redLightType =
                prefs.getInt("overdue_red_type", 0)
            redLightModifierType = prefs.getInt(
                "overdue_red_mod_type",
                1
            ) // 0 = None 1 = Time 2 = Percentage
            // Stored in seconds and multiplied by 1000 in getViewAt. Since the red modifier type
            // defaults to 1, a manual task by default turns red only 172800 s (48 hours) after its
            // red reference time.
            redLightModifierTimeValue =
                prefs.getInt("overdue_red_mod_value", 172800) // Default  48h
            redLightModifierPercentageValue =
                prefs.getInt("overdue_red_mod_perc_value", 20) // Default 20%

            yellowLightType =
                prefs.getInt("overdue_yellow_type", 0)
            yellowLightModifierType = prefs.getInt(
                "overdue_yellow_mod_type",
                0
            ) // 0 = None 1 = Time 2 = Percentage
            yellowLightModifierTimeValue =
                prefs.getInt("overdue_yellow_mod_value", 0) // Default 0h
            yellowLightModifierPercentageValue =
                prefs.getInt("overdue_yellow_mod_perc_value", 0) // Default 0%
        }

        override fun onDestroy() {

        }

        override fun getCount(): Int {
            var size: Int
            synchronized(mValues) {
                size = mValues.size
            }
            return size
        }

        override fun getViewAt(position: Int): RemoteViews {
            val row = RemoteViews(context.packageName, R.layout.overdue_item)
            synchronized(mValues) {
                // Positions past the end, possible if the list shrank between getCount and this
                // call, get an unfilled item layout.
                if (position < mValues.size) {
                    val values = mValues[position]
                    // endtime and progress_time are stored in seconds and scaled to milliseconds
                    // for comparison with currentTimeMillis; a null in either column throws here.
                    val endTime = values.getAsLong("endtime")!! * 1000L
                    val progressTime = values.getAsLong("progress_time")!!.times(1000L)
                    val progress = values.getAsInteger("progress")
                    val manual = values.getAsInteger("manual") == 1
                    val duration = values.getAsInteger("duration")
                    // True whenever the column holds any value, including 0; the 0 case is told
                    // apart when the interval text is built.
                    val manualScheduled = values.get("manual_starttime") != null
                    val now = System.currentTimeMillis()

                    // Calculate traffic light color
                    var redLight: Long
                    // For manual tasks, red type 0 measures against the progress time. Any other
                    // red type, and every non-manual task, uses the end time.
                    if (redLightType == 0) {
                        if (manual) {
                            redLight = progressTime
                        } else {
                            redLight = endTime
                        }
                    } else {
                        redLight = endTime
                    }

                    // Non-manual tasks turn yellow once 80% of the duration has passed. For
                    // example, a duration of 3600 s gives 720 s, so yellowLight is endTime minus
                    // 720000 ms.
                    var yellowLight: Long
                    if (manual) {
                        if (yellowLightType == 0) {
                            yellowLight = progressTime
                        } else {
                            yellowLight = endTime
                        }
                    } else {
                        // Assume 80% progress
                        yellowLight = endTime - (duration!!.toFloat() * 0.2f).roundToLong() * 1000L
                    }

                    // Span extensions apply only to manual tasks; non-manual tasks switch exactly
                    // at their reference times. Percentage mode clamps the percentage to 0..100,
                    // so 20% of a 36000 s duration adds 20*36000*1000/100 = 7200000 ms.
                    var yellowSpanAdd: Long = 0
                    if (manual) {
                        if (yellowLightModifierType != 0) {
                            if (yellowLightModifierType == 1) {
                                yellowSpanAdd = yellowLightModifierTimeValue * 1000L
                            } else if (yellowLightModifierType == 2) {
                                val percent = yellowLightModifierPercentageValue.coerceIn(0, 100).toLong()
                                yellowSpanAdd = percent * duration!! * 1000L / 100
                            }
                        }
                    }

                    var redSpanAdd: Long = 0
                    if (manual) {
                        if (redLightModifierType != 0) {
                            if (redLightModifierType == 1) {
                                redSpanAdd = redLightModifierTimeValue * 1000L
                            } else if (redLightModifierType == 2) {
                                val percent = redLightModifierPercentageValue.coerceIn(0, 100).toLong()
                                redSpanAdd = percent * duration!! * 1000L / 100
                            }
                        }
                    }

                    var light: Int
                    // Red is tested first, so a row past both thresholds shows red; yellow applies
                    // only while the red threshold still lies ahead.
                    if (redLight + redSpanAdd < now) {
                        light = 0 // red
                    } else if (yellowLight + yellowSpanAdd < now) {
                        light = 1 // yellow
                    } else {
                        light = 2 // green
                    }

                    // Set traffic light color
                    row.setImageViewResource(
                        R.id.ampel, when (light) {
                            0 -> R.drawable.ic_ampel_rot
                            1 -> R.drawable.ic_ampel_gelb
                            else -> R.drawable.ic_ampel_gruen
                        }
                    )

                    val textColor: Int = Colors.getColor(4)
                    row.setTextColor(R.id.project, textColor)
                    row.setTextColor(R.id.task, textColor)
                    row.setTextColor(R.id.finish_time, textColor)
                    row.setTextColor(R.id.progress_time, textColor)
                    row.setTextColor(R.id.progress, textColor)


                    row.setTextViewText(R.id.project, values.getAsString("project"))
                    row.setTextViewText(R.id.task, values.getAsString("name"))

                    // The finish line always shows the end time, even for manual tasks whose
                    // colour was based on the progress time.
                    val endTimeText: String =
                        context.getString(
                            R.string.finishes, DateUtils.formatDateTime(
                                context,
                                endTime,
                                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_ALL
                            )
                        )
                    row.setTextViewText(R.id.finish_time, endTimeText)

                    var interval: String
                    // Without a manual start time, the interval counts from the progress time for
                    // manual tasks and from the end time otherwise. A stored start time of 0 shows
                    // the not-started text, and any other start time counts from the end time.
                    if (!manualScheduled) {
                        interval = DateUtils.getRelativeTimeSpanString(
                            (if (manual)
                                progressTime
                                else endTime), System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS
                        ).toString()
                    } else {
                        // Shadows the Boolean above with the column's integer value.
                        val manualScheduled = values.getAsInteger("manual_starttime")
                        if (manualScheduled != null && manualScheduled == 0) {
                            interval = context.getString(R.string.task_has_not_started)
                        } else {
                            interval = DateUtils.getRelativeTimeSpanString(
                                endTime,
                                System.currentTimeMillis(),
                                DateUtils.HOUR_IN_MILLIS
                            )
                                .toString()
                        }
                    }

                    val progressTimeText: String = context.getString(R.string.overdue_s, interval)

                    row.setTextViewText(R.id.progress_time, progressTimeText)
                    row.setTextViewText(
                        R.id.progress,
                        TaskEditFragment.progressToString(progress!!)
                    )

                    // Set item click data
                    val clickIntent = Intent()
                    // These extras are merged into the PendingIntent template that
                    // OverdueWidgetProvider sets on the list, so a tap opens MainActivity with
                    // this row's schedule id, task id and manual flag.
                    clickIntent.putExtra("scheduleid", values.getAsLong("scheduleid")!!)
                    clickIntent.putExtra("taskid", values.getAsLong("_id")!!)
                    clickIntent.putExtra("manual", manual)
                    row.setOnClickFillInIntent(R.id.urgent_item, clickIntent)
                }
            }

            return row
        }

        override fun getLoadingView(): RemoteViews {
            val view =
                RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
            // Shown by the host while getViewAt is still building a row, with the same text colour
            // as the items.
            view.setTextViewText(android.R.id.text1, mLoadingText)
            view.setTextColor(android.R.id.text1, Colors.getColor(4))
            return view
        }

        /**
         * Every row uses the same overdue_item layout.
         */
        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getItemId(position: Int): Long {
            synchronized(mValues) {
                if (position < mValues.size) {
                    // Ids come from the task's _id column, matching hasStableIds; -1 marks a
                    // position beyond the current snapshot.
                    return mValues[position].getAsLong("_id")!!
                }
                return -1
            }
        }

        override fun hasStableIds(): Boolean {
            return true
        }


    }
}
