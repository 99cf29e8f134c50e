/*
 * Offers to send a diagnostic report when a project cannot be loaded. The confirm button builds a
 * share chooser addressed to the support address, with the failing project's "_id" in the subject
 * and the full database export as the body. The host activity is cast to ScheduleActivity, and the
 * arguments must hold "_id".
 */
package de.ixsatro.ttf.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.ScheduleActivity;
import de.ixsatro.ttf.util.Utils;

import java.io.IOException;

public final class SendBrokenProject extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ScheduleActivity a = (ScheduleActivity) getActivity();
        return new AlertDialog.Builder(a)
                .setTitle(R.string.broken_project)
                .setMessage(R.string.broken_project_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.broken_project_send,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendData();
                            }
                        })
                .create();
    }

    /**
     * The database export runs before the chooser opens. If it throws IOException, no chooser is
     * shown and only a toast reports the failure.
     */
    void sendData() {
        try {
            startActivity(Intent.createChooser(
                    Utils.getSendIntent(null)
                    .putExtra(Intent.EXTRA_SUBJECT,
                            "Failed to load project with id " +
                                    getArguments().getLong("_id"))
                    .putExtra(Intent.EXTRA_TEXT, DB.get().exportAllTables())
                    .putExtra(Intent.EXTRA_EMAIL,
                            new String[]{getString(R.string.support_email_address)}),
                    null));
        } catch (IOException e) {
            Toast.makeText(getActivity(), "Failed to create report",
                    Toast.LENGTH_LONG).show();
        }
    }
}
