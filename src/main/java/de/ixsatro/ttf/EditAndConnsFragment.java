/*
 * Hosts a task editor and a connection list side by side as child fragments that share the host's
 * arguments, and offers a help choice between their two help topics. The children are created only
 * on first creation. After recreation the child fragment manager brings them back and they are
 * found again by tag. The host's title joins the two children's titles.
 */
package de.ixsatro.ttf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public final class EditAndConnsFragment extends Fragment implements ITitled {
	
	private TaskEditFragment mTea;
	private ConnectionFragment mCf;
	
	static public final String EDIT_AND_CONNECTIONS_FRAGMENT = "edit_and_conns";

	public EditAndConnsFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.edit_and_connections, container, false);
		final FragmentManager fm = getChildFragmentManager();
		// Both children get the same arguments bundle. On recreation the restored children are
		// looked up by the same tags used here, so the tags in both branches must stay equal.
		if (savedInstanceState == null) {
			mTea = new TaskEditFragment();
			mCf = new ConnectionFragment();
			Bundle args = getArguments();
			mTea.setArguments(args);
			mCf.setArguments(args);
			fm
					.beginTransaction()
					.replace(R.id.edit, mTea, "task_edit")
					.replace(R.id.connections, mCf, "de.ixsatro.ttf.connections")
					.commit();
		} else {
			mTea = (TaskEditFragment)fm.findFragmentByTag("task_edit");
			mCf = (ConnectionFragment)fm.findFragmentByTag("de.ixsatro.ttf.connections");
		}
		return view;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.task_context_help) {
			// The negative button opens the task documentation, but only when the hosting activity
			// is a ThemedActivity. The positive button shows the connection help dialog.
			final DialogInterface.OnClickListener dcl = (dialog, which) -> {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ConnectionFragment.showHelpDialog(getActivity());
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					final FragmentActivity activity = getActivity();
					if (activity instanceof ThemedActivity) {
						((ThemedActivity)activity).showDocumentation("2.6.2") ;
					}
					break;
				}
			};
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.help)
			.setNegativeButton(R.string.tasks, dcl) // left
			.setPositiveButton(R.string.connections, dcl) // right		 
			.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getTitle() {
		return mTea.getTitle() + " / " + mCf.getTitle();
	}
}
