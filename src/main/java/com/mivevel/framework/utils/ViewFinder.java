package com.mivevel.framework.utils;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Binds View fields to the views under a root whose ids have the fields' names.
 */
public class ViewFinder {

    public static void findAll(Object object, View root) {
        findAll(object, root, false, -1);
    }

    /**
     * Binds the View fields of the object's class and, when inSuperclasses, of its superclasses up
     * to depth levels above it (-1 for all of them).
     */
    public static void findAll(Object object, View root, boolean inSuperclasses, int depth) {
        if (object == null || root == null) return;
        for (Class<?> clazz : getClasses(object, inSuperclasses, depth)) {
            for (Field field : clazz.getDeclaredFields()) {
                if (View.class.isAssignableFrom(field.getType())) bind(object, root, field);
            }
        }
    }

    /**
     * Binds the one field of that name, the nearest to the object's class.
     */
    public static void find(Object object, View root, String fieldName, boolean inSuperclasses, int depth) {
        if (object == null || root == null) return;
        for (Class<?> clazz : getClasses(object, inSuperclasses, depth)) {
            try {
                bind(object, root, clazz.getDeclaredField(fieldName));
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    private static ArrayList<Class<?>> getClasses(Object object, boolean inSuperclasses, int depth) {
        ArrayList<Class<?>> classes = new ArrayList<>();
        Class<?> clazz = object.getClass();
        for (int level = 0; clazz != null && (level == 0 || (inSuperclasses && (depth < 0 || level <= depth))); level++) {
            classes.add(clazz);
            clazz = clazz.getSuperclass();
        }
        return classes;
    }

    private static void bind(Object object, View root, Field field) {
        int id = root.getResources().getIdentifier(field.getName(), "id", root.getContext().getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        if (view == null || !field.getType().isInstance(view)) return;
        try {
            field.setAccessible(true);
            field.set(object, view);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
