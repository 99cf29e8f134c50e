/*
 * Confirms turning on sync for a project or for started tasks, with the id, flags and change stamp
 * taken from the fragment arguments. Paid users with the plugin's folder picker installed can
 * choose an upload folder. The chosen path is kept in the default prefs as a JSON array string and
 * shown as an indented list. OK enables sync through SyncSupport. Cancel asks a parent
 * ProjectDialog to refresh its cloud-sync message.
 */
package de.ixsatro.ttf.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.AbstractDialogFragment;
import de.ixsatro.ttf.MainActivity;
import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.dialogs.ProjectDialog;
import de.ixsatro.ttf.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class SimpleSyncUploadDialog extends AbstractDialogFragment
		implements
			DialogInterface.OnClickListener {
	public final static String TAG = "simple_sync_up";
	/**
	 * Holds the selected folder path as a JSON array of path segments, from the root down to the
	 * chosen folder.
	 */
	private final static String PREF_SELECTED_UPLOAD_PATH = "cloudsync_selected_upload_path";
	private final static int REQUEST_SELECT_UPLOAD_FOLDER = 1;
	/**
	 * Assigned in onCreateDialog; both setFolderPath overloads use it, so they must not run before
	 * the dialog is created.
	 */
	private ListView mFolderList;

	private Intent getFolderSelectionIntent() {
		return new Intent(MyApp.getInstance().makeAuthority(".plugin.simplesync.SELECT_FOLDER")).putExtra(
				"select_folder_single_choice", true);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_sync_upload, null);
		final Button selectFolderBtn = (Button) view.findViewById(R.id.select_upload_folder);
		mFolderList = (ListView) view.findViewById(R.id.selected_folder_path);
		// The folder picker is offered only if the app is paid and some activity resolves the
		// selection intent. Otherwise any saved path is erased and both views are hidden.
		if (MyApp.getInstance().isPaid() && Utils.isIntentAvailable(activity, getFolderSelectionIntent())) {
			final SharedPreferences defaultPrefs = MyApp.getDefaultPrefs();
			if (defaultPrefs.contains(PREF_SELECTED_UPLOAD_PATH)) {
				setFolderPath(defaultPrefs.getString(PREF_SELECTED_UPLOAD_PATH, null));
			}
			selectFolderBtn.setOnClickListener((v) -> {
                startActivityForResult(getFolderSelectionIntent(), REQUEST_SELECT_UPLOAD_FOLDER);
            });
		} else {
			clearFolderPaths();
			selectFolderBtn.setVisibility(View.GONE);
			mFolderList.setVisibility(View.GONE);
		}
		return new AlertDialog.Builder(activity).setCancelable(false).setTitle(R.string.sync).setView(view)
				.setNegativeButton(android.R.string.cancel, this).setPositiveButton(android.R.string.ok, this)
				.create();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_SELECT_UPLOAD_FOLDER :
				// A result other than OK goes to super; an OK result without data is ignored and
				// keeps the current path.
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						setFolderPath(data.getStringArrayListExtra("path"));
					}
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default :
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Turns the stored JSON string back into a list. A malformed string is dropped, which leaves
	 * the list and prefs unchanged.
	 */
	private void setFolderPath(final String folderPathInPrefs) {
		if (folderPathInPrefs != null) {
			try {
				final JSONArray jsonArray = new JSONArray(folderPathInPrefs);
				final int length = jsonArray.length();
				final ArrayList<String> list = new ArrayList<String>(length);
				for (int i = 0; i < length; i++) {
					list.add(jsonArray.getString(i));
				}
				// Saves the same path back to prefs, and also builds the list view.
				setFolderPath(list);
			} catch (final JSONException e) {
				// invalid config, ignore it
			}
		}
	}

	private void setFolderPath(final ArrayList<String> folderPath) {
		// A null list changes nothing; otherwise the path is saved before it is shown, so prefs
		// always match the list on screen.
		if (folderPath != null) {
			final JSONArray jsonArray = new JSONArray();
			for (final String entry : folderPath) {
				jsonArray.put(entry);
			}
			MyApp.getDefaultPrefs().edit().putString(PREF_SELECTED_UPLOAD_PATH, jsonArray.toString()).apply();
			mFolderList.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, folderPath) {
				@Override
				public View getView(final int position, View convertView, final ViewGroup parent) {
					// Each depth level is indented by a twentieth of the list width. With a width
					// of 400 the step is 20, so entry 3 gets 60 and any entry from 9 on stops at
					// 180.
					final int paddingLeft = parent.getWidth() / 20;
					final View view = super.getView(position, convertView, parent);
					view.setPadding(Math.min(9, position) * paddingLeft, 0, 0, 0);
					// Only the last entry, the chosen folder itself, is drawn enabled; its parent
					// folders look greyed out.
					view.setEnabled(position == (mFolderList.getCount() - 1));
					return view;
				}
			});
			mFolderList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// getArguments() must be set. Missing boolean keys read as false and missing long keys as
		// 0.
		final Bundle arguments = getArguments();
		final boolean isStarted = arguments.getBoolean("started_id");
		final boolean manual = arguments.getBoolean("manual");
		final long id = arguments.getLong("scheduleid");
		final long pc = arguments.getLong("last_changed");
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE :
				final Fragment parentFragment = getParentFragment();
				if (parentFragment instanceof ProjectDialog) {
					((ProjectDialog) parentFragment).updateMsgFromCloudSync();
				}
				break;
			case DialogInterface.BUTTON_POSITIVE :
				try {
					if (isStarted) {
						// The started-task overload takes no manual flag; the project overload
						// passes it on.
						SyncSupport.setSyncEnabled(id, pc);
					} else {
						SyncSupport.setSyncEnabled(id, manual, pc);
					}
					final FragmentActivity activity = getActivity();
					// Only a MainActivity host refreshes its lists after sync is enabled.
					if (activity instanceof MainActivity) {
						((MainActivity) activity).updateAdapters();
					}
				} catch (final Exception ex) {
					MyApp.logException(ex);
					// The activity is read again because the fragment may have been detached by
					// then, and the toast is skipped in that case.
					final FragmentActivity errorActivity = getActivity();
					if (errorActivity != null) {
						Toast.makeText(errorActivity, R.string.msg_simple_sync_error, Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}

	/**
	 * Static, so other code can drop the saved path without a dialog instance.
	 */
	public static void clearFolderPaths() {
		MyApp.getDefaultPrefs().edit().remove(PREF_SELECTED_UPLOAD_PATH).apply();
	}
}
