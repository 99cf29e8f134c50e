/*
 * A table view that supplies its own cell layout manager and passes that manager's
 * layout-completed callback on to a listener set from outside. The view implements the callback
 * interface, so the manager it creates registers the view itself, and the view forwards each call
 * to its listener.
 */
package de.ixsatro.ttf.formats.tableview;

import android.content.Context;
import android.util.AttributeSet;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.layoutmanager.CellLayoutManager;

public class PSTableView extends TableView implements PSCellLayoutManager.OnLayoutCompletedListener {
    private PSCellLayoutManager.OnLayoutCompletedListener onLayoutCompletedListener;
    private PSCellLayoutManager psCellLayoutManager;

    public PSTableView(Context context) {
        super(context);
    }

    public PSTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLayoutCompletedListener(PSCellLayoutManager.OnLayoutCompletedListener onLayoutCompletedListener) {
        this.onLayoutCompletedListener = onLayoutCompletedListener;
    }

    @Override
    public CellLayoutManager getCellLayoutManager() {
        // The manager is created on the first call and cached, so every later call returns the
        // same one; passing this makes the view its listener.
        if (psCellLayoutManager == null) psCellLayoutManager = new PSCellLayoutManager(getContext(), this);
        return psCellLayoutManager;
    }

    @Override
    public void onLayoutCompleted() {
        if (onLayoutCompletedListener != null) onLayoutCompletedListener.onLayoutCompleted();
    }
}
