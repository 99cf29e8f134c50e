/*
 * Looks up the Gantt chart's colors by a numeric type, separately for day and night, and lets them
 * be changed. A stored color is read from the app's default shared preferences under a per-mode
 * key. When none is stored, it falls back to a color resource that is loaded on first use and then
 * cached. The type constants index four parallel arrays, so each array must keep the same order.
 * Night mode comes from an override when one is set, otherwise from Utils, and a float darken
 * factor is persisted alongside the colors.
 */
package de.ixsatro.ttf.gantt.colors

import android.content.res.Configuration
import android.content.res.Resources

import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.util.Utils

object Colors {
    const val BACKGROUND_COLOR = 0
    const val LINE_COLOR = 1
    const val FREE_COLOR = 2
    const val NOW_LINE_COLOR = 3
    const val TEXT_COLOR = 4

    const val PROGRESS_COLOR = 5
    const val MANUAL_COLOR = 6

    /**
     * Valid type indices are 0 through 6, which matches the length of each key and resource array
     * below. A new type needs an entry at the same index in all four arrays, and the end of this
     * range must move with it.
     */
    private val TYPE_RANGE = 0..MANUAL_COLOR

    private val KEYS_DAY = arrayOf(
        "gantt_bkg_color",
        "gantt_line_color",
        "gantt_free_time_color",
        "gantt_now_line_color",
        "task_test_color",
        "task_progress_color",
        "manual_border_color"
    )

    private val KEYS_NIGHT = arrayOf(
        "gantt_bkg_color.night",
        "gantt_line_color.night",
        "gantt_free_time_color.night",
        "gantt_now_line_color.night",
        "task_test_color.night",
        "task_progress_color.night",
        "manual_border_color.night"
    )

    private val RES_KEYS_DAY = arrayOf(
        R.color.gantt_background,
        R.color.gantt_line,
        R.color.gantt_free,
        R.color.gantt_now,
        R.color.gantt_text,
        R.color.gantt_progress,
        R.color.gantt_border,
    )
    private val RES_KEYS_NIGHT = arrayOf(
        R.color.gantt_background_night,
        R.color.gantt_line_night,
        R.color.gantt_free_night,
        R.color.gantt_now_night,
        R.color.gantt_text_night,
        R.color.gantt_progress_night,
        R.color.gantt_border_night,
    )

    /**
     * Empty means the defaults are not loaded yet; initDefaultColors fills both lists on the first
     * lookup.
     */
    private var DEFAULT_COLOR_DAY: List<Int> = emptyList()
    private var DEFAULT_COLOR_NIGHT: List<Int> = emptyList()

    /**
     * A value of 0 means follow Utils.isNightMode(). Any value other than 0, UI_MODE_NIGHT_YES or
     * UI_MODE_NIGHT_NO throws IllegalArgumentException and leaves the old value in place.
     */
    var overrideNightMode = 0
        set(value) {
            if (value != 0 && value != Configuration.UI_MODE_NIGHT_YES && value != Configuration.UI_MODE_NIGHT_NO)
                throw IllegalArgumentException()
            field = value
        }

    @JvmStatic
    fun isNightMode() = if (overrideNightMode == 0) Utils.isNightMode() else overrideNightMode == Configuration.UI_MODE_NIGHT_YES

    private fun isColorType(type: Int) = type in TYPE_RANGE

    private fun getKeys(isNight : Boolean) = if (isNight) KEYS_NIGHT else KEYS_DAY

    private fun initDefaultColors() {
        // If either list is empty, both are reloaded. Once loaded, they are reused for the life of
        // the process.
        if (DEFAULT_COLOR_NIGHT.isEmpty() || DEFAULT_COLOR_DAY.isEmpty()) {
            // Prepare default values
            val resources = MyApp.getInstance().resources
            // A null theme means the colors are resolved without any theme.
            fun getColors(colorRes : Array<Int>, theme : Resources.Theme?) = colorRes.map {resources.getColor(it, theme)}

            DEFAULT_COLOR_NIGHT = getColors(RES_KEYS_NIGHT, null)
            DEFAULT_COLOR_DAY = getColors(RES_KEYS_DAY, null)
        }
    }
    /**
     * run on the Unit result only ensures initialization happens before the list is chosen.
     */
    private fun getDefaulColors(isNight: Boolean) = initDefaultColors().run {if (isNight) DEFAULT_COLOR_NIGHT else DEFAULT_COLOR_DAY}

    @JvmStatic
    fun getColor(type: Int) = getColor(type, isNightMode())

    @JvmStatic
    fun getColor(type: Int, isNight: Boolean): Int {
        if (!isColorType(type))
            throw IllegalArgumentException()

        val prefs = MyApp.getDefaultPrefs()
        val keys = getKeys(isNight)
        val defaultColors = getDefaulColors(isNight)
        // A stored preference overrides the resource default. For example, FREE_COLOR (2) at night
        // reads "gantt_free_time_color.night". If that key is unset, it returns
        // DEFAULT_COLOR_NIGHT[2], which comes from R.color.gantt_free_night.
        return prefs.getInt(keys[type], defaultColors[type])
    }

    fun getDefaultColor(type: Int, isNight: Boolean): Int {
        if (!isColorType(type))
            throw IllegalArgumentException()

        // Ignores anything stored in preferences and returns the resource color only.
        return getDefaulColors(isNight)[type]
    }

    fun setColor(type: Int, color: Int, isNight: Boolean) {
        if (!isColorType(type))
            throw IllegalArgumentException()
        val key = getKeys(isNight)[type]

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getColor sees the new value.
        MyApp.getDefaultPrefs()
            .edit()
            .putInt(key, color)
            .apply()
    }

    /**
     * Returned when no factor has been stored. The setter below accepts any float without a range
     * check.
     */
    private const val DEFAULT_TASK_COLOR_NIGHT_DARKEN_FACTOR = 0.8F
    private const val KEY_TASK_COLOR_NIGHT_DARKEN_FACTOR = "de.ixsatro.tt.gantt.colors.darken_factor"
    @JvmStatic
    fun getTaskColorNightDarkenFactor(): Float = MyApp.getDefaultPrefs().getFloat(KEY_TASK_COLOR_NIGHT_DARKEN_FACTOR, DEFAULT_TASK_COLOR_NIGHT_DARKEN_FACTOR)
    @JvmStatic
    fun setTaskColorNightDarkenFactor(value : Float) = MyApp.getDefaultPrefs()
        .edit()
        .putFloat(KEY_TASK_COLOR_NIGHT_DARKEN_FACTOR, value)
        .apply()
}
