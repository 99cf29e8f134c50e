/*
 * Lets the user pick a color palette in a spinner, see its colors in a list and, for palettes that
 * are not defaults, add, delete, reorder and recolor colors or create, rename and delete whole
 * palettes. ListUpdater builds the spinner's PaletteAdapter off the main thread, and each spinner
 * selection swaps in a fresh ColorAdapter loaded for that palette id. ColorAdapter writes every
 * color edit straight back to the database as palette JSON. The mIsEditablePalette flag, set on
 * each selection, drives the list's choice mode, the five edit buttons and the rename and delete
 * menu items, while the three dialogs call back into the activity to change the database and
 * reload the spinner.
 */
package de.ixsatro.ttf.gantt.colors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import de.devmil.common.ui.color.ColorSelectorDialog;
import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.ThemedActivity;

import java.util.ArrayList;

public final class PaletteActivity extends ThemedActivity implements View.OnClickListener {
  private Spinner mPaletteSpinner;
  private PaletteAdapter mPaletteAdapter;
  private ListView mColorList;
  /**
   * Starts with no palette id set, so its id is 0 until the spinner first reports a selection;
   * onSaveInstanceState reads that id.
   */
  private ColorAdapter mColorAdapter = new ColorAdapter();
  private View mAddView, mDeleteView, mUpView, mDownView, mChangeView;
  /**
   * True only while the selected palette is not a default one; read by the button, choice-mode and
   * menu logic.
   */
  private boolean mIsEditablePalette = false;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.palette);

    final Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null)
      toolbar.setTitle("");
    setSupportActionBar(toolbar);
    final DrawerLayout drawer = findViewById(R.id.drawer_layout);
    // The drawer indicator is turned off below, so the toolbar's navigation icon acts as a back
    // button rather than opening the drawer.
    final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.setToolbarNavigationClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
    toggle.setDrawerIndicatorEnabled(false);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(true);

    mAddView = findViewById(R.id.add);
    mDeleteView = findViewById(R.id.delete);
    mUpView = findViewById(R.id.up);
    mDownView = findViewById(R.id.down);
    mChangeView = findViewById(R.id.change_color);
    mAddView.setOnClickListener(this);
    mDeleteView.setOnClickListener(this);
    mUpView.setOnClickListener(this);
    mDownView.setOnClickListener(this);
    mChangeView.setOnClickListener(this);

    mColorList = findViewById(R.id.colorlist);
    mColorList.setEmptyView(findViewById(R.id.empty));
    mColorList.setOnItemClickListener((parent, view, position, id) -> onPaletteItemSelectionChanged());

    mPaletteSpinner = findViewById(R.id.palette_spinner);
    mPaletteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A new adapter per selection means no color list or checked state carries over from the
        // previous palette.
        mColorAdapter = new ColorAdapter();
        mColorAdapter.setPaletteId(id);
        mColorList.setAdapter(mColorAdapter);
        // Stays false while the palette list has not loaded yet, so nothing is editable before
        // ListUpdater finishes.
        mIsEditablePalette = mPaletteAdapter != null && !mPaletteAdapter.isDefaultPalette(id);
        // Makes the menu run onPrepareOptionsMenu again so rename and delete follow the new
        // editable state.
        invalidateOptionsMenu();
        onPaletteChanged();
        onPaletteItemSelectionChanged();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        mIsEditablePalette = false;
        onPaletteChanged();
        onPaletteItemSelectionChanged();
      }
    });
    // A restored instance reselects the palette shown before; otherwise the id comes from the
    // launching intent, with -1 when no extra was given.
    updatePaletteSpinner(savedInstanceState != null ? savedInstanceState.getLong("_id") : getIntent().getLongExtra("_id", -1L));
  }

  private void onPaletteChanged() {
    // Default palettes get no checkable rows, so nothing can be selected for delete, move or
    // change.
    mColorList.setChoiceMode(mIsEditablePalette ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
    if (!mIsEditablePalette) {
      Snackbar.make(mPaletteSpinner, getString(R.string.default_palette_cannot_be_changed), Snackbar.LENGTH_LONG).show();
    }
  }

  /**
   * Works out which edit buttons apply from the current checked count. Moving needs at least one
   * checked row but not all of them; with 4 colors and all 4 checked no move could change the
   * order, so up and down are disabled.
   */
  private void onPaletteItemSelectionChanged() {
    final int checkedItems = mColorList.getCheckedItemCount();
    final int allItems = mColorList.getCount();
    mAddView.setEnabled(mIsEditablePalette);
    mDeleteView.setEnabled(mIsEditablePalette && checkedItems > 0);
    mUpView.setEnabled(mIsEditablePalette && checkedItems > 0 && checkedItems < allItems);
    mDownView.setEnabled(mIsEditablePalette && checkedItems > 0 && checkedItems < allItems);
    mChangeView.setEnabled(mIsEditablePalette && checkedItems == 1);
  }

  @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("_id", mColorAdapter.mPaletteId);
  }

  /**
   * The database query runs in the task's background step, and the spinner update happens later in
   * onPostExecute.
   */
  void updatePaletteSpinner(final long selectId) {
    new ListUpdater(selectId).execute((Object) null);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.opts_palette, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    if (itemId == R.id.new_palette) {
      new NewDialog().show(getSupportFragmentManager(), "new_palette");
    } else if (itemId == R.id.rename) {
      RenameDialog dialog = new RenameDialog();
      Bundle args = new Bundle();
      args.putLong("_id", mPaletteSpinner.getSelectedItemId());
      args.putString("name", mPaletteAdapter.getName(mPaletteSpinner.getSelectedItemPosition()));
      dialog.setArguments(args);
      dialog.show(getSupportFragmentManager(), "rename_palette");
    } else if (itemId == R.id.delete_palette) {
      new DeleteDialog().show(getSupportFragmentManager(), "del_palette");
    } else {
      return false;
    }
    return true;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    final boolean enabled = mPaletteAdapter != null && mPaletteSpinner != null && mIsEditablePalette;
    menu.findItem(R.id.rename).setEnabled(enabled);
    menu.findItem(R.id.delete_palette).setEnabled(enabled);
    // Keeps the buttons in step with the editable state each time the menu is prepared.
    onPaletteItemSelectionChanged();
    return true;
  }

  /**
   * Counts only true entries, since a SparseBooleanArray from getCheckedItemPositions can still
   * hold false entries for rows that were unchecked.
   */
  private int checkedItems(SparseBooleanArray cis) {
    int checked = 0;
    for (int i = 0; i < cis.size(); ++i) {
      if (cis.valueAt(i)) {
        ++checked;
      }
    }
    return checked;
  }

  @Override public void onClick(View v) {
    final SparseBooleanArray cis = mColorList.getCheckedItemPositions();
    final int id = v.getId();
    if (id == R.id.add) {
      // The picked color is appended at the end of the list and saved at once.
      new ColorSelectorDialog(this, color -> mColorAdapter.addColor(color), -1).show();
    } else if (id == R.id.delete) {
      if (checkedItems(cis) > 0) {
        mColorAdapter.delete(mColorList.getCheckedItemPositions());
        // Positions no longer match the shortened list, so all choices are cleared and the buttons
        // are refreshed.
        mColorList.clearChoices();
        onPaletteItemSelectionChanged();
      }
    } else if (id == R.id.up) {
      if (checkedItems(cis) > 0) {
        int[] newPositions = mColorAdapter.up(mColorList.getCheckedItemPositions());
        // Checks are moved to the returned positions so the same colors stay selected after the
        // move.
        mColorList.clearChoices();
        for (int position : newPositions) {
          mColorList.setItemChecked(position, true);
        }
      }
    } else if (id == R.id.down) {
      if (checkedItems(cis) > 0) {
        int[] newPositions = mColorAdapter.down(mColorList.getCheckedItemPositions());
        mColorList.clearChoices();
        for (int position : newPositions) {
          mColorList.setItemChecked(position, true);
        }
      }
    } else if (id == R.id.change_color) {
      // The color change applies to exactly one row; -1 means none or several rows are checked.
      final int index = getSingleCheckedItemPosition();
      if (-1 != index) {
        Integer color = (Integer) mColorAdapter.getItem(index);
        if (color != null)
          new ColorSelectorDialog(this, selectedColor -> mColorAdapter.changeColor(index, selectedColor), color).show();
      }
    }
  }

  /**
   * Returns the one checked position, or -1 as soon as a second true entry is seen or when there
   * is none.
   */
  private int getSingleCheckedItemPosition() {
    final SparseBooleanArray cis = mColorList.getCheckedItemPositions();
    int item = -1;
    for (int i = 0; i < cis.size(); ++i) {
      if (cis.valueAt(i)) {
        if (-1 != item) {
          return -1;
        }
        item = cis.keyAt(i);
      }
    }
    return item;
  }

  void newPalette(@Nullable final String name, final String json) {
    // Stores the new palette and selects the id the database returns for it.
    updatePaletteSpinner(DB.get().addColorPalette(json, name));
  }

  void renamePalette(final long id, @Nullable final String name) {
    DB.get().changeColorPalette(id, null, name);
    updatePaletteSpinner(id);
  }

  void delPalette() {
    DB.get().deleteColorPalette(mPaletteSpinner.getSelectedItemId());
    // Reloads the list with id -1, which indexOf only finds if a palette has that id.
    updatePaletteSpinner(-1);
  }

  /**
   * Loads the palette list in the background and then, on the main thread, installs it in the
   * spinner and selects the requested id.
   */
  final class ListUpdater extends AsyncTask<Object, Object, PaletteAdapter> {
    private final long mSelectId;

    ListUpdater(final long selectId) {
      mSelectId = selectId;
    }

    @Override protected PaletteAdapter doInBackground(Object... params) {
      return new PaletteAdapter();
    }

    @Override protected void onPostExecute(PaletteAdapter adapter) {
      // Also stores the adapter in the field that the editable check and rename dialog read.
      mPaletteSpinner.setAdapter(mPaletteAdapter = adapter);
      final int index = adapter.indexOf(mSelectId);
      mPaletteSpinner.setSelection(index);
    }
  }

  /**
   * Holds the colors of one palette as a flat list, using the first color of each set, and saves
   * the whole list after each change.
   */
  static final class ColorAdapter extends BaseAdapter {
    private long mPaletteId;
    private final ArrayList<Integer> mColorList = new ArrayList<>();

    void setPaletteId(long id) {
      mPaletteId = id;
      mColorList.clear();
      // An unknown id leaves the list empty.
      Palette palette = Palette.get(id);
      if (palette != null) {
        final int sets = palette.getSets();
        for (int i = 0; i < sets; ++i) {
          mColorList.add(palette.getColor(i, 0));
        }
      }
      notifyDataSetChanged();
    }

    void addColor(int color) {
      mColorList.add(color);
      saveChanges();
      notifyDataSetChanged();
    }

    void changeColor(int index, int color) {
      if (index >= 0 && index < mColorList.size()) {
        mColorList.set(index, color);
        saveChanges();
        notifyDataSetChanged();
      }
    }

    void delete(SparseBooleanArray checked) {
      // Walks from the end so removing an item does not shift the indexes still to be checked.
      for (int i = mColorList.size() - 1; i >= 0; --i) {
        if (checked.get(i)) {
          mColorList.remove(i);
        }
      }
      saveChanges();
      notifyDataSetChanged();
    }

    // Moves each checked color one place up; colors already at the top keep their place.
    int[] up(SparseBooleanArray checked) {
      // Collects the checked positions in rising order.
      ArrayList<Integer> indices = new ArrayList<>();
      for (int i = 0; i < mColorList.size(); ++i) {
        if (checked.get(i)) {
          indices.add(i);
        }
      }
      int[] newPositions = new int[indices.size()];
      // max holds the last target slot used, so two checked colors never land on the same slot.
      // Example with checked [0, 2]: 0 stays at max(0, -1) = 0, and 2 moves to max(1, 1) = 1 by
      // swapping with slot 1, giving [0, 1].
      int max = -1;
      for (int j = 0; j < indices.size(); ++j) {
        int i = indices.get(j);
        // The target never passes i, since the slot before was below i, so each swap moves a color
        // up or leaves it.
        max = Math.max(max + 1, i - 1);
        newPositions[j] = max;
        if (max != i) {
          int tmp = mColorList.get(max);
          mColorList.set(max, mColorList.get(i));
          mColorList.set(i, tmp);
        }
      }
      saveChanges();
      notifyDataSetChanged();
      return newPositions;
    }

    // Moves each checked color one place down; colors already at the bottom keep their place.
    int[] down(SparseBooleanArray checked) {
      ArrayList<Integer> indices = new ArrayList<>();
      for (int i = 0; i < mColorList.size(); ++i) {
        if (checked.get(i)) {
          indices.add(i);
        }
      }
      int[] newPositions = new int[indices.size()];
      // Starting at the list size lets the last color get at most the final slot, size - 1.
      int max = mColorList.size();
      // Walks from the bottom so the lowest color is placed first. Example with 5 colors and
      // checked [2, 4]: 4 stays at min(4, 5) = 4, and 2 moves to min(3, 3) = 3, giving [3, 4].
      for (int j = indices.size() - 1; j >= 0; --j) {
        int i = indices.get(j);
        // Takes the lower of one below the last used slot and one below i, so colors packed at the
        // bottom stay put and never share a slot.
        max = Math.min(max - 1, i + 1);
        newPositions[j] = max;
        if (max != i) {
          int tmp = mColorList.get(max);
          mColorList.set(max, mColorList.get(i));
          mColorList.set(i, tmp);
        }
      }
      saveChanges();
      notifyDataSetChanged();
      return newPositions;
    }

    /**
     * Stores each color as its own one-color set, builds a Palette from them, calls Palette.clear
     * for this id and writes the JSON with a null name, the reverse of renamePalette, which passes
     * a null JSON and a name.
     */
    void saveChanges() {
      final int length = mColorList.size();
      int[][] sets = new int[length][];
      for (int i = 0; i < length; ++i) {
        sets[i] = new int[]{mColorList.get(i)};
      }
      Palette palette = new Palette(0L, null, sets);
      Palette.clear(mPaletteId);
      String json = palette.toString();
      DB.get().changeColorPalette(mPaletteId, json, null);
    }

    @Override
    public int getCount() {
      return mColorList.size();
    }

    @Override
    public Object getItem(int position) {
      return mColorList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The color value itself serves as the row id.
      return mColorList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_palette, parent, false);
      }
      view.findViewById(R.id.color_view).setBackgroundColor(mColorList.get(position));
      return view;
    }
  }

  /**
   * Asks for a name and, when the copy box is checked, the palette to copy. The box turns the
   * source spinner on and off.
   */
  public static final class NewDialog extends DialogFragment {
    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      FragmentActivity activity = getActivity();
      final View view = getLayoutInflater().inflate(
          R.layout.dialog_palette_new, new LinearLayout(activity), false);
      final Spinner spinner = view.findViewById(R.id.palette_spinner);
      spinner.setAdapter(new PaletteAdapter());
      final CheckBox copy = view.findViewById(R.id.copy);
      copy.setOnCheckedChangeListener((buttonView, isChecked) -> spinner.setEnabled(isChecked));
      return new AlertDialog.Builder(activity).setTitle(R.string.color_palette_new).setView(view)
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String name = ((EditText) view.findViewById(R.id.name)).getText().toString().trim();
            // json gets a value only when the copy box is checked, and newPalette is called only
            // when json is not null.
            String json = null;
            if (copy.isChecked()) {
              Palette palette = Palette.get(spinner.getSelectedItemId());
              if (palette == null)
                palette = Palette.get(1L);
              if (palette != null)
                json = palette.toString();
            }
            if (json != null && getActivity() != null)
              ((PaletteActivity) getActivity()).newPalette(name, json);
          }).show();
    }
  }

  /**
   * Shows an edit field filled with the current name from the arguments set in
   * onOptionsItemSelected, and passes the trimmed text and the same id back to the activity.
   */
  public static final class RenameDialog extends DialogFragment {
    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      FragmentActivity activity = getActivity();
      EditText editText = new EditText(activity);
      editText.setText(requireArguments().getString("name"));
      return new AlertDialog.Builder(activity).setTitle(R.string.rename).setView(editText)
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (getActivity() != null) {
              String name = editText.getText().toString().trim();
              ((PaletteActivity) getActivity()).renamePalette(requireArguments().getLong("_id"), name);
            }
          }).show();
    }
  }

  /**
   * Asks for confirmation; delPalette then removes whatever palette the spinner shows at that
   * time.
   */
  public static final class DeleteDialog extends DialogFragment {
    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      FragmentActivity activity = getActivity();
      return new AlertDialog.Builder(activity).setTitle(R.string.color_palette_delete)
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (getActivity() != null)
              ((PaletteActivity) getActivity()).delPalette();
          }).show();
    }
  }
}
