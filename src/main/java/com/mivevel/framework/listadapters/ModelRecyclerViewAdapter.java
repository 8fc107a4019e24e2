/*
 * Keeps a typed item list for BaseRecyclerViewAdapter and can build the items from a JSON array,
 * making one instance per object and filling it with ModelParser.mapAll.
 */
package com.mivevel.framework.listadapters;

import com.mivevel.framework.model.ModelParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelRecyclerViewAdapter<T> extends BaseRecyclerViewAdapter {

    protected ArrayList<T> mData = new ArrayList<>();

    public ModelRecyclerViewAdapter() {
        super();
    }

    public ModelRecyclerViewAdapter(Class<T> type, JSONArray json) {
        super();

        getItemsFromJSONArray(type, json);
    }

    @Override
    public int getDataCount() {
        // Tolerates null data, which setData(ArrayList) accepts; getItem then returns null.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mData != null ? mData.get(position) : null;
    }

    public void setData(Class<T> type, JSONArray json) {
        // Appends to the current list rather than replacing it, unless the array is empty.
        getItemsFromJSONArray(type, json);

        notifyDataSetChanged();
    }

    public void setData(ArrayList<T> data) {
        // Keeps the caller's list itself, so the caller's later changes show up here and need a
        // notify call.
        mData = data;

        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    private void getItemsFromJSONArray(Class<T> type, JSONArray jsonArray) {
        for (int x = 0; x < jsonArray.length(); x++) {
            // A non-object element gives null here, which is what mapAll receives.
            final JSONObject json = jsonArray.optJSONObject(x);

            try {
                // Needs an accessible no-argument constructor; any failure on one element is
                // printed and that element is skipped.
                final T item = type.newInstance();

                ModelParser.mapAll(item, json);

                mData.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (jsonArray.length() == 0) {
            // An empty array clears the items by replacing the list.
            mData = new ArrayList<>();
        }
    }

}
