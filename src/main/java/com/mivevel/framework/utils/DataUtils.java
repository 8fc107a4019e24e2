/*
 * Keeps a process-wide list of loader ids marked as stale: refreshLoader marks an id,
 * isRefreshNeeded checks for it, and onRefresh clears it after reloading. JSONWrapper carries
 * either a JSONObject or a JSONArray behind one type.
 */
package com.mivevel.framework.utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DataUtils class.
 */
public class DataUtils {

    private static ArrayList<String> mLoaderIds = new ArrayList<>();

    public static void refreshLoader(String loaderId) {
        if (loaderId == null)
            return;
        // Duplicates are skipped, so each id is stored once and one onRefresh call clears it,
        // however often it was marked.
        if (!mLoaderIds.contains(loaderId)) {
            mLoaderIds.add(loaderId);
        }
    }

    public static boolean isRefreshNeeded(String loaderId) {
        return mLoaderIds.contains(loaderId);
    }

    public static void onRefresh(String loaderId) {
        mLoaderIds.remove(loaderId);
    }

    public static class JSONWrapper implements Serializable {
        private Object mJSON;

        private JSONWrapper(JSONObject json) {
            mJSON = json;
        }

        private JSONWrapper(JSONArray json) {
            mJSON = json;
        }

        /**
         * Each getter casts, so calling the one that does not match the wrapped kind throws
         * ClassCastException.
         */
        public JSONObject getObject() {
            return (JSONObject) mJSON;
        }

        public JSONArray getArray() {
            return (JSONArray) mJSON;
        }
    }

    public static JSONWrapper wrap(JSONObject json) {
        return new JSONWrapper(json);
    }

    public static JSONWrapper wrap(JSONArray json) {
        return new JSONWrapper(json);
    }
}
