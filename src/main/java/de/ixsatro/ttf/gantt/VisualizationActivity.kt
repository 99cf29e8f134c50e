/*
 * Lets the user tune the Gantt chart's look while previewing it on a live GanttView that shows a
 * standard sample schedule. Each control is loaded from preferences or from shared Colors/TaskView
 * state, and its listener writes the new value back and asks the chart to redraw through
 * updateColors or scheduleChanged. Color picking and color resetting both go through onClick,
 * which resolves the button id in two lookup maps to a color type and a day/night flag. The
 * day/night tabs force Colors into one mode while editing, and leaving through back sets that
 * override back to undefined. mGantt must be set up in onCreate before the init helpers run,
 * because several of them call into it straight away.
 */
package de.ixsatro.ttf.gantt

import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import de.devmil.common.ui.color.ColorSelectorDialog
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.gantt.colors.Colors
import de.ixsatro.ttf.gantt.colors.Palette
import de.ixsatro.ttf.util.Utils
import kotlin.math.roundToInt

/**
 * Acting as the click listener lets one handler, onClick, serve all 28 color and reset buttons
 * that onCreate registers.
 */
class VisualizationActivity : ThemedActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate before any control is initialised; every listener below dereferences
     * it.
     */
    private lateinit var mGantt: GanttView

    // color button id -> (color type, night)
    private val buttonIdToColorId = mapOf(
        R.id.gantt_color_day to (0 to false),
        R.id.task_color_day to (1 to false),
        R.id.free_time_color_day to (2 to false),
        R.id.now_line_color_day to (3 to false),
        R.id.text_color_day to (4 to false),
        R.id.progress_color_day to (5 to false),
        R.id.manual_border_color_day to (6 to false),
        R.id.gantt_color_night to (0 to true),
        R.id.task_color_night to (1 to true),
        R.id.free_time_color_night to (2 to true),
        R.id.now_line_color_night to (3 to true),
        R.id.text_color_night to (4 to true),
        R.id.progress_color_night to (5 to true),
        R.id.manual_border_color_night to (6 to true)
    )

    // reset button id -> ((color type, night), color button id)
    private val resetButtonIdToColorId = mapOf(
        R.id.gantt_color_reset to (0 to false to R.id.gantt_color_day),
        R.id.task_color_reset to (1 to false to R.id.task_color_day),
        R.id.free_time_color_reset to (2 to false to R.id.free_time_color_day),
        R.id.now_line_color_reset to (3 to false to R.id.now_line_color_day),
        R.id.text_color_reset to (4 to false to R.id.text_color_day),
        R.id.progress_color_reset to (5 to false to R.id.progress_color_day),
        R.id.manual_border_color_reset to (6 to false to R.id.manual_border_color_day),
        R.id.gantt_color_night_reset to (0 to true to R.id.gantt_color_night),
        R.id.task_color_night_reset to (1 to true to R.id.task_color_night),
        R.id.free_time_color_night_reset to (2 to true to R.id.free_time_color_night),
        R.id.now_line_color_night_reset to (3 to true to R.id.now_line_color_night),
        R.id.text_color_night_reset to (4 to true to R.id.text_color_night),
        R.id.progress_color_night_reset to (5 to true to R.id.progress_color_night),
        R.id.manual_border_color_night_reset to (6 to true to R.id.manual_border_color_night)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gantt_visualization)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        toolbar?.setTitle(R.string.visualization)
        setSupportActionBar(toolbar)
        val layout: DrawerLayout = findViewById(R.id.drawer_layout)
        // The drawer indicator is turned off, so the toolbar shows an up arrow whose click goes to
        // the back dispatcher and runs the same callback as the system back key.
        val toggle = ActionBarDrawerToggle(
            this, layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        layout.addDrawerListener(toggle)
        toggle.setToolbarNavigationClickListener { onBackPressedDispatcher.onBackPressed() }
        toggle.setDrawerIndicatorEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Setting the override back to undefined undoes the forced mode the tabs chose, so it does
        // not stay active after this screen finishes.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Colors.overrideNightMode = Configuration.UI_MODE_NIGHT_UNDEFINED
                    finish()
                }
            })

        // None of these buttons has its own handler; onClick tells them apart only by looking the
        // id up in the two maps.
        findViewById<View>(R.id.task_color_day).setOnClickListener(this)
        findViewById<View>(R.id.task_color_reset).setOnClickListener(this)
        findViewById<View>(R.id.text_color_day).setOnClickListener(this)
        findViewById<View>(R.id.text_color_reset).setOnClickListener(this)
        findViewById<View>(R.id.gantt_color_day).setOnClickListener(this)
        findViewById<View>(R.id.gantt_color_reset).setOnClickListener(this)
        findViewById<View>(R.id.progress_color_day).setOnClickListener(this)
        findViewById<View>(R.id.progress_color_reset).setOnClickListener(this)
        findViewById<View>(R.id.manual_border_color_day).setOnClickListener(this)
        findViewById<View>(R.id.manual_border_color_reset).setOnClickListener(this)
        findViewById<View>(R.id.free_time_color_day).setOnClickListener(this)
        findViewById<View>(R.id.free_time_color_reset).setOnClickListener(this)
        findViewById<View>(R.id.now_line_color_day).setOnClickListener(this)
        findViewById<View>(R.id.now_line_color_reset).setOnClickListener(this)

        findViewById<View>(R.id.task_color_night).setOnClickListener(this)
        findViewById<View>(R.id.task_color_night_reset).setOnClickListener(this)
        findViewById<View>(R.id.text_color_night).setOnClickListener(this)
        findViewById<View>(R.id.text_color_night_reset).setOnClickListener(this)
        findViewById<View>(R.id.gantt_color_night).setOnClickListener(this)
        findViewById<View>(R.id.gantt_color_night_reset).setOnClickListener(this)
        findViewById<View>(R.id.progress_color_night).setOnClickListener(this)
        findViewById<View>(R.id.progress_color_night_reset).setOnClickListener(this)
        findViewById<View>(R.id.manual_border_color_night).setOnClickListener(this)
        findViewById<View>(R.id.manual_border_color_night_reset).setOnClickListener(this)
        findViewById<View>(R.id.free_time_color_night).setOnClickListener(this)
        findViewById<View>(R.id.free_time_color_night_reset).setOnClickListener(this)
        findViewById<View>(R.id.now_line_color_night).setOnClickListener(this)
        findViewById<View>(R.id.now_line_color_night_reset).setOnClickListener(this)

        val views = findViewById<View>(R.id.views)
        // The chart previews a sample schedule, so the settings can be seen without user data.
        val st = Utils.getStdScheduleWithCalendar2()
        mGantt = findViewById(R.id.gantt)
        mGantt.setSchedule(st)
        // The zoom is reset to factor 1 at start time 0, then zoomed in one step after the display
        // density is applied.
        mGantt.setZoomFactorAndStarttime(1f, 0)
        mGantt.setDisplayDensity(displayDensity)
        mGantt.zoomIn()
        // The clicked row's adapter id is used as the group id to collapse or expand, and
        // scheduleChanged makes the chart rebuild its rows.
        mGantt.listView!!.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, _: Int, id: Long ->
                st.toggleGroupCollapsed(id)
                mGantt.scheduleChanged()
            }
        mGantt.enableTimeline()

        // Each picker button shows the current color for its type and mode, while each reset
        // button shows the default it would restore.
        for ((buttonId, colorPair) in buttonIdToColorId) {
            updateButtonColor(buttonId, Colors.getColor(colorPair.first, colorPair.second))
        }
        for ((buttonId, resetInfo) in resetButtonIdToColorId) {
            updateButtonColor(buttonId, Colors.getDefaultColor(resetInfo.first.first, resetInfo.first.second))
        }
        // Each helper fills its controls from stored values and then attaches listeners that save
        // changes and refresh the chart.
        initTaskSize(views)
        initNowLineWidth(views)
        initNonWorkingTime(views)
        initLines(views)
        initGroupMarkers(views)
        initProgress(views)
        initNightDarkenFactor(views)

        val layoutTabs: TabLayout = findViewById(R.id.day_night_tablayout)
        layoutTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            val dayModeTab: View
            val nightModeTab: View

            init {
                dayModeTab = this@VisualizationActivity.findViewById(R.id.day_mode_tab)
                nightModeTab = this@VisualizationActivity.findViewById(R.id.night_mode_tab)
            }

            // Position 0 is day and 1 is night; any other position changes neither the panels nor
            // the override but still repaints.
            private fun select(pos: Int) {
                when (pos) {
                    0 -> {
                        dayModeTab.visibility = View.VISIBLE
                        nightModeTab.visibility = View.GONE
                        Colors.overrideNightMode = Configuration.UI_MODE_NIGHT_NO
                    }

                    1 -> {
                        dayModeTab.visibility = View.GONE
                        nightModeTab.visibility = View.VISIBLE
                        Colors.overrideNightMode = Configuration.UI_MODE_NIGHT_YES
                    }
                }
                mGantt.updateColors()
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) select(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // TabLayout selects its first tab by itself, so selectTab on tab 0 arrives here rather
            // than in onTabSelected; handling it keeps the restore below working for the day tab.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) select(tab.position)
            }
        })
        // A saved position wins after recreation, so rotating while on the night tab reopens on
        // night even when Colors reports day mode.
        val tabPos: Int
        if (savedInstanceState != null) {
            tabPos = savedInstanceState.getInt(TAB_POS, 0)
        } else {
            tabPos = if (Colors.isNightMode()) 1 else 0
        }
        layoutTabs.selectTab(layoutTabs.getTabAt(tabPos))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val layoutTabs: TabLayout? = findViewById(R.id.day_night_tablayout)
        // Falls back to tab 0 when the tab layout cannot be found.
        outState.putInt(TAB_POS, layoutTabs?.selectedTabPosition ?: 0)
    }

    /**
     * The seek bar counts tenths of a pixel width: the default 2.0 becomes progress 20, and max 50
     * allows up to 5.0.
     */
    private fun initNowLineWidth(views: View) {
        val width = prefs.getFloat("gantt_now_line_width", 2f)
        val sb = views.findViewById<SeekBar>(R.id.now_line_thickness)
        sb.max = 50
        sb.progress = (width * 10).roundToInt()
        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mGantt.changeNowLineWidth(progress / 10f)
                mGantt.updateColors()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    private fun initTaskSize(views: View) {
        val intent = intent
        // A missing or zero "source" extra selects "task_size"; any other value selects
        // "sasa_task_size", so the spinner edits one of two separate stored heights.
        val prefKey: String = if (intent.getIntExtra("source", 0) == 0) "task_size" else "sasa_task_size"
        val ts = prefs.getInt(prefKey, 40)
        val width = TaskView.getArrowWidth(prefs)
        val sb = views.findViewById<SeekBar>(R.id.arrow_thickness)
        // Progress is offset by one so that width 0 cannot be chosen: progress 0..49 maps to
        // 0.1..5.0, and a width of 1.5 gives progress 14, which maps back to (14 + 1) / 10 = 1.5.
        sb.max = 49
        sb.progress = (width * 10).roundToInt() - 1
        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                TaskView.changeArrowWidth(prefs, (progress + 1) / 10f)
                mGantt.updateColors()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        val spinner = views.findViewById<Spinner>(R.id.spinner)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val heights = intArrayOf(20, 30, 40, 50, 60)
                // Spinner positions 0..4 map to heights 20..60; an out-of-range position falls
                // back to 40.
                val selected = if (position < 0 || position >= heights.size) 40 else heights[position]
                TaskView.changeViewHeight(selected, displayDensity)
                prefs.edit().putInt(prefKey, selected).apply()
                mGantt.setDisplayDensity(displayDensity)
                mGantt.updateColors()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Maps the stored height back to a spinner position; any height not in the list selects
        // the 40 entry at position 2.
        val selected = when (ts) {
            20 -> 0
            30 -> 1
            40 -> 2
            50 -> 3
            60 -> 4
            else -> 2
        }
        spinner.setSelection(selected)
        mGantt.updateColors()
    }

    private fun updateButtonColor(viewId: Int, color: Int) {
        // The chosen color is shown as a flat drawable filling the button.
        findViewById<ImageButton>(viewId).setImageDrawable(ColorDrawable(color))
    }

    /**
     * An id found in neither map does nothing. For a reset, it.second is the matching picker
     * button, so the picker shows the restored default while the reset button keeps showing that
     * default.
     */
    override fun onClick(view: View) {
        val id: Int = view.id
        buttonIdToColorId[id]?.let { showColorDialog(id, it) }
        resetButtonIdToColorId[id]?.let {
            changeColor(it.second,
                    it.first, Colors.getDefaultColor(it.first.first, it.first.second))
        }
    }

    /**
     * Shared by the color dialog callback and the reset path: it stores the color in Colors for
     * the given type and mode, then refreshes the button and the chart.
     */
    private fun changeColor(viewId: Int, typeNight: Pair<Int, Boolean>, color: Int) {
        Colors.setColor(typeNight.first, color, typeNight.second)
        updateButtonColor(viewId, color)
        mGantt.updateColors()
    }

    private fun showColorDialog(viewId: Int, typeNight: Pair<Int, Boolean>) {
        val color = Colors.getColor(typeNight.first, typeNight.second)
        // The dialog opens on the current color; a chosen color reaches Colors only through the
        // callback.
        ColorSelectorDialog(this, { newColor: Int -> changeColor(viewId, typeNight, newColor) }, color).show()
    }

    private fun initNonWorkingTime(views: View) {
        val cb = views.findViewById<CheckBox>(R.id.non_working_time)
        // The box is checked before the listener is attached, so loading the stored value does not
        // write it back or redraw.
        cb.isChecked = prefs.getBoolean("show_non_working_time", true)
        cb.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
            prefs.edit().putBoolean("show_non_working_time", checked).apply()
            mGantt.showNonWorkingTime(checked)
            mGantt.updateColors()
        }
    }

    private fun initLines(views: View) {
        // One listener serves both eye-guide boxes and switches on the button id; an unknown id
        // still applies an empty edit.
        val ocl = CompoundButton.OnCheckedChangeListener { b: CompoundButton, checked: Boolean ->
            val edit = MyApp.getDefaultPrefs().edit()
            when (b.id) {
                R.id.eye_guide_main -> {
                    edit.putBoolean("eye_guide_main", checked)
                    mGantt.setEyeGuideMainEnabled(checked)
                }

                R.id.eye_guide_sub -> {
                    edit.putBoolean("eye_guide_sub", checked)
                    mGantt.setEyeGuideSubEnabled(checked)
                }
            }
            edit.apply()
        }
        val cbEyeGuideMain = views.findViewById<CheckBox>(R.id.eye_guide_main)
        val cbEyeGuideSub = views.findViewById<CheckBox>(R.id.eye_guide_sub)
        val eyeGuideMain = prefs.getBoolean("eye_guide_main", true)
        val eyeGuideSub = prefs.getBoolean("eye_guide_sub", false)
        cbEyeGuideMain.isChecked = eyeGuideMain
        cbEyeGuideSub.isChecked = eyeGuideSub
        // The listener is attached after the boxes are checked, so the chart is given the loaded
        // values directly here.
        mGantt.setEyeGuideMainEnabled(eyeGuideMain)
        mGantt.setEyeGuideSubEnabled(eyeGuideSub)
        cbEyeGuideMain.setOnCheckedChangeListener(ocl)
        cbEyeGuideSub.setOnCheckedChangeListener(ocl)
    }

    private fun initGroupMarkers(views: View) {
        val cbCollapsed = views.findViewById<CheckBox>(R.id.collapsed_groups)
        val cbWrapGroup = views.findViewById<CheckBox>(R.id.surround_groups)
        // Both boxes are set before their listeners exist, so the stored values are not saved
        // again and the chart is not rebuilt at start-up.
        cbCollapsed.isChecked = prefs.getBoolean("mark_collapsed_groups", true)
        cbWrapGroup.isChecked = prefs.getBoolean("surround_groups", false)
        cbCollapsed.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
            prefs.edit().putBoolean("mark_collapsed_groups", checked).apply()
            TaskView.setShowCollapsedMarker(checked)
            mGantt.scheduleChanged()
        }
        cbWrapGroup.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
            prefs.edit().putBoolean("surround_groups", checked).apply()
            TaskView.setShowGroupMarker(checked)
            mGantt.scheduleChanged()
        }
    }

    private fun initProgress(views: View) {
        val rg = views.findViewById<RadioGroup>(R.id.group)
        // The initial mode comes from TaskView rather than preferences, while changes are saved
        // under "prog_calc_abs" as well as pushed to TaskView.
        val absolute: Boolean = TaskView.getProgressCalculationAbsolute()
        // Checking before the listener is attached keeps the initial state from being written
        // back.
        rg.check(if (absolute) R.id.progress_absolute else R.id.progress_relative)
        rg.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            val abs = checkedId == R.id.progress_absolute
            TaskView.setProgressCalculationAbsolute(abs)
            prefs.edit().putBoolean("prog_calc_abs", abs).apply()
            mGantt.scheduleChanged()
        }
        val cb = views.findViewById<CheckBox>(R.id.parent_progress)
        cb.isChecked = prefs.getBoolean("show_parent_progress", true)
        cb.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
            prefs.edit().putBoolean("show_parent_progress", checked).apply()
            TaskView.setShowParentProgress(checked)
            mGantt.scheduleChanged()
        }
    }

    private fun initNightDarkenFactor(views: View) {
        val darkenTV = views.findViewById<TextView>(R.id.night_darken_factor_tv)
        val sb = views.findViewById<SeekBar>(R.id.night_darken_factor_sb)
        // The listener is attached before progress is set, so loading the stored factor runs
        // setDarkenFactor when the value differs from the bar's current one, which also fills the
        // label.
        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                setDarkenFactor(progress, darkenTV)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        val factor = Colors.getTaskColorNightDarkenFactor()
        // The factor is a fraction shown as a whole percent; toInt truncates, so 0.805 becomes 80.
        sb.progress = (factor * 100).toInt()
        views.findViewById<View>(R.id.night_darken_factor_default)
            .setOnClickListener {
                // setDarkenFactor is called directly because assigning the progress the bar
                // already has, such as 80 when it already shows 80, does not fire the listener.
                sb.progress = 80
                setDarkenFactor(80, darkenTV)
            }
    }

    private fun setDarkenFactor(factorInt: Int, darkenTV: TextView) {
        // The label shows the whole percent, while Colors stores the fraction, so 80 becomes 0.8.
        darkenTV.text = getString(R.string.task_bar_brightness, factorInt)
        val factor = factorInt / 100f
        Colors.setTaskColorNightDarkenFactor(factor)
        // The palette returned by Palette.get(2L) recomputes its night colors with the new factor
        // before the chart is rebuilt.
        Palette.get(2L).calcNightColors(factor)
        mGantt.scheduleChanged()
    }

    companion object {
        /**
         * Bundle key under which the selected day/night tab position is saved and restored.
         */
        const val TAB_POS: String = "de.ixsatro.tt.va.tp"
    }
}
