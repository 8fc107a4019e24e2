package com.mivevel.framework.utils;

import android.content.Context;

/**
 * Looks resources up by name.
 */
public class ResourceUtils {

    /**
     * The id of the string resource of that name, or 0 when there is none.
     */
    public static int getStringId(String name, Context context) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
