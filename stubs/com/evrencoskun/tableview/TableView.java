// Stand-in for the evrencoskun TableView library (com.evrencoskun.tableview), which no registry reachable here
// serves: a small grid over RecyclerView. A corner view and a row of column headers stand above a vertical list
// of rows, each a row header and the cells the adapter gives; all of it scrolls sideways together. A column is
// as wide as the widest of its header and cells shown so far.
package com.evrencoskun.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.evrencoskun.tableview.layoutmanager.CellLayoutManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TableView extends FrameLayout implements ITableView {
    protected RecyclerView mColumnHeaderRecyclerView;
    protected RecyclerView mCellRecyclerView;
    private FrameLayout mCornerView;
    private CellLayoutManager mCellLayoutManager;
    private AbstractTableAdapter mAdapter;
    private int mRowHeaderWidth;
    private final SparseIntArray mColumnWidths = new SparseIntArray();
    private boolean mAlignPosted;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRowHeaderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                context.getResources().getDisplayMetrics());
        // Row headers scroll sideways with the cells here, since one HorizontalScrollView holds
        // the whole grid; in the library the row headers stay in place while the column headers
        // and cells scroll.
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(grid, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        LinearLayout headerRow = new LinearLayout(context);
        grid.addView(headerRow, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mCornerView = new FrameLayout(context);
        headerRow.addView(mCornerView, new LinearLayout.LayoutParams(mRowHeaderWidth, LayoutParams.MATCH_PARENT));
        mColumnHeaderRecyclerView = new RecyclerView(context);
        mColumnHeaderRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        headerRow.addView(mColumnHeaderRecyclerView,
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mCellRecyclerView = new RecyclerView(context);
        mCellRecyclerView.setLayoutManager(getCellLayoutManager());
        grid.addView(mCellRecyclerView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));
    }

    /** The stand-in selects no cells, so only the cells' own background (the unselected colour) shows. */
    public void setSelectedColor(int color) {
    }

    // Paints the whole cell list's background, whereas the library keeps the colour and gives it
    // to each unselected cell's own background.
    public void setUnSelectedColor(int color) {
        mCellRecyclerView.setBackgroundColor(color);
    }

    public CellLayoutManager getCellLayoutManager() {
        if (mCellLayoutManager == null) mCellLayoutManager = new CellLayoutManager(getContext(), this);
        return mCellLayoutManager;
    }

    public AbstractTableAdapter<?, ?, ?> getAdapter() {
        return mAdapter;
    }

    public void setAdapter(AbstractTableAdapter<?, ?, ?> adapter) {
        mAdapter = adapter;
        adapter.setTableView(this);
        mColumnWidths.clear();
        mCornerView.removeAllViews();
        mCornerView.addView(adapter.onCreateCornerView(mCornerView));
        mColumnHeaderRecyclerView.setAdapter(new ColumnHeaderAdapter());
        mCellRecyclerView.setAdapter(new RowAdapter());
    }

    @Override
    public void onAllItemsChanged() {
        mColumnWidths.clear();
        if (mColumnHeaderRecyclerView.getAdapter() != null) mColumnHeaderRecyclerView.getAdapter().notifyDataSetChanged();
        if (mCellRecyclerView.getAdapter() != null) mCellRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public int getRowHeaderWidth() {
        return mRowHeaderWidth;
    }

    public void setRowHeaderWidth(int rowHeaderWidth) {
        mRowHeaderWidth = rowHeaderWidth;
        setWidth(mCornerView, rowHeaderWidth);
        if (mCellRecyclerView.getAdapter() != null) mCellRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private static void setWidth(View view, int width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (lp.width != width) {
            lp.width = width;
            view.setLayoutParams(lp);
        }
    }

    /** Widens the column to the view's own width if needed, and the view to the column's. */
    private void fitColumn(View view, int column) {
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int width = mColumnWidths.get(column);
        if (view.getMeasuredWidth() > width) {
            width = view.getMeasuredWidth();
            mColumnWidths.put(column, width);
            if (!mAlignPosted) {
                mAlignPosted = true;
                post(this::alignColumns);
            }
        }
        setWidth(view, width);
    }

    /** Gives the headers and cells on screen the widths of their columns. */
    private void alignColumns() {
        mAlignPosted = false;
        for (int i = 0; i < mColumnHeaderRecyclerView.getChildCount(); i++) {
            View header = mColumnHeaderRecyclerView.getChildAt(i);
            int column = mColumnHeaderRecyclerView.getChildAdapterPosition(header);
            if (column >= 0) setWidth(header, mColumnWidths.get(column));
        }
        for (int i = 0; i < mCellRecyclerView.getChildCount(); i++) {
            ((RowHolder) mCellRecyclerView.getChildViewHolder(mCellRecyclerView.getChildAt(i))).alignColumns();
        }
    }

    private class ColumnHeaderAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
        @Override
        public int getItemCount() {
            return mAdapter.getColumnCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getColumnHeaderItemViewType(position);
        }

        @NonNull
        @Override
        public AbstractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return mAdapter.onCreateColumnHeaderViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position) {
            mAdapter.onBindColumnHeaderViewHolder(holder, mAdapter.getColumnHeaderItem(position), position);
            fitColumn(holder.itemView, position);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull AbstractViewHolder holder) {
            int column = holder.getBindingAdapterPosition();
            if (column >= 0) setWidth(holder.itemView, mColumnWidths.get(column));
        }
    }

    /** A row: its header, then one view per column, each made by the table's adapter. */
    private static class RowHolder extends RecyclerView.ViewHolder {
        final LinearLayout layout;
        AbstractViewHolder header;
        final List<AbstractViewHolder> cells = new ArrayList<>();
        private final SparseIntArray widths;

        RowHolder(LinearLayout layout, SparseIntArray widths) {
            super(layout);
            this.layout = layout;
            this.widths = widths;
        }

        void alignColumns() {
            for (int column = 0; column < cells.size(); column++) {
                setWidth(cells.get(column).itemView, widths.get(column));
            }
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public int getItemCount() {
            return mAdapter.getRowCount();
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return new RowHolder(layout, mColumnWidths);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder row, int position) {
            if (row.header == null) {
                row.header = mAdapter.onCreateRowHeaderViewHolder(row.layout, mAdapter.getRowHeaderItemViewType(position));
                row.layout.addView(row.header.itemView, 0);
            }
            mAdapter.onBindRowHeaderViewHolder(row.header, mAdapter.getRowHeaderItem(position), position);
            ViewGroup.LayoutParams lp = row.header.itemView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setWidth(row.header.itemView, mRowHeaderWidth);
            int columns = mAdapter.getColumnCount();
            for (int column = 0; column < columns; column++) {
                if (column == row.cells.size()) {
                    row.cells.add(mAdapter.onCreateCellViewHolder(row.layout, mAdapter.getCellItemViewType(column)));
                    row.layout.addView(row.cells.get(column).itemView);
                }
                AbstractViewHolder cell = row.cells.get(column);
                mAdapter.onBindCellViewHolder(cell, mAdapter.getCellItem(column, position), column, position);
                fitColumn(cell.itemView, column);
            }
            while (row.cells.size() > columns) {
                row.layout.removeView(row.cells.remove(row.cells.size() - 1).itemView);
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RowHolder row) {
            row.alignColumns();
        }
    }
}
