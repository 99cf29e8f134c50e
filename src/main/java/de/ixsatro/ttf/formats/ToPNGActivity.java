/*
 * Exports a schedule's Gantt chart as a PNG image. The schedule is loaded from the intent's "_id"
 * extra, and the activity closes at once if none is found. Two seek bars set width and height in
 * 20-pixel steps from 100 pixels up, and each move lowers the other bar's maximum so the area
 * stays within maxPixels. A preview tab paints the chart at the chosen size. Export hands the size
 * and the saved display options to PNGWriter, which writes the file in the background and then
 * either shows a toast or starts a share intent.
 */
package de.ixsatro.ttf.formats;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import de.ixsatro.ttf.AttachmentProvider;
import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.gantt.GanttView;
import de.ixsatro.ttf.gantt.TaskView;

import java.io.File;
import java.io.IOException;

public class ToPNGActivity extends ExportActivity implements View.OnClickListener, TabHost.OnTabChangeListener, SeekBar.OnSeekBarChangeListener {

    private Schedule mSchedule;
    private static final String KEY_SHOW_RES_AS = "png_show_res_as";
    private static final String KEY_SHOW_NON_WORKING_TIME = "png_show_non_working_time";
    private static final String KEY_PNG_WIDTH = "png_width";
    private static final String KEY_PNG_HEIGHT = "png_height";
    /**
     * Default size, used when neither saved state nor preferences hold a value.
     */
    private int mWidth = 640;
    private int mHeight = 960;
    private SeekBar mHeightBar;
    private SeekBar mWidthBar;
    private TextView mHeightView;
    private TextView mWidthView;
    private Bitmap mBitmap;
    /**
     * Area cap of 4,194,304 pixels that bounds the width and height pair.
     */
    private final int maxPixels = 2048 * 2048;
    /**
     * Takes every setting at construction, so the activity can call finish right after execute
     * while the task still writes the file.
     */
    private static final class PNGWriter extends AsyncTask<Object, Object, Boolean> {
        private final Context mCtx;
        private final File mFile;
        private final Schedule mSchedule;
        private final int mWidth;
        private final int mHeight;
        private final boolean mShowResAs;
        private final boolean mShowNonWorkingTime;
        private final Intent mSendIntent;
        private GanttView mGanttView;
        /**
         * With no share intent, a successful run ends with the success toast instead of launching
         * an intent.
         */
        PNGWriter(Context ctx, File file, Schedule schedule, int width, int height, boolean showResAs, boolean showNonWorkingTime) {
            this(ctx, file, schedule, width, height, showResAs, showNonWorkingTime, null);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The GanttView is built here on the UI thread and only then passed to the background
            // work.
            mGanttView = new GanttView(mCtx);
            Toast.makeText(mCtx, R.string.export_png_start, Toast.LENGTH_SHORT).show();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The chosen size is stored whether or not the write succeeded, so the next export
            // starts from it.
            MyApp.getDefaultPrefs().edit().putInt(KEY_PNG_WIDTH, mWidth).putInt(KEY_PNG_HEIGHT, mHeight).apply();
            // A null result counts as failure, just like false.
            if (!Boolean.TRUE.equals(result)) {
                Toast.makeText(mCtx, R.string.export_failed_bug_report, Toast.LENGTH_LONG).show();
                return;
            }
            if (mSendIntent != null) {
                mCtx.startActivity(mSendIntent);
            } else {
                Toast.makeText(mCtx, R.string.export_png_success, Toast.LENGTH_SHORT).show();
            }
        }
        PNGWriter(Context ctx, File file, Schedule schedule, int width, int height, boolean showResAs, boolean showNonWorkingTime, Intent send) {
            mCtx = ctx;
            mFile = file;
            mSchedule = schedule;
            mWidth = width;
            mHeight = height;
            mShowResAs = showResAs;
            mShowNonWorkingTime = showNonWorkingTime;
            mSendIntent = send;
        }
        @Override
        protected Boolean doInBackground(Object... none) {
            try {
                // Only IOException is turned into a false result; any other exception is not
                // caught here.
                GanttView.writeBitmap(mCtx, mGanttView, mFile, mSchedule, mWidth, mHeight, mShowResAs, mShowNonWorkingTime);
            } catch (IOException e) {
                return false;
            }
            return true;
        }

    }
    /**
     * Seek bar progress p stands for 100 + p * 20 pixels, so progress 27 gives 640.
     */
    private final int MIN_DIM_PIXELS = 100;
    private final int DIM_INCREASE = 20;

