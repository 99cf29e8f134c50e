/*
 * Builds an abstract confirmation dialog for one task, with a "show next time" checkbox whose
 * state is saved as a boolean in the default preferences. Callers pass the arguments made by
 * createArgs. onCreateDialog reads them back, stores the task ID for getTaskId, and wires the
 * positive button to the subclass's okPressed.
 */
package de.ixsatro.ttf.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

public abstract class ConfirmationDialog extends DialogFragment {

	private long mTaskId;
	
	/**
	 * The keys must match the ones onCreateDialog reads. title and msg are string resource IDs,
	 * and key is the preference name the checkbox writes.
	 */
	public Bundle createArgs(final String key, final int title, final int msg, final long taskId) {
		final Bundle result = new Bundle();
		result.putString("key", key);
		result.putInt("title", title);
		result.putInt("msg", msg);
		result.putLong("taskid", taskId);
		return result;
	}
	
	protected long getTaskId() {
		return mTaskId;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		final Bundle args = requireArguments();
		
		final int title = args.getInt("title");
		final int msg = args.getInt("msg");
		// Set only here, so getTaskId returns 0 until the dialog has been created.
		mTaskId = args.getLong("taskid");
		
		final View view = getLayoutInflater().inflate(R.layout.dialog_confirmation, null, false);
		
		final CheckBox showNextTimeCB = (CheckBox) view.findViewById(R.id.show_always);
		// The box starts checked, and the preference is written only when the user toggles it, so
		// unticking stores false under the key.
		showNextTimeCB.setChecked(true);
		showNextTimeCB.setOnCheckedChangeListener((b,c) -> {
			final String key = args.getString("key");
			MyApp.getDefaultPrefs().edit().putBoolean(key, c).apply();
		});
		((TextView)view.findViewById(R.id.text)).setText(msg);
		
		// Cancel only dismisses the dialog; only the yes button reaches okPressed.
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.yes, (d,c) -> okPressed())
				.create();
	}
	
	protected abstract void okPressed();
}
