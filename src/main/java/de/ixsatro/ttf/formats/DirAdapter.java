package de.ixsatro.ttf.formats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

/**
 * Adapter to be used for {@link android.widget.ListView}s. Shows the directories and, if enabled,
 * the files of the current directory, directories first.
 */
public final class DirAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

  /**
   * Callback interface that needs implementation to be notified of file click
   */
  public interface OnFileClickListener {
    /**
     * Notifies the listener of a file clicked
     * @param clicked the {@link File} that was clicked
     * @return a result of the listener, not evaluated by this adapter
     */
    boolean onFileClicked(File clicked);
  }

  /**
   * Bottom entry is the topmost ancestor and top entry is the current directory, so peek() returns
   * the directory being shown.
   */
  private final Stack<File> mFileStack = new Stack<>();

  private final ArrayList<File> mCurrentDirList = new ArrayList<>();

  /**
   * One buffer shared by all rows; getView must clear it after every use.
   */
  private final StringBuilder SB = new StringBuilder();

  /**
   * Directories sort before files; within each group entries fall back to File.compareTo, which
   * compares path names.
   */
  private final Comparator<File> mSorter = new Comparator<File>() {
    @Override
    public int compare(File file, File t1) {
      boolean f = file.isDirectory();
      boolean f1 = t1.isDirectory();
      if (f && !f1) return -1;
      else if (!f && f1) return 1;
      return file.compareTo(t1);
    }
  };

  private final TextView mPathView;

  private final boolean mIgnoreCannotWrite;

  private final boolean mShowFiles;

  private final OnFileClickListener mOnFileClickListener;

  /**
   * Initialises a new instance of type {@link DirAdapter}
   * @param root the dir to start browsing in
   * @param pathView the view to show the current path
   * @param ignoreCannotWrite if true, the dir list also contains elements that cannot be written
   * @param showFiles show all files or directories only
   * @param listener the {@link OnFileClickListener} to be notified of file clicks
   */
  public DirAdapter(File root, TextView pathView, boolean ignoreCannotWrite, boolean showFiles,
                    OnFileClickListener listener) {
    mPathView = pathView;
    mIgnoreCannotWrite = ignoreCannotWrite;
    mShowFiles = showFiles;
    mOnFileClickListener = listener;
    setCurrentDir(root);
  }

  /**
   * Sets the current directory to the given one and adds all parent dirs to the file stack
   */
  private void setCurrentDir(File file) {
    // Runs before the loop because the loop reassigns file and ends with it null.
    setDir(file);
    /* Add all parent files */
    for (; file != null; file = file.getParentFile()) {
      // Inserting at index 0 puts each parent below the entries already added. For /a/b the stack
      // ends as [/, /a, /a/b].
      mFileStack.add(0, file.getAbsoluteFile());
    }
  }

  /**
   * Returns the current directory
   */
  File getCurrentDir() {
    return mFileStack.peek();
  }

  /**
   * Sets directory to be browsed to the one identified by {@code file} path.
   *
   * @param file the directory to open
   */
  private void setDir(File file) {
    mPathView.setText(file.getAbsolutePath());
    /* Fill the list with dirs and files inside directory */
    mCurrentDirList.clear();
    if (file != null) {
      // listFiles() returns null if the entry is not a directory or cannot be read; the list then
      // stays empty.
      File[] files = file.listFiles();
      if (files != null) {
        for (File f : files) {
          if (f != null) {
            /* Add directories, files only if shown, and only writable ones unless ignored */
            if (f.isDirectory() || mShowFiles) {
              // With mIgnoreCannotWrite set, entries are listed even when canWrite() is false.
              if (mIgnoreCannotWrite || f.canWrite()) mCurrentDirList.add(f);
            }
          }
        }
      }
      Collections.sort(mCurrentDirList, mSorter);
    }
  }

  /**
   * Returns the count of the current directory list (dirs and maybe files)
   */
  @Override
  public int getCount() {
    return mCurrentDirList.size();
  }

  /**
   * Returns the item at position {@code position} from current directories list
   */
  @Override
  public Object getItem(int position) {
    return mCurrentDirList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are only positions, and they change whenever another directory is loaded.
    return position;
  }

  @Override
  public View getView(int position, View recycle, ViewGroup parent) {
    if (recycle == null) {
      // The root of simple_list_item_1 is a TextView, which the cast below relies on.
      recycle = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, null);
    }
    File file = mCurrentDirList.get(position);
    final boolean isDir;
    if (file != null) {
      isDir = file.isDirectory();
      // Directories are shown bracketed, so "Music" appears as "[Music]".
      if (isDir) SB.append('[');
      SB.append(file.getName());
      if (isDir) SB.append(']');
    }
    ((TextView) recycle).setText(SB.toString());
    // Reset here, or the next row would start with this row's text.
    SB.setLength(0);
    return recycle;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  /**
   * Goes back to the previously browsed directory, if the current dir is not the last one on the
   * file stack.
   */
  public void back() {
    // Keeps the bottom entry, so getCurrentDir() still has an element to peek at.
    if (mFileStack.size() > 1) {
      mFileStack.pop();
      setDir(mFileStack.peek());
      notifyDataSetChanged();
    }
  }

  /**
   * {@inheritDoc}
   * Callback will be forwarded to {@link OnFileClickListener#onFileClicked(File)} if listener attached
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    File file = mCurrentDirList.get(position);
    if (file.isDirectory()) {
      // The current directory stays below the clicked one, so back() returns to it.
      mFileStack.push(file);
      setDir(file);
      notifyDataSetChanged();
    } else if (mOnFileClickListener != null) {
      // The listener's boolean result is ignored.
      mOnFileClickListener.onFileClicked(file);
    }
  }
}
