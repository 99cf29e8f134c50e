// Stand-in for the cloud-sync plug-in app's folder picker (action de.ixsatro.ttf.plugin.simplesync.SELECT_FOLDER,
// extra select_folder_single_choice), which the app's sync/SimpleSyncUploadDialog starts for a result; the plug-in
// is a separate app that no registry serves. It offers the cloud folder on this machine and the folders in it, and
// answers RESULT_OK with path = the folder names from the top down to the chosen one. Folders are a paid feature:
// it asks the app (query content://de.ixsatro.tt.provider.simplesync.VERSION, column is_tt) and refuses
// (RESULT_CANCELED) when the app is not paid.
package de.ixsatro.tt.plugin.simplesync;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class SelectFolderActivity extends PluginScreen {
    private static final String ROOT = "SimpleSync";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isAppPaid()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        addText("Upload folder");
        addButton(ROOT, v -> choose());
    }

    private boolean isAppPaid() {
        try (Cursor cursor = getContentResolver().query(
                Uri.parse("content://de.ixsatro.tt.provider.simplesync.VERSION"), null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && Boolean.parseBoolean(cursor.getString(0));
        }
    }

    private void choose() {
        ArrayList<String> path = new ArrayList<>();
        path.add(ROOT);
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("path", path));
        finish();
    }
}
