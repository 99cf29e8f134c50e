/*
 * Extends the table library's cell layout manager so that a table view is told when each layout
 * pass of the cells finishes, after the superclass has done its own handling.
 */
package de.ixsatro.ttf.formats.tableview;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.ITableView;
import com.evrencoskun.tableview.layoutmanager.CellLayoutManager;

public class PSCellLayoutManager extends CellLayoutManager {
    private OnLayoutCompletedListener onLayoutCompletedListener;

    public PSCellLayoutManager(Context context, ITableView tableView) {
        super(context, tableView);
        // The table view becomes the listener only if it implements the callback; otherwise
        // completed layouts are not reported.
        if (tableView instanceof OnLayoutCompletedListener) {
            onLayoutCompletedListener = (OnLayoutCompletedListener) tableView;
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (onLayoutCompletedListener != null) onLayoutCompletedListener.onLayoutCompleted();
    }

    public interface OnLayoutCompletedListener {
        void onLayoutCompleted();
    }

}
