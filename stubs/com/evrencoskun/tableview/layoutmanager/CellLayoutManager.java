// Stand-in for the evrencoskun TableView library (com.evrencoskun.tableview), which no registry reachable here
// serves: a small grid over RecyclerView with column and row headers; see TableView.java. Lays out the rows of cells, one under the other.
package com.evrencoskun.tableview.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.evrencoskun.tableview.ITableView;

public class CellLayoutManager extends LinearLayoutManager {

    /** @param tableView the table whose rows of cells this lays out */
    public CellLayoutManager(Context context, ITableView tableView) {
        super(context, VERTICAL, false);
    }
}
