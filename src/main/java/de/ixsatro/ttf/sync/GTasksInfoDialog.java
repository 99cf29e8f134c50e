/*
 * Shows an information alert whose OK button only dismisses it and whose settings button starts an
 * activity for an action string built by MyApp.makeAuthority with a gtasks account suffix.
 */
package de.ixsatro.ttf.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

public final class GTasksInfoDialog extends DialogFragment {
	public final static String DIALOG_TAG = "gtasks_infos";

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.gtasks_info_title)
				.setMessage(R.string.gtasks_info_msg)
				.setNegativeButton(android.R.string.ok, null)
				.setPositiveButton(
						R.string.settings,
						(dialog, which) -> startActivity(new Intent(MyApp.getInstance().makeAuthority(
								".plugin.gtasks.ACCOUNT"))))
				.create();
	}
}
