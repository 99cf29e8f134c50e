package de.ixsatro.ttf;

import androidx.fragment.app.DialogFragment;

/**
 * Subclasses return the same tag that was passed when the dialog was shown, so the fragment can be
 * found again by that tag.
 */
public abstract class AbstractDialogFragment extends DialogFragment {
	/**
	 * This MUST be overriden with the tag that was used to show the dialog fragment
	 */
	public abstract String getDialogTag();
}
