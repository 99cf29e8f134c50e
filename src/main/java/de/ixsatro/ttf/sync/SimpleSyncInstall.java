/*
 * Shows a dialog that offers to install the simple sync plugin. Its install button opens the
 * plugin's market listing through a chooser, and cancel just dismisses it.
 */
package de.ixsatro.ttf.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.AbstractDialogFragment;
import de.ixsatro.ttf.R;

public final class SimpleSyncInstall extends AbstractDialogFragment {

    public final static String TAG = "simple_sync_install";

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.simple_sync_title)
                .setMessage(R.string.simple_sync_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.install, (dialog, which) -> startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW).setData(
                                Uri.parse("market://details?id=de.ixsatro.tt.plugin.simplesync")),
                        null)));
        return builder.create();
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }
}
