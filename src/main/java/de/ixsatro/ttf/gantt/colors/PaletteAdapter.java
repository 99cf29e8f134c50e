/*
 * Turns the database's palette rows into (id, name) pairs for spinners and notes which ids are
 * default palettes. The constructor reads everything in one query, so the adapter is a snapshot
 * and a new one must be built to see database changes. An empty result leaves both collections
 * null, which the accessors treat as an empty list.
 */
package de.ixsatro.ttf.gantt.colors;

import android.database.Cursor;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.MyApp;

import java.util.ArrayList;
import java.util.HashSet;

public final class PaletteAdapter extends BaseAdapter {
  private ArrayList<Pair<Long, String>> mList;
  private HashSet<Long> mIsDefault;
  private final int mHeight;

  public PaletteAdapter() {
    // The cursor is closed when the try block ends, even on an empty result.
    try (Cursor c = DB.get().queryColorPalettes()) {
      if (c.moveToFirst()) {
        mList = new ArrayList<>(c.getCount());
        mIsDefault = new HashSet<>(c.getCount());
        final int idCol = c.getColumnIndex("_id");
        final int nameCol = c.getColumnIndex("name");
        final int defaultIdCol = c.getColumnIndex("default_id");
        do {
          long id = c.getLong(idCol);
          String name;
          // Some ids take their name from Palette.getOtherName instead of the stored name column.
          if (Palette.hasOtherName(id)) {
            name = Palette.getOtherName(MyApp.getInstance(), id);
          } else {
            name = c.getString(nameCol);
          }
          // A null name becomes an empty string so views and name matching never get null.
          mList.add(new Pair<>(id, name != null ? name : ""));
          // A row counts as a default palette whenever its default_id column is not -1.
          if (-1L != c.getLong(defaultIdCol)) {
            mIsDefault.add(id);
          }
        } while (c.moveToNext());
      }
    }
    // 40 dp in pixels: on a screen with density 2.0 this is 80 px.
    mHeight = Math.round(40 * MyApp.getInstance().getResources().getDisplayMetrics().density);
  }

  public int indexOf(Palette palette) {
    // Matches on both id and name through Pair equality, and gives 0 rather than -1 when the list
    // never loaded.
    return mList != null
        ? mList.indexOf(new Pair<>(palette.getId(), palette.getName())) : 0;
  }

  /**
   * Returns -1 when the id is not found or the list is empty.
   */
  public int indexOf(long id) {
    for (int i = 0; mList != null && i < mList.size(); ++i) {
      Pair<Long, String> p = mList.get(i);
      if (p.first == id) {
        return i;
      }
    }
    return -1;
  }

  public boolean isDefaultPalette(long id) {
    return mIsDefault != null && mIsDefault.contains(id);
  }

  @Override public int getCount() {
    return mList != null ? mList.size() : 0;
  }

  @Override public Object getItem(int position) {
    return mList.get(position);
  }

  @Override public long getItemId(int position) {
    return mList.get(position).first;
  }

  public String getName(int position) {
    return mList.get(position).second;
  }

  private View getViewForId(int position, View convertView, ViewGroup parent, int id) {
    final View v = convertView != null
        ? convertView : LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
    ((TextView) v).setText(getName(position));
    return v;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    return getViewForId(position, convertView, parent, android.R.layout.simple_spinner_item);
  }

  @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View view = getViewForId(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    view.setMinimumHeight(mHeight);
    return view;
  }
}
