/*
 * Fills the rows of an overdue-tasks list from ContentValues rows and gives each row a red, yellow
 * or green stoplight. The init block reads the stoplight thresholds once from the default shared
 * preferences. The change methods update both the fields and the stored preferences, and getView
 * reads the fields each time it binds a row. Each row shows the project, task name, finish time,
 * an overdue text and progress. Tasks whose manual start time is 0 also get a cached stop-sign
 * icon.
 */
package de.ixsatro.ttf.current

import android.content.ContentValues
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.TaskEditFragment

import kotlin.math.roundToLong

/**
 * Starts with an empty backing list; row time columns are in seconds and are scaled to
 * milliseconds in getView.
 */
class OverdueAdapter(context: Context) :
    ArrayAdapter<ContentValues>(context, R.layout.overdue_item, ArrayList()) {
    /**
     * Created lazily by getStopSign and shared by every row.
     */
    private var stopSignDrawable: Drawable? = null

    /**
     * These two display flags are kept here and in preferences; getView itself does not read them.
     */
    var isShowGroupTasks: Boolean = true
        private set
    var isShowUnstartedTasks = true
        private set
    /**
     * The light type picks the base time (progress time or finish time), and the modifier type
     * picks how that base is shifted; the time value is in seconds and the percentage value is a
     * percent of the task duration.
     */
    var redLightType: Int = 0
        private set
    var redLightModifierType: Int = 0
        private set
    var redLightModifierTimeValue: Int = 0
        private set
    var redLightModifierPercentageValue: Int = 0
        private set
    var yellowLightType: Int = 0
        private set
    var yellowLightModifierType: Int = 0
        private set
    var yellowLightModifierTimeValue: Int = 0
        private set
    var yellowLightModifierPercentageValue: Int = 0
        private set

    /**
     * Missing keys fall back to the DEFAULT_ constants, so a fresh install uses red on progress
     * time plus a 172800-second offset and yellow on progress time with no modifier.
     */
    init {
        val sharedPreferences = MyApp.getDefaultPrefs()
        this.isShowGroupTasks =
            sharedPreferences.getBoolean(
                PREF_OVERDUE_SHOW_GROUPS,
                true
            )
        this.isShowUnstartedTasks =
            sharedPreferences.getBoolean(
                PREF_OVERDUE_SHOW_UNSTARTED,
                true
            )
        this.redLightType =
            sharedPreferences.getInt(
                PREF_OVERDUE_RED_LIGHT_TYPE,
                DEFAULT_OVERDUE_RED_LIGHT_TYPE
            )
        this.redLightModifierType =
            sharedPreferences.getInt(
                PREF_OVERDUE_RED_MODIFIER_TYPE,
                DEFAULT_OVERDUE_RED_MODIFIER_TYPE
            )
        this.redLightModifierTimeValue =
            sharedPreferences.getInt(
                PREF_OVERDUE_RED_MODIFIER_TIME_VALUE,
                DEFAULT_OVERDUE_RED_MODIFIER_TIME_VALUE
            )
        this.redLightModifierPercentageValue =
            sharedPreferences.getInt(
                PREF_OVERDUE_RED_MODIFIER_PERCENTAGE_VALUE,
                DEFAULT_OVERDUE_RED_MODIFIER_PERCENTAGE_VALUE
            )
        this.yellowLightType =
            sharedPreferences.getInt(
                PREF_OVERDUE_YELLOW_LIGHT_TYPE,
                DEFAULT_OVERDUE_YELLOW_LIGHT_TYPE
            )
        this.yellowLightModifierType =
            sharedPreferences.getInt(
                PREF_OVERDUE_YELLOW_MODIFIER_TYPE,
                DEFAULT_OVERDUE_YELLOW_MODIFIER_TYPE
            )
        this.yellowLightModifierTimeValue =
            sharedPreferences.getInt(
                PREF_OVERDUE_YELLOW_MODIFIER_TIME_VALUE,
                DEFAULT_OVERDUE_YELLOW_MODIFIER_TIME_VALUE
            )
        this.yellowLightModifierPercentageValue =
            sharedPreferences.getInt(
                PREF_OVERDUE_YELLOW_MODIFIER_PERCENTAGE_VALUE,
                DEFAULT_OVERDUE_YELLOW_MODIFIER_PERCENTAGE_VALUE
            )
    }

    /**
     * The preference write is asynchronous via apply, and the list is not redrawn here, so rows
     * show the new thresholds the next time getView runs.
     */
    fun changeRedLightData(
        lightType: Int, modifierType: Int,
        modifierTimeValue: Int, modifierPercentageValue: Int
    ) {
        this.redLightType = lightType
        this.redLightModifierType = modifierType
        this.redLightModifierTimeValue = modifierTimeValue
        this.redLightModifierPercentageValue = modifierPercentageValue

        MyApp.getDefaultPrefs().edit()
            .putInt(
            PREF_OVERDUE_RED_LIGHT_TYPE,
            lightType
        )
            .putInt(
            PREF_OVERDUE_RED_MODIFIER_TYPE,
            modifierType
        )
            .putInt(
            PREF_OVERDUE_RED_MODIFIER_TIME_VALUE,
            modifierTimeValue
        )
            .putInt(
            PREF_OVERDUE_RED_MODIFIER_PERCENTAGE_VALUE,
            modifierPercentageValue
        )
            .apply()
    }

    /**
     * Same as changeRedLightData, but for the yellow threshold and its preference keys.
     */
    fun changeYellowLightData(
        lightType: Int, modifierType: Int,
        modifierTimeValue: Int, modifierPercentageValue: Int
    ) {
        this.yellowLightType = lightType
        this.yellowLightModifierType = modifierType
        this.yellowLightModifierTimeValue = modifierTimeValue
        this.yellowLightModifierPercentageValue = modifierPercentageValue
        MyApp.getDefaultPrefs().edit()
            .putInt(
            PREF_OVERDUE_YELLOW_LIGHT_TYPE,
            lightType
        )
            .putInt(
            PREF_OVERDUE_YELLOW_MODIFIER_TYPE,
            modifierType
        )
            .putInt(
            PREF_OVERDUE_YELLOW_MODIFIER_TIME_VALUE,
            modifierTimeValue
        )
            .putInt(
            PREF_OVERDUE_YELLOW_MODIFIER_PERCENTAGE_VALUE,
            modifierPercentageValue
        )
            .apply()
    }

    /**
     * Stores the flag both in memory and in preferences.
     */
    fun changeShowGroupTasks(sg: Boolean) {
        this.isShowGroupTasks = sg
        MyApp.getDefaultPrefs().edit()
            .putBoolean(
            PREF_OVERDUE_SHOW_GROUPS,
            sg
        )
            .apply()
    }

    fun changeUnstartedTasks(s: Boolean) {
        this.isShowUnstartedTasks = s
        MyApp.getDefaultPrefs().edit()
            .putBoolean(
            PREF_OVERDUE_SHOW_UNSTARTED,
            s
        )
            .apply()
    }

    /**
     * The first call fixes both the drawable and its bounds; later calls return the same instance
     * at the first size, even if a different size is passed.
     */
    private fun getStopSign(ctx: Context, size: Int): Drawable? {
        if (stopSignDrawable == null) {
            stopSignDrawable = ResourcesCompat.getDrawable(
                ctx.resources,
                R.drawable.ic_stop_sign, ctx.theme
            )
            // Bounds are required because setCompoundDrawables, unlike its WithIntrinsicBounds
            // variant, draws the drawable at its current bounds.
            stopSignDrawable?.setBounds(0, 0, size, size)
        }
        return stopSignDrawable
    }

    /**
     * Reuses convertView when one is given and otherwise inflates overdue_item.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                .inflate(R.layout.overdue_item, parent, false)
        }

        val itemValues = getItem(position)
        if (itemValues != null) {
            val name = itemValues.getAsString("name")
            val project = itemValues.getAsString("project")
            val importantValue = itemValues.getAsInteger("manual")
            val important = importantValue != null && 1 == importantValue
            val duration = itemValues.getAsLong("duration")
            val endTime = 1000L * itemValues.getAsLong("endtime")

            // An endtime of 0 means no fixed end, so the end is derived from starttime plus
            // duration; for example, starttime 1000 s and duration 3600 s give 4600000 ms.
            val calculatedEndTime = if (endTime == 0L) 1000L *
                    (duration + itemValues.getAsLong("starttime")) else endTime

            val progressTime = 1000L * itemValues.getAsLong("progress_time")
            val progress = itemValues.getAsInteger("progress")

            // Any non-null manual_starttime counts as a manual start; the value 0 further marks a
            // manual task that has not begun.
            val isStartedManually =
                itemValues.getAsString("manual_starttime") != null

            val now = System.currentTimeMillis()

            // Only important tasks (manual == 1) can use the progress time; all others use the
            // finish time.
            val red = if (redLightType == LIGHT_TYPE_PROGRESS_TIME && important)
                progressTime else calculatedEndTime
            val yellow: Long
            if (important) {
                yellow = if (yellowLightType == LIGHT_TYPE_PROGRESS_TIME) progressTime else calculatedEndTime
            } else {
                // Non-important tasks turn yellow once 20% of the duration remains; a duration of
                // 3600 s gives 720 s, so yellow starts 720000 ms before the end.
                yellow = calculatedEndTime - 1000L * (0.2f * duration).roundToLong()
            }

            // duration is stored in seconds, the compared times are in milliseconds
            var redModifierValue = 0L
            // Modifiers apply only to important tasks, and MOD_TYPE_UNMODIFIED matches no branch,
            // which leaves 0. For example, an offset of 172800 adds 172800000 ms, and 20 percent
            // of a 3600 s duration adds 720000 ms.
            if (important) {
                when {
                    redLightModifierType == MOD_TYPE_TIME_OFFSET -> redModifierValue =
                        1000L * redLightModifierTimeValue
                    redLightModifierType == MOD_TYPE_TIME_PERCENTAGE -> redModifierValue =
                        (1000L * redLightModifierPercentageValue * duration / 100L)
                }
            }

            // Computed the same way as the red modifier, but from the yellow settings.
            var yellowModifierValue = 0L
            if (important) {
                when {
                    yellowLightModifierType == MOD_TYPE_TIME_OFFSET -> yellowModifierValue =
                        1000L * yellowLightModifierTimeValue
                    yellowLightModifierType == MOD_TYPE_TIME_PERCENTAGE -> yellowModifierValue =
                        (1000L * yellowLightModifierPercentageValue * duration / 100L)
                }
            }

            val stoplightLevel: Int
            when {
                // Red is checked first, so a row past both thresholds shows red; a positive
                // modifier delays each change.
                red + redModifierValue < now -> stoplightLevel = RED_LEVEL
                yellow + yellowModifierValue < now -> stoplightLevel = YELLOW_LEVEL
                else -> stoplightLevel = GREEN_LEVEL
            }

            val ampel = convertView!!.findViewById<ImageView>(R.id.ampel)
            // The level constants go to setImageLevel, so the ampel drawable picks its image by
            // level: 0 for red, 1 for yellow and 2 for green.
            ampel.setImageLevel(stoplightLevel)
            val pro = convertView.findViewById<TextView>(R.id.project)
            pro.text = project

            val task = convertView.findViewById<TextView>(R.id.task)
            task.text = name
            // The icon is sized to the task text size in pixels; other rows set it to null so a
            // recycled view does not keep an old icon.
            val stopSign = if (isStartedManually && itemValues.getAsInteger("manual_starttime") == 0)
                getStopSign(context, task.textSize.toInt()) else null
            task.setCompoundDrawables(stopSign, null, null, null)

            val endTimeTV = convertView.findViewById<TextView>(R.id.finish_time)
            endTimeTV.text = convertView.context.getString(
                R.string.finishes,
                DateUtils.formatDateTime(context, calculatedEndTime, DATEUTILS_FORMAT)
            )

            val progressTimeTV = convertView.findViewById<TextView>(R.id.progress_time)
            val time: String
            // For automatic tasks, overdue time counts from the progress time if the task is
            // important and from the end otherwise. Manual tasks that have not begun show a fixed
            // text, and other manual tasks count from the end; spans are reported in hours or
            // coarser units.
            if (!isStartedManually) {
                time = DateUtils.getRelativeTimeSpanString(
                    (if (important) progressTime else calculatedEndTime),
                    System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS
                ).toString()
            } else if (itemValues.getAsInteger("manual_starttime") == 0) {
                time = context.getString(R.string.task_has_not_started)
            } else {
                time = DateUtils.getRelativeTimeSpanString(
                    calculatedEndTime,
                    System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS
                ).toString()
            }
            progressTimeTV.text = convertView.context.getString(R.string.overdue_s, time)

            val progressTV = convertView.findViewById<TextView>(R.id.progress)
            progressTV.text = TaskEditFragment.progressToString(progress)
        }
        return convertView!!
    }

    /**
     * Returns the row's _id column, or -1 when the row or the column is missing.
     */
    override fun getItemId(position: Int): Long {
        val values = getItem(position)
        return values?.getAsLong("_id") ?: -1
    }

    companion object {
        /**
         * Shows the date and time with an abbreviated month and is used for the finish-time text.
         */
        const val DATEUTILS_FORMAT = DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
        const val LIGHT_TYPE_PROGRESS_TIME = 0
        const val LIGHT_TYPE_FINISH_TIME = 1
        const val GREEN_LEVEL = 2
        const val YELLOW_LEVEL = 1
        const val RED_LEVEL = 0
        private const val MOD_TYPE_UNMODIFIED = 0
        const val MOD_TYPE_TIME_OFFSET = 1
        const val MOD_TYPE_TIME_PERCENTAGE = 2
        const val PREF_OVERDUE_SHOW_GROUPS = "overdue_show_groups"
        const val PREF_OVERDUE_SHOW_UNSTARTED = "overdue_show_unstarted"
        const val PREF_OVERDUE_RED_LIGHT_TYPE = "overdue_red_type"
        const val PREF_OVERDUE_RED_MODIFIER_TYPE = "overdue_red_mod_type"
        const val PREF_OVERDUE_RED_MODIFIER_TIME_VALUE = "overdue_red_mod_value"
        const val PREF_OVERDUE_RED_MODIFIER_PERCENTAGE_VALUE = "overdue_red_mod_perc_value"
        const val PREF_OVERDUE_YELLOW_LIGHT_TYPE = "overdue_yellow_type"
        const val PREF_OVERDUE_YELLOW_MODIFIER_TYPE = "overdue_yellow_mod_type"
        const val PREF_OVERDUE_YELLOW_MODIFIER_TIME_VALUE = "overdue_yellow_mod_value"
        const val PREF_OVERDUE_YELLOW_MODIFIER_PERCENTAGE_VALUE = "overdue_yellow_mod_perc_value"

        /**
         * The default red threshold is the progress time plus a 172800-second offset, which is 48
         * hours.
         */
        const val DEFAULT_OVERDUE_RED_LIGHT_TYPE = LIGHT_TYPE_PROGRESS_TIME
        const val DEFAULT_OVERDUE_RED_MODIFIER_TYPE = MOD_TYPE_TIME_OFFSET
        const val DEFAULT_OVERDUE_RED_MODIFIER_TIME_VALUE = 172800
        const val DEFAULT_OVERDUE_RED_MODIFIER_PERCENTAGE_VALUE = 20

        const val DEFAULT_OVERDUE_YELLOW_LIGHT_TYPE = LIGHT_TYPE_PROGRESS_TIME
        const val DEFAULT_OVERDUE_YELLOW_MODIFIER_TYPE = MOD_TYPE_UNMODIFIED
        const val DEFAULT_OVERDUE_YELLOW_MODIFIER_TIME_VALUE = 0
        const val DEFAULT_OVERDUE_YELLOW_MODIFIER_PERCENTAGE_VALUE = 0
    }
}
