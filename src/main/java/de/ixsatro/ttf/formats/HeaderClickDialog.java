package de.ixsatro.ttf.formats;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.math.MathUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog to show header popups with a single choice list and save the current state.
 */
public final class HeaderClickDialog extends DialogFragment implements DialogInterface.OnClickListener {

  /**
   * Keys of the arguments Bundle built in showWithArgs and read back when the dialog is created.
   */
  private static final String KEY_COLUMN_INDEX = "column_index";
  private static final String KEY_TITLE = "title";
  private static final String KEY_CHOICES = "choices";
  private static final String KEY_SELECTED = "selected";
  private static final String KEY_TYPE = "type";
  /**
   * Index of the choice currently checked. It is set from the saved state or the arguments when
   * the dialog is built, updated on every list tap and reported when OK is pressed.
   */
  private int mSelectedPosition;

  /**
   * Shows a dialog of type {@link HeaderClickDialog}
   * @param manager the {@link FragmentManager} to start the dialog with.
   * @param columnIndex column index of a data column
   * @param values values to map
   * @param selected current selected value
   * @param title column title
   * @param requestCode request code to include in <i>response</i>
   */
  public static void showWithArgs(FragmentManager manager, int columnIndex, String[] values,
                                             int selected, String title, int requestCode) {
    Bundle args = new Bundle();
    args.putInt(KEY_COLUMN_INDEX, columnIndex);
    args.putStringArray(KEY_CHOICES, values);
    args.putInt(KEY_SELECTED, selected);
    args.putString(KEY_TITLE, title);
    // The request code is stored under KEY_TYPE and passed back unchanged as the first argument of
    // onHeaderClickResult.
    args.putInt(KEY_TYPE, requestCode);

    HeaderClickDialog dialog = new HeaderClickDialog();
    dialog.setArguments(args);
    dialog.show(manager, "header_click_dialog");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The host activity must be an AbstractWorkbookImportActivity, or this cast fails.
    AbstractWorkbookImportActivity activity = (AbstractWorkbookImportActivity) getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    Bundle args = getArguments();
    if (args != null) {
      int selected = savedInstanceState != null
          ? savedInstanceState.getInt(KEY_SELECTED, args.getInt(KEY_SELECTED))
          : args.getInt(KEY_SELECTED);
      String[] choices = args.getStringArray(KEY_CHOICES);
      String title = args.getString(KEY_TITLE);

      /* Clamp the selected index into the range of the choices */
      int len = choices != null ? choices.length - 1 : 0;
      // With 3 choices, a stored 5 becomes 2 and a stored -1 becomes 0.
      mSelectedPosition = MathUtils.clamp(selected, 0, len);

      builder.setTitle(title)
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(android.R.string.ok, this)
          .setSingleChoiceItems(choices, mSelectedPosition, this);
    }
    return builder.create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_SELECTED, mSelectedPosition);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    AbstractWorkbookImportActivity activity = (AbstractWorkbookImportActivity) getActivity();
    // The same listener receives both OK and list taps. Taps give the item index, which is never
    // negative, while the cancel button has no listener.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      if (activity != null) {
        Bundle args = getArguments();
        if (args != null) {
          int columnIndex = args.getInt(KEY_COLUMN_INDEX);
          activity.onHeaderClickResult(args.getInt(KEY_TYPE), columnIndex, mSelectedPosition);
        }
      }
    } else {
      mSelectedPosition = which;
    }
  }
}
