/*
 * Builds the app's settings dialog as an AlertDialog with a custom view, in which every control
 * writes its value to the default preferences as soon as it changes. Because of this, the OK
 * button only closes the dialog. The theme spinner gets its entries and initial position from
 * getThemeAdapterAndSelect and applies the chosen night mode at once. Enabling the backup option
 * asks for confirmation, and on Android 12 and later a button appears for requesting exact-alarm
 * permission when it is not yet granted.
 */
package de.ixsatro.ttf

import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment

import de.ixsatro.ttf.util.ApiLevel31

class MainSettingsDialog : DialogFragment() {

    /**
     * toString returns the label because ArrayAdapter shows each item's toString in the spinner.
     */
    private data class ThemeOption(val string: String, val nightMode: Int) {
        override fun toString() = string
    }

    /**
     * Returns the adapter together with the index matching currentMode. Below API 29 only light
     * and dark are offered, and any mode other than MODE_NIGHT_YES selects light, so
     * MODE_NIGHT_FOLLOW_SYSTEM maps to index 0. From API 29 on, unknown modes select "follow
     * system" at index 0.
     */
    private fun getThemeAdapterAndSelect(context: Context, currentMode: Int): Pair<ArrayAdapter<ThemeOption>, Int> {
        val options: Array<ThemeOption>
        val selection: Int
        if (Build.VERSION.SDK_INT < 29) {
            val themeLightTo = getString(R.string.theme_light)
            val themeDarkTo = getString(R.string.theme_dark)
            options = arrayOf(ThemeOption(themeLightTo, AppCompatDelegate.MODE_NIGHT_NO), ThemeOption(themeDarkTo, AppCompatDelegate.MODE_NIGHT_YES))
            selection = if (currentMode == AppCompatDelegate.MODE_NIGHT_YES) 1 else 0
        } else {
            val themeDarkFollowSystem = getString(R.string.theme_dark_follow_system)
            val themeDarkNever = getString(R.string.theme_dark_never)
            val themeDarkAlways = getString(R.string.theme_dark_always)
            options = arrayOf(ThemeOption(themeDarkFollowSystem, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
                    ThemeOption(themeDarkNever, AppCompatDelegate.MODE_NIGHT_NO),
                    ThemeOption(themeDarkAlways, AppCompatDelegate.MODE_NIGHT_YES))
            selection = when (currentMode) {
                AppCompatDelegate.MODE_NIGHT_NO -> 1
                AppCompatDelegate.MODE_NIGHT_YES -> 2
                else -> 0
            }
        }
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return Pair(adapter, selection)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity as Context
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater

        val view = inflater.inflate(R.layout.dialog_settings, null)
        builder.setTitle(R.string.settings)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)

        val prefs = MyApp.getDefaultPrefs()

        val themeSpinner = view.findViewById<Spinner>(R.id.theme_spinner)
        // If no theme has been stored yet, the current default night mode decides the initial
        // selection.
        val themeAdapterAndSelection = getThemeAdapterAndSelect(context, prefs.getInt("main_theme", AppCompatDelegate.getDefaultNightMode()))
        themeSpinner.visibility = View.VISIBLE
        themeSpinner.adapter = themeAdapterAndSelection.first
        themeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val theme = parent?.adapter?.getItem(position) as? ThemeOption
                if (theme != null) {
                    // The mode is applied globally and stored, so it also holds on the next start.
                    AppCompatDelegate.setDefaultNightMode(theme.nightMode)
                    prefs.edit().putInt("main_theme", theme.nightMode).apply()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // The listener is set first, so selecting the stored position may apply that same mode
        // again.
        themeSpinner.setSelection(themeAdapterAndSelection.second)


        val lastBackup = prefs.getLong("android_backup_last", 0L)

        // A stored value of zero or less means no backup has been recorded.
        view.findViewById<TextView>(R.id.last_backup).text = if (lastBackup <= 0)
                "---"
            else
                DateUtils.formatDateTime(activity as Context, lastBackup, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE)

        val reportBugs = view.findViewById<CheckBox>(R.id.automatic_bug_reports)
        reportBugs.isChecked = prefs.getBoolean("acra.enable", true)
        reportBugs.setOnCheckedChangeListener { _, isChecked -> prefs.edit().putBoolean("acra.enable", isChecked).apply() }

        val lastBackupLayout = view.findViewById<View>(R.id.last_backup_group)
        val androidBackup = view.findViewById<CheckBox>(R.id.android_backup)
        androidBackup.visibility = View.VISIBLE
        val androidBackupEnabled = prefs.getBoolean("android_backup_service", false)
        lastBackupLayout.visibility = if (androidBackupEnabled) View.VISIBLE else View.GONE
        androidBackup.isChecked = androidBackupEnabled
        // The preference is saved as true before the user confirms. Cancel or back unchecks the
        // box, which runs this listener again with false, storing false and hiding the last-backup
        // row. Confirming shows that row and calls Backup.dataChanged.
        androidBackup.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("android_backup_service", isChecked).apply()
            if (isChecked) {
                AlertDialog.Builder(context)
                        .setTitle(R.string.android_backup_enabled)
                        .setMessage(R.string.android_backup_message)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            lastBackupLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
                            Backup.dataChanged(activity as Context)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            androidBackup.isChecked = false
                        }
                        .setOnCancelListener {
                            androidBackup.isChecked = false
                        }.show()
            } else {
                lastBackupLayout.visibility = View.GONE
            }
        }

        // Only on Android 12 (S) and later, and only while exact alarms are not allowed. Otherwise
        // the button's visibility stays as the layout sets it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val button = view.findViewById<Button>(R.id.ask_exact_alarm_perm)
            val alarmManager = button.context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if(alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    ApiLevel31().requestExactAlarmPermission(childFragmentManager)
                }
            }
        }

        return builder.create()
    }
}
