// Stand-in for the cloud-sync plug-in app's Google Tasks account screen GTasksActivity (action de.ixsatro.ttf.plugin.
// gtasks.ACCOUNT), which the app's sync/SimpleSyncDownDialog and GTasksInfoDialog start; the plug-in is a separate
// app that no registry serves, and the Google sign-in is not rebuilt: the screen only signs a stand-in account in
// or out (GTasksProvider /enabled), and finishes with RESULT_OK.
package de.ixsatro.tt.plugin.gtasks;

import android.os.Bundle;
import android.widget.CheckBox;

import de.ixsatro.tt.plugin.simplesync.PluginScreen;
import de.ixsatro.tt.plugin.simplesync.SimpleSyncStore;

public class GTasksActivity extends PluginScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addText("Google Tasks (stand-in): task lists are kept on this machine.");
        CheckBox signedIn = addCheckBox("Signed in", SimpleSyncStore.isGTasksSignedIn(this));
        addButton(getString(android.R.string.ok), v -> {
            SimpleSyncStore.setGTasksSignedIn(this, signedIn.isChecked());
            setResult(RESULT_OK);
            finish();
        });
    }
}
