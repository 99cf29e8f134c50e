/*
 * Shows a new MainActivity.ImportFreeVersionDataDialog through the activity's fragment manager
 * under a fixed tag.
 */
package de.ixsatro.ttf

private class MainActivityImportFreeVersionDataAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        MainActivity.ImportFreeVersionDataDialog()
            .show(activity.supportFragmentManager, "de.ixsatro.ttfImportFreeVersionDataDialog")
    }
}
