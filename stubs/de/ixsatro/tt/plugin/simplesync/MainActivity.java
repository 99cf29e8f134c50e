// Stand-in for the cloud-sync plug-in app's settings screen MainActivity (action de.ixsatro.ttf.plugin.simplesync.
// SYNC), which the app's sync/SimpleSyncDownDialog starts for a result with the extras a (paid), b (app id),
// c, d (purchase) and version_code; the plug-in is a separate app that no registry serves, and its cloud account
// is not rebuilt: the "account" is this machine. The screen turns cloud sync on or off (SimpleSyncProvider
// /enabled) and answers RESULT_OK with account_changed = whether that changed; an unpaid app gets a button that
// answers RESULT_FIRST_USER, the plug-in's way of sending the user to the app's full version.
package de.ixsatro.tt.plugin.simplesync;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

public class MainActivity extends PluginScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean wasEnabled = SimpleSyncStore.prefs(this).getBoolean(SimpleSyncStore.PREF_SYNC_ENABLED, false);
        addText("Cloud sync (stand-in): synchronized schedules are kept on this machine.");
        CheckBox enabled = addCheckBox("Cloud sync on", wasEnabled);
        if (!getIntent().getBooleanExtra(SimpleSyncStore.EXTRA_IS_PAID, false)) {
            addButton("Full version", v -> {
                setResult(RESULT_FIRST_USER);
                finish();
            });
        }
        addButton(getString(android.R.string.ok), v -> {
            SimpleSyncStore.setSyncEnabled(this, enabled.isChecked());
            setResult(RESULT_OK, new Intent().putExtra("account_changed", enabled.isChecked() != wasEnabled));
            finish();
        });
    }
}
