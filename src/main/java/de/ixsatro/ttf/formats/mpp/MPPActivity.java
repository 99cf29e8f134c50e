/*
 * Imports the file named by the launching intent's data URI through a shared view model. onCreate
 * sets up the toolbar and a drawer toggle, hooks the cancel button, then passes the URI to
 * handleUri, or finishes with result 0 when there is none. importFromUri starts an MppImportTask
 * on a background dispatcher inside the view model's scope. The cancel button clears the importing
 * flag and cancels that scope. Observers on the importing and result values react to the import's
 * progress.
 */
package de.ixsatro.ttf.formats.mpp;

import coroutines.CoroutineDispatchers;
import coroutines.CoroutineUtils;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelLazy;

import com.google.android.material.datepicker.n_2;

import de.ixsatro.ttf.R;

import appbar.DrawerToggle;
import appbar.SupportActionBar;

import viewmodels.ActivityExtrasProducer;
import viewmodels.ActivityProducer;
import viewmodels.ObserverWrapper;

import base.ImportActivity;

import mppimport.MppImportTask;
import mppimport.MppImportViewModel;
import mppimport.MppStateObserver;

import reflect.KotlinClasses;

public final class MPPActivity extends ImportActivity implements View.OnClickListener {
    public static final int DEFAULT_CODE = 0;

    /**
     * Resolved lazily on first getValue, so every access in this class works on the same
     * MppImportViewModel instance.
     */
    public final ViewModelLazy viewModel = new ViewModelLazy(KotlinClasses.of(MppImportViewModel.class), new ActivityProducer(this, 21), new ActivityProducer(this, 20), new ActivityExtrasProducer(this, 10));

    @Override
    public final void importFromUri(Uri uri) {
        MppImportViewModel viewModel = (MppImportViewModel) this.viewModel.getValue();
        ContentResolver contentResolver = getContentResolver();
        // Launching in the view model's scope ties the task to the view model rather than to the
        // activity, and that scope is what the cancel button cancels.
        CoroutineUtils.launch(CoroutineUtils.viewModelScope(viewModel), CoroutineDispatchers.background, new MppImportTask(viewModel, uri, contentResolver, null), 2);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.import_cancel_button) {
            MppImportViewModel viewModel = (MppImportViewModel) this.viewModel.getValue();
            // The flag is cleared before cancelling, so observers see the stop even when the
            // cancel call below throws.
            viewModel.importing.setValue(Boolean.FALSE);
            try {
                CoroutineUtils.cancel(CoroutineUtils.viewModelScope(viewModel));
            } catch (IllegalStateException _ignored) {
                // the scope has no job to cancel
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mpp);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        DrawerToggle toggle;
        toggle = new DrawerToggle(this, drawerLayout, toolbar);
        drawerLayout.addDrawerListener(toggle);
        toggle.navigationClickListener = new n_2(27, this);
        // With the drawer indicator off and home-as-up on, the toolbar shows an up arrow, and its
        // clicks go to the listener set just above.
        toggle.setDrawerIndicatorEnabled(false);
        SupportActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.import_cancel_button).setOnClickListener(this);
        Uri uri = getIntent().getData();
        if (uri != null) {
            handleUri(uri);
        } else {
            // nothing to import
            setResult(0);
            finish();
        }

        ((MppImportViewModel) viewModel.getValue()).importing.observe(this,
                new ObserverWrapper(new MppStateObserver(this, 0), 17));

        ((MppImportViewModel) viewModel.getValue()).result.observe(this,
                new ObserverWrapper(new MppStateObserver(this, 1), 17));
    }
}
