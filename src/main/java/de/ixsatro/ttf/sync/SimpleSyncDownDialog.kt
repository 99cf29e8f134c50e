/*
 * Builds an AlertDialog whose buttons open screens in a separate sync plugin package, show a
 * task-sync info dialog, or open sync settings. All buttons share one click listener that switches
 * on the view id. The sync and settings results are routed through launchers owned by
 * MainActivity. The sync button's enabled state is computed when the dialog is built and again on
 * each onStart, so it follows changes made in the settings screen.
 */
package de.ixsatro.ttf.sync

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import de.ixsatro.ttf.AbstractDialogFragment
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R

class SimpleSyncDownDialog : AbstractDialogFragment() {
    /**
     * Kept as a field so onStart can refresh its enabled state after the dialog's view has been
     * created.
     */
    private var syncButton: View? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Null when the host is not MainActivity. The sync and settings branches check it before
        // using its launchers.
        val activity = activity as? MainActivity
        val context = activity as Context
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sync, null)
        val l = View.OnClickListener { v ->
            when (v.id) {
                R.id.sync ->
                    if (activity != null) {
                        // An explicit component in the plugin package receives an action string
                        // that MyApp.makeAuthority builds from the given suffix.
                        val component =
                            ComponentName(
                                "de.ixsatro.tt.plugin.simplesync",
                                "de.ixsatro.tt.plugin.simplesync.ManualSyncActivity"
                            )
                        val action =
                            MyApp.getInstance().makeAuthority(".plugin.simplesync.SYNC_DOWN")
                        // Launched through MainActivity's result launcher, so the sync outcome is
                        // delivered to the activity rather than to this dialog.
                        activity.startManualCloudSync.launch(Intent(action).setComponent(component))
                    }

                R.id.sync_help -> {
                    val component =
                        ComponentName(
                            "de.ixsatro.tt.plugin.simplesync",
                            "de.ixsatro.tt.plugin.simplesync.HelpActivity"
                        )
                    val action = MyApp.getInstance().makeAuthority(".plugin.simplesync.HELP")
                    startActivity(Intent(action).setComponent(component))
                }

                R.id.gtasks_settings -> {
                    // Unpaid users see the paying-users dialog instead of the account screen.
                    if (MyApp.getInstance().isPaid) {
                        val component = ComponentName("de.ixsatro.tt.plugin.simplesync",
                                "de.ixsatro.tt.plugin.gtasks.GTasksActivity")
                        val action = MyApp.getInstance().makeAuthority(".plugin.gtasks.ACCOUNT")
                        startActivity(Intent(action).setComponent(component))
                    } else {
                        activity?.showOnlyForPayingUsersDialog()
                    }
                }

                R.id.gtasks_info -> {
                    // Shown with the child fragment manager, so the info dialog is tied to this
                    // dialog fragment.
                    GTasksInfoDialog()
                            .show(
                                    childFragmentManager, "gtasks_infos")
                }

                R.id.sync_settings -> if (activity != null) {
                    // Stays 0 if the package lookup throws NameNotFoundException, and the settings
                    // screen then receives version_code 0.
                    var versionCode = 0
                    try {
                        versionCode = activity.packageManager.getPackageInfo(
                            activity.packageName, PackageManager.GET_META_DATA
                        ).versionCode
                    } catch (e: PackageManager.NameNotFoundException) {
                        // ignore
                    }
                    // Uses the activity's settings launcher, so the settings result returns to
                    // MainActivity.
                    activity.cloudSyncSettings.launch(
                        SyncSupport.getSettingsIntent()
                            .putExtra("version_code", versionCode)
                    )
                }
            }
        }
        syncButton = view.findViewById(R.id.sync)
        // Disabled while SyncSupport reports that sync is not enabled.
        syncButton!!.isEnabled = SyncSupport.isSyncEnabled(context)
        syncButton!!.setOnClickListener(l)
        view.findViewById<View>(R.id.sync_help).setOnClickListener(l)
        view.findViewById<View>(R.id.gtasks_settings).setOnClickListener(l)
        view.findViewById<View>(R.id.sync_settings).setOnClickListener(l)
        view.findViewById<View>(R.id.gtasks_info).setOnClickListener(l)
        // The OK button has no listener, so tapping it simply closes the dialog.
        return builder.setTitle(R.string.sync_addon_name).setView(view)
                .setPositiveButton(android.R.string.ok, null).create()
    }

    override fun onStart() {
        super.onStart()
        // Re-checked on each start against the application instance, so returning from another
        // screen reflects the current sync setting.
        syncButton?.isEnabled = SyncSupport.isSyncEnabled(MyApp.getInstance())
    }

    override fun getDialogTag(): String {
        return TAG
    }

    companion object {
        const val TAG = "simple_sync_down"
    }
}
