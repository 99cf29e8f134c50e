// Stand-in for the evrencoskun TableView library (com.evrencoskun.tableview), which no registry reachable here
// serves: a small grid over RecyclerView with column and row headers; see TableView.java. The table as its adapter sees it.
package com.evrencoskun.tableview;

public interface ITableView {
    /** Shows the adapter's items anew after all of them were replaced. */
    void onAllItemsChanged();
}
