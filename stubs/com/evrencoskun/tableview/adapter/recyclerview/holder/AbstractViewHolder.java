// Stand-in for the evrencoskun TableView library (com.evrencoskun.tableview), which no registry reachable here
// serves: a small grid over RecyclerView with column and row headers; see TableView.java. The view of one cell, column header or row header.
package com.evrencoskun.tableview.adapter.recyclerview.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {
    public AbstractViewHolder(View itemView) {
        super(itemView);
    }
}
