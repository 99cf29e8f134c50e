// Stand-in for the evrencoskun TableView library (com.evrencoskun.tableview), which no registry reachable here
// serves: a small grid over RecyclerView with column and row headers; see TableView.java. Holds the items of a table and makes and binds
// the views of its cells (C), column headers (CH) and row headers (RH).
package com.evrencoskun.tableview.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.evrencoskun.tableview.ITableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTableAdapter<CH, RH, C> {
    private List<CH> mColumnHeaderItems = new ArrayList<>();
    private List<RH> mRowHeaderItems;
    private List<List<C>> mCellItems;
    private ITableView mTableView;

    public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCellViewHolder(AbstractViewHolder holder, C cellItemModel, int columnPosition,
            int rowPosition);

    public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, CH columnHeaderItemModel,
            int columnPosition);

    public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, RH rowHeaderItemModel, int rowPosition);

    public abstract View onCreateCornerView(ViewGroup parent);

    public abstract int getCellItemViewType(int columnPosition);

    public abstract int getColumnHeaderItemViewType(int columnPosition);

    public abstract int getRowHeaderItemViewType(int rowPosition);

    public void setTableView(ITableView tableView) {
        mTableView = tableView;
    }

    /**
     * Replaces all items; each list may be null. The cell lists are read when shown, not copied; the column
     * headers are copied, so changeColumnHeader can replace one.
     */
    public void setAllItems(List<CH> columnHeaderItems, List<RH> rowHeaderItems, List<List<C>> cellItems) {
        mColumnHeaderItems = columnHeaderItems == null ? new ArrayList<>() : new ArrayList<>(columnHeaderItems);
        mRowHeaderItems = rowHeaderItems;
        mCellItems = cellItems;
        if (mTableView != null) mTableView.onAllItemsChanged();
    }

    /** Replaces one column header; the caller has the table show it again. */
    public void changeColumnHeader(int columnPosition, CH columnHeaderItem) {
        mColumnHeaderItems.set(columnPosition, columnHeaderItem);
    }

    public int getColumnCount() {
        return mColumnHeaderItems.size();
    }

    public int getRowCount() {
        return mCellItems == null ? 0 : mCellItems.size();
    }

    public CH getColumnHeaderItem(int columnPosition) {
        return columnPosition < mColumnHeaderItems.size() ? mColumnHeaderItems.get(columnPosition) : null;
    }

    public RH getRowHeaderItem(int rowPosition) {
        return mRowHeaderItems != null && rowPosition < mRowHeaderItems.size() ? mRowHeaderItems.get(rowPosition) : null;
    }

    public C getCellItem(int columnPosition, int rowPosition) {
        List<C> row = mCellItems != null && rowPosition < mCellItems.size() ? mCellItems.get(rowPosition) : null;
        return row != null && columnPosition < row.size() ? row.get(columnPosition) : null;
    }
}
