/*
 * Lets the user pick how often the overdue widget refreshes. The seek bar's position indexes the
 * ascending UPDATE_INTERVALS table, and every move writes the matching period straight to the
 * preference that OverdueWidgetProvider reads. When the screen pauses, it broadcasts
 * ACTION_OPTIONS to the provider, which re-arms its alarm with the stored period. The activity
 * also returns RESULT_OK with the widget id it was started with.
 */
package de.ixsatro.ttf.current

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.core.Schedule

import java.util.Arrays

import kotlin.math.max

class OverdueWidgetSettingsActivity : ThemedActivity() {
    private var mUpdateText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overdue_widget_settings)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        val drawerToggle: ActionBarDrawerToggle =
            ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            )

        drawer.addDrawerListener(drawerToggle)
        // The drawer indicator is turned off, so the toolbar shows an up arrow whose tap goes to
        // the back dispatcher.
        drawerToggle.setToolbarNavigationClickListener({
            onBackPressedDispatcher.onBackPressed()
        })
        drawerToggle.isDrawerIndicatorEnabled = false

        val ab: ActionBar? = supportActionBar
        if (ab != null) {
            ab.title = ""
            ab.setDisplayHomeAsUpEnabled(true)
        }

        // The result is set at once, so however the screen is left it reports OK with the incoming
        // widget id, or INVALID_APPWIDGET_ID when the start intent has none.
        val intent: Intent = Intent()
        val startIntent = getIntent()
        if (startIntent != null) {
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, startIntent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
            )
            // A true EXTRA_WITHOUT_HINT hides the widget_hint view.
            if (startIntent.getBooleanExtra(
                    EXTRA_WITHOUT_HINT,
                    false
                )
            ) findViewById<View>(R.id.widget_hint).visibility =
                View.GONE
        }

        setResult(RESULT_OK, intent)

        mUpdateText = findViewById(R.id.textView)
        // Clamped the same way as the provider's alarm interval, so both read the same effective
        // period.
        val value = max(
            OverdueWidgetProvider.MIN_MILLIS,
            prefs.getLong(
                OverdueWidgetProvider.PREF_WIDGET_UPDATE_PERIOD_IN_MILLIS,
                OverdueWidgetProvider.DEFAULT_MILLIS
            )
        )

        // binarySearch needs UPDATE_INTERVALS sorted ascending. The default 600000 ms is found at
        // index 1, while a value not in the table, such as MIN_MILLIS, gives a negative index and
        // the bar falls back to index 4, one hour.
        val default = Arrays.binarySearch(
            UPDATE_INTERVALS,
            value
        )
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        seekBar.setMax(UPDATE_INTERVALS.size - 1)
        seekBar.setProgress(if (default < 0) 4 else default)
        // The listener is attached after the initial setProgress, so opening the screen writes
        // nothing; each later move saves its interval at once with apply.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (progress >= 0 && progress < UPDATE_INTERVALS.size) {
                    val value = UPDATE_INTERVALS[progress]
                    updateIntervalString(value)
                    prefs
                        .edit()
                        .putLong(
                            OverdueWidgetProvider.PREF_WIDGET_UPDATE_PERIOD_IN_MILLIS,
                            value
                        )
                        .apply()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        updateIntervalString(value)
    }

    /**
     * The broadcast goes out on every pause, not only after a change, so leaving the screen always
     * re-arms the alarm from the current preference.
     */
    override fun onPause() {
        val updateIntent =
            Intent(OverdueWidgetProvider.ACTION_OPTIONS)
        updateIntent.setClass(this, OverdueWidgetProvider::class.java)
        sendBroadcast(updateIntent)
        super.onPause()
    }

    /**
     * Divides milliseconds into whole seconds for Schedule.SplitTime, so 300000 ms becomes 300.
     */
    fun updateIntervalString(interval: Long) {
        if (mUpdateText != null) {
            mUpdateText!!.setText(
                getString(
                    R.string.widget_update_every,
                    Schedule.SplitTime((interval / 1000).toInt()).toString()
                )
            )
        }
    }

    companion object {
        /**
         * Must stay ascending for the binarySearch in onCreate; index 4, one hour, is the fallback
         * position.
         */
        private val UPDATE_INTERVALS = longArrayOf(
            5 * 60 * 1000,
            10 * 60 * 1000,
            20 * 60 * 1000,
            30 * 60 * 1000,
            60 * 60 * 1000,
            2 * 60 * 60 * 1000,
            5 * 60 * 60 * 1000,
            10 * 60 * 60 * 1000,
            24 * 60 * 60 * 1000
        )

        const val EXTRA_WITHOUT_HINT: String = "de.ixsatro.tt.current.without_hint"
    }
}
