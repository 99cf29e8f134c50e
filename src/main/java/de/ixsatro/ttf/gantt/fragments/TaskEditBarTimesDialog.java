/*
 * Empty dialog fragment that adds nothing to DialogFragment's behaviour.
 */
package de.ixsatro.ttf.gantt.fragments;

import androidx.fragment.app.DialogFragment;

public final class TaskEditBarTimesDialog extends DialogFragment {
}
