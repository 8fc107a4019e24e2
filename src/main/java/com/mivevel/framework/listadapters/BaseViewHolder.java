package com.mivevel.framework.listadapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row that fills its views from its item; BaseRecyclerViewAdapter calls fill on binding.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void fill(Object item, int position);
}