    @Override
    protected void onOnCreate(Bundle savedInstanceState, ActionBar bar) {
        if (bar != null)
            bar.setTitle(R.string.png_image);

        View v = setMainLayout(R.layout.export_png);
        int width;
        int height;
        // Saved instance state wins over preferences, and preferences fall back to the 640 x 960
        // default.
        if (savedInstanceState != null) {
            width = savedInstanceState.getInt("width");
        } else {
            width = getPrefs().getInt(KEY_PNG_WIDTH, mWidth);
        }
        if (savedInstanceState != null) {
            height = savedInstanceState.getInt("height");
        } else {
            height = getPrefs().getInt(KEY_PNG_HEIGHT, mHeight);
        }
        mWidth = width;
        mHeight = height;
        TaskView.changeViewHeight(getTaskHeight(), getResources().getDisplayMetrics().density);
        // A missing extra yields -1, and a null schedule ends the activity before any view is
        // wired up.
        mSchedule = DB.get().getSchedule(getIntent().getLongExtra("_id", -1L));
        if (mSchedule == null) {
            finish();
            return;
        }
        final GanttView gantt;
        TabHost tabHost = v.findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(this);
        tabHost.setup();
        // Some layouts merge file and options into one tab; tab tags "1" and "3" stay the same, so
        // onTabChanged only sees "2" in the three-tab layout.
        if (tabHost.findViewById(R.id.name_customize_tab) != null) {
            tabHost.addTab(tabHost.newTabSpec("1").setContent(R.id.name_customize_tab).setIndicator(getString(R.string.file) + " / " + getString(R.string.customize)));
            tabHost.addTab(tabHost.newTabSpec("3").setContent(R.id.preview_tab).setIndicator(getString(R.string.preview)));
        } else {
            tabHost.addTab(tabHost.newTabSpec("1").setContent(R.id.name_tab).setIndicator(getString(R.string.file)));
            tabHost.addTab(tabHost.newTabSpec("2").setContent(R.id.opts_tab).setIndicator(getString(R.string.customize)));
            tabHost.addTab(tabHost.newTabSpec("3").setContent(R.id.preview_tab).setIndicator(getString(R.string.preview)));
        }
        setFilename(R.id.filename, mSchedule.getName());
        mWidthBar = v.findViewById(R.id.width);
        mHeightBar = v.findViewById(R.id.height);
        // Each bar's maximum depends on the other dimension. With height 960: 4194304 / 960 =
        // 4369, minus 100 is 4269, divided by 20 is 213, so the widest width is 100 + 213 * 20 =
        // 4360, and 4360 * 960 stays under the cap.
        mWidthBar.setMax((maxPixels / height - MIN_DIM_PIXELS) / DIM_INCREASE);
        mWidthBar.setProgress((width - MIN_DIM_PIXELS)  / DIM_INCREASE);
        mWidthBar.setOnSeekBarChangeListener(this);
        mHeightBar.setMax((maxPixels / width - MIN_DIM_PIXELS) / DIM_INCREASE);
        mHeightBar.setProgress((height- MIN_DIM_PIXELS)  / DIM_INCREASE);
        mHeightBar.setOnSeekBarChangeListener(this);
        mWidthView = v.findViewById(R.id.width_value);
        mHeightView = v.findViewById(R.id.height_value);
        updateWidth();
        updateHeight();
        gantt = findViewById(R.id.gantt);
        // The schedule is calculated and its task and path data are filled in before the view
        // receives it.
        mSchedule.calc();
        mSchedule.calcTaskData();
        mSchedule.calcPathInfos();
        gantt.setSchedule(mSchedule);
        gantt.showNonWorkingTime(showNonWorkingTime());
        gantt.setZoomFactorAndStarttime(1, 0);
        // Tapping a row collapses or expands the group with that id. Path infos and task data are
        // then recalculated so the chart redraws with the new set of rows.
        gantt.getListView().setOnItemClickListener((parent, view, position, id) -> {
            mSchedule.toggleGroupCollapsed(id);
            mSchedule.calcPathInfos();
            mSchedule.calcTaskData();
            gantt.scheduleChanged();
        });
        CheckBox resAs = findViewById(R.id.show_res_as);
        CheckBox showNonWorkingTime = findViewById(R.id.show_non_working_time);
        // The option checkboxes are offered only for manual schedules. Otherwise they are hidden,
        // but the stored preferences are still read when painting and exporting.
        if (mSchedule.isManual()) {
            resAs.setOnCheckedChangeListener((buttonView, isChecked) -> {
                getPrefs().edit()
                        .putBoolean(KEY_SHOW_RES_AS, isChecked)
                        .apply();
                gantt.showResourceAssignment(isChecked);
                gantt.scheduleChanged();
                // Marks the preview as stale so the next visit to the preview tab repaints it.
                mChanged = true;
            });
            // Called after the listener is registered, so a stored true value runs the listener
            // once, which writes the same value back and sets mChanged.
            resAs.setChecked(areResAsShown());
            showNonWorkingTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
                getPrefs().edit()
                        .putBoolean(KEY_SHOW_NON_WORKING_TIME, isChecked)
                        .apply();
                gantt.showNonWorkingTime(isChecked);
                gantt.scheduleChanged();
                mChanged = true;
            });
            showNonWorkingTime.setChecked(showNonWorkingTime());
        } else {
            resAs.setVisibility(View.GONE);
            showNonWorkingTime.setVisibility(View.GONE);
        }
        // The saved tab index is restored only after all tabs have been added.
        if (savedInstanceState != null) {
            tabHost.setCurrentTab(savedInstanceState.getInt("tab"));
        }
    }

    protected boolean areResAsShown() {
        return getPrefs().getBoolean(KEY_SHOW_RES_AS, false);
    }

    protected boolean showNonWorkingTime() {
        return getPrefs().getBoolean(KEY_SHOW_NON_WORKING_TIME, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final TabHost tabHost = findViewById(android.R.id.tabhost);
        if (tabHost != null)
            outState.putInt("tab", tabHost.getCurrentTab());
        outState.putInt("width", mWidth);
        outState.putInt("height", mHeight);
    }

    private void updateWidth() {
        mWidthView.setText(Integer.toString(mWidth));
    }
    private void updateHeight() {
        mHeightView.setText(Integer.toString(mHeight));
    }

    private String getFilename() {
        // The extension is appended to whatever name the user typed.
        return ((EditText)findViewById(R.id.filename)).getText().toString() + ".png";
    }

    @Override
    protected void toMail() {
        // Writes into the attachment provider's file and puts the matching content URI in the
        // share intent, so PNGWriter can start the share after the file exists.
        mSchedule.calc();
        final String filename = getFilename();
        final File file = AttachmentProvider.getAttachmentFile(this, filename);
        final Intent shareIntent = getSendIntent();
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(AttachmentProvider.getContentUri(), filename));
        new PNGWriter(this, file, mSchedule, mWidth, mHeight, areResAsShown(), showNonWorkingTime(), shareIntent).execute((Object)null);
        // The activity closes right away; PNGWriter keeps this activity as its context for the
        // toasts and the share launch.
        finish();
    }

    @Override
    protected boolean canHandleSchedules() {
        return false;
    }

    @Override
    protected void performToFile() {
        // Writes straight into the export directory, with no share intent.
        mSchedule.calc();
        final File toFile = new File(getExportDir(), getFilename());
        new PNGWriter(this, toFile, mSchedule, mWidth, mHeight, areResAsShown(), showNonWorkingTime()).execute((Object)null);
        finish();
    }

    @Override
    protected String getMimeType() {
        return "image/png";
    }

    private boolean mChanged = false;
    @Override
    public void onTabChanged(String arg0) {
        // Tag "3" is the preview tab. A new bitmap is painted when there is no cached one, when
        // its size differs from the current width and height, or when an option has changed.
        if ("3".equals(arg0)) {
            Bitmap bitmap = mBitmap;
            if (bitmap == null || bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight || mChanged) {
                bitmap = GanttView.paintBitmap(this, null, mSchedule, mWidth, mHeight, areResAsShown(), showNonWorkingTime());
                mChanged = false;
            }
            ((ImageView)findViewById(R.id.preview_img)).setImageBitmap(bitmap);
        } else if ("2".equals(arg0)) {
            // Tag "2" is the options tab. Leaving the preview for it drops the cached bitmap and
            // shows a hint toast.
            mBitmap = null;
            Toast.makeText(this, R.string.msg_png_groups, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Correct width and height, so that mWidth * mHeight < maxPixels
            int newvalue = 100 + progress * DIM_INCREASE;
            // Example: dragging width to progress 50 gives 1100 pixels. 4194304 / 1100 = 3813,
            // minus 100 is 3713, divided by 20 is 185, so height may reach at most 100 + 185 * 20
            // = 3800.
            int maxProgress = (maxPixels / newvalue - MIN_DIM_PIXELS) / DIM_INCREASE;
            SeekBar bar;
            if (seekBar.getId() == R.id.width) {
                mWidth = newvalue;
                bar = mHeightBar;
                updateWidth();
            } else {
                mHeight = newvalue;
                bar = mWidthBar;
                updateHeight();
            }
            // The other bar's maximum moves while the user drags, so its range always matches the
            // current value of the dragged dimension.
            bar.setMax(maxProgress);
            int otherMax = MIN_DIM_PIXELS + bar.getMax() * DIM_INCREASE;
            // Only the stored value of the other dimension is clamped, here and in the branch
            // below; its bar is refreshed once the drag ends.
            if (bar == mHeightBar && mHeight > otherMax) {
                mHeight = otherMax;
                updateHeight();
            } else if (bar == mWidthBar && mWidth > otherMax) {
                mWidth = otherMax;
                updateWidth();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Re-set the other bar's progress to refresh its display against the new maximum.
        SeekBar bar;
        // The bar to refresh is the one the user did not drag.
        if (seekBar.getId() == R.id.width) {
            bar = mHeightBar;
        } else {
            bar = mWidthBar;
        }
        int progress = bar.getProgress();
        // Nudging up and then down before restoring the real value makes the final call a real
        // change, so the bar redraws against its new maximum.
        bar.setProgress(progress + 1);
        bar.setProgress(progress - 1);
        bar.setProgress(progress);
    }

}
