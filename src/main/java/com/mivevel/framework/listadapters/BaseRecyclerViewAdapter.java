/*
 * Puts an optional header view and footer view around a list of data items in a RecyclerView. With
 * a header, adapter position 0 is the header and data index i sits at position i + 1; the footer
 * follows the last item. Subclasses supply getDataCount and getItem, and the notifyData methods
 * map data indexes onto adapter positions.
 */
package com.mivevel.framework.listadapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter {

    protected View mHeaderView;
    protected View mFooterView;

    /**
     * Subclass view types must avoid -2 and -3, which onCreateViewHolder always treats as header
     * and footer.
     */
    public static final int DEFAULT_VIEW_TYPE = -1;
    public static final int HEADER_VIEW_TYPE = -2;
    public static final int FOOTER_VIEW_TYPE = -3;

    /**
     * Must hold a layout resource before any data view is created; every type other than header
     * and footer inflates it.
     */
    public int mLayoutResId = -1;

    public BaseRecyclerViewAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case HEADER_VIEW_TYPE:
                // Each call wraps the same header View, so it can be shown by only one holder at a
                // time.
                return new RecyclerView.ViewHolder(mHeaderView) {};
            case FOOTER_VIEW_TYPE:
                return new RecyclerView.ViewHolder(mFooterView) {};
            default:
                View item = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);

                return new RecyclerView.ViewHolder(item) {};
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int dataLocation = normalizeDataPosition(position);

        // Header and footer rows have nothing to bind.
        if (dataLocation == RecyclerView.NO_POSITION || dataLocation == getDataCount()) return;

        try {
            fillViewHolder(holder, dataLocation);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setHeaderView(View view) {
        mHeaderView = view;

        notifyDataSetChanged();
    }

    public void setFooterView(View view) {
        mFooterView = view;

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, a footer and 3 items: position 0 maps to -1 (NO_POSITION) and is the
        // header, positions 1 to 3 map to items 0 to 2, and position 4 maps to 3, equal to the
        // count, so it is the footer.
        int dataLocation = normalizeDataPosition(position);

        if (dataLocation == RecyclerView.NO_POSITION) {
            return HEADER_VIEW_TYPE;
        }

        if (dataLocation == getDataCount()) {
            return FOOTER_VIEW_TYPE;
        }

        return getDataViewType(dataLocation);
    }

    public int normalizeDataPosition(int position) {
        return position - (mHeaderView != null ? 1 : 0);
    }

    public int normalizeItemPosition(int position) {
        // With a header, data index 2 becomes adapter position 3.
        return (mHeaderView != null ? 1 : 0) + position;
    }

    @Override
    public int getItemCount() {
        return getDataCount() + (mHeaderView != null ? 1 : 0) + (mFooterView != null ? 1 : 0);
    }

    public abstract int getDataCount();

    public abstract Object getItem(int position);

    public boolean isEmpty() {
        return getDataCount() == 0;
    }

    public int getDataViewType(int position) {
        return DEFAULT_VIEW_TYPE;
    }

    public void notifyDataChanged(int position) {
        notifyItemChanged(normalizeItemPosition(position));
    }

    public void notifyDataRangeChanged(int positionStart, int itemCount) {
        // Only the start is shifted; the count is the same.
        notifyItemRangeChanged(normalizeItemPosition(positionStart), itemCount);
    }

    public void notifyDataInserted(int position) {
        notifyItemInserted(normalizeItemPosition(position));
    }

    public void notifyDataMoved(int fromPosition, int toPosition) {
        notifyItemMoved(normalizeItemPosition(fromPosition), normalizeItemPosition(toPosition));
    }

    public void notifyDataRangeInserted(int positionStart, int itemCount) {
        notifyItemRangeInserted(normalizeItemPosition(positionStart), itemCount);
    }

    public void notifyDataRemoved(int position) {
        notifyItemRemoved(normalizeItemPosition(position));
    }

    public void notifyDataRangeRemoved(int positionStart, int itemCount) {
        notifyItemRangeRemoved(normalizeItemPosition(positionStart), itemCount);
    }

    public void fillViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holders built by the default onCreateViewHolder are plain anonymous ViewHolders, so
        // items get filled only when a subclass creates BaseViewHolder instances or overrides
        // this.
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder) holder).fill(getItem(position), position);
        }
    }

}
