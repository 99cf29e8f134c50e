/*
 * Shows a new MainSettingsDialog through the activity's fragment manager, tagged
 * main_settings_dialog.
 */
package de.ixsatro.ttf

private class MainActivityNavigationSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        MainSettingsDialog().show(activity.supportFragmentManager, "main_settings_dialog")
    }
}
