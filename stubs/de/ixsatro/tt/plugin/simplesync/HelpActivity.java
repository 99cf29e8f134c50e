// Stand-in for the cloud-sync plug-in app's HelpActivity (action de.ixsatro.ttf.plugin.simplesync.HELP), which the
// app's sync/SimpleSyncDownDialog starts; the plug-in is a separate app that no registry serves. A plain page.
package de.ixsatro.tt.plugin.simplesync;

import android.os.Bundle;

public class HelpActivity extends PluginScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addText("Cloud sync (stand-in). Turn cloud sync on in its settings, then include a project, template or "
                + "running schedule from its dialog: it is uploaded and kept on this machine. Sync downloads every "
                + "kept schedule into the app again; excluding a schedule removes it.");
        addButton(getString(android.R.string.ok), v -> finish());
    }
}
