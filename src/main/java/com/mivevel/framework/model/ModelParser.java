/*
 * Fills objects from org.json data by reflection. getModelList builds one instance per array
 * element through the prototype's JSONObject constructor. mapAll walks every field the object's
 * class declares and maps the JSON key of the same name, and map binds one named field to a chosen
 * key. These funnel into mapKeyToField, which picks nested-model, list or scalar handling by field
 * type, and mapValueFromJson, which reads typed values with defaults and an optional fallback
 * type. Errors are printed and swallowed, so a bad field leaves the others mapped.
 */
package com.mivevel.framework.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelParser {

    /**
     * clazz is an instance, not a Class, and its runtime class must have a public constructor
     * taking JSONObject. Elements that fail to construct are printed and skipped, so the list can
     * be shorter than the array. A non-object element passes null to the constructor.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList getModelList(Object clazz, JSONArray array) {
        ArrayList<Object> models = new ArrayList<Object>();
        if (array == null || array.length() == 0) {
            return models;
        }

        for (int i = 0; i < array.length(); i++) {
            Object classObject;
            try {
                JSONObject json = array.optJSONObject(i);
                Constructor<?> ctor = clazz.getClass().getConstructor(JSONObject.class);
                classObject = ctor.newInstance(json);
                models.add(classObject);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return models;
    }

    public static void mapAll(Object object, String jsonStr) {
        if (jsonStr == null) {
            return;
        }
        JSONObject json = null;
        try {
            // Unparseable text leaves json null, and mapJsonObject then returns without touching
            // the object.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mapJsonObject(object, json);
    }

    public static void mapAll(Object object, JSONObject json) {
        mapJsonObject(object, json);
    }

    private static void mapJsonObject(Object object, JSONObject json) {
        if (json == null) {
            return;
        }

        // Only fields declared by this exact class are mapped, not inherited ones, and each uses
        // its own name as the key.
        Field[] fields = object.getClass().getDeclaredFields();

        for (Field field : fields) {
            mapKeyToField(object, json, field, field.getName(), null);
        }
    }

    public static void map(Object object, JSONObject json, String key) {
        if (key == null) {
            return;
        }

        map(object, json, key, key, null);
    }

    public static void map(Object object, JSONObject json, String fieldName, String key) {
        if (fieldName == null || key == null) {
            return;
        }

        map(object, json, fieldName, key, null);
    }

    public static void map(Object object, JSONObject json, String fieldName, String key, Class mapFallBackClass) {
        if (fieldName == null || key == null) {
            return;
        }

        try {
            // If fieldName is not declared by the object's own class, this throws
            // NoSuchFieldException, which is caught and printed below.
            Field field = object.getClass().getDeclaredField(fieldName);
            mapKeyToField(object, json, field, key, mapFallBackClass);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * setAccessible below lets private fields be written.
     */
    @SuppressWarnings("rawtypes")
    private static void mapKeyToField(Object object, JSONObject json, Field field, String key, Class mapFallBackClass) {
        try {
            Class fieldClass = field.getType();
            field.setAccessible(true);
            if (Model.class.isAssignableFrom(fieldClass)) {
                // A missing key yields null here, so the field keeps its current value instead of
                // being reset.
                Object value = mapValueFromJson(json, JSONObject.class, key, null);
                if (value == null) {
                    return;
                }
                // The field's declared type must be a concrete class with a public constructor
                // taking JSONObject.
                Class<?> clazz = Class.forName(fieldClass.getName());
                Constructor<?> ctor = clazz.getConstructor(JSONObject.class);
                Object classObject = ctor.newInstance(value);
                field.set(object, classObject);

            } else if (List.class.isAssignableFrom(fieldClass)) {
                JSONArray value = (JSONArray) mapValueFromJson(json, JSONArray.class, key, null);
                if (value == null) {
                    return;
                }
                // A raw List field has no ParameterizedType, so this cast throws and the field is
                // left unset.
                ParameterizedType pt = (ParameterizedType) field.getGenericType();
                if (pt == null) {
                    return;
                }

                Class<?> listFieldClass = (Class<?>) pt.getActualTypeArguments()[0];
                if (listFieldClass == null) {
                    return;
                }

                List<Object> list = new ArrayList<Object>();
                int length = value.length();
                for (int i = 0; i < length; i++) {

                    // getJSONObject throws on a non-object element. The outer catch then abandons
                    // the whole list, so the field is not set.
                    if (Model.class.isAssignableFrom(listFieldClass) && value.getJSONObject(i) != null) {
                        Class<?> clazz = Class.forName(listFieldClass.getName());
                        Constructor<?> ctor = clazz.getConstructor(JSONObject.class);
                        Object classObject = ctor.newInstance(value.getJSONObject(i));
                        list.add(classObject);
                    } else {
                        // Element types other than those listed are added as null. Example:
                        // List<Long> with [1, 2] becomes [1L, 2L].
                        Object valueToAdd = null;
                        if (listFieldClass == int.class || listFieldClass == Integer.class) {
                            valueToAdd = value.getInt(i);
                        } else if (listFieldClass == long.class || listFieldClass == Long.class) {
                            valueToAdd = value.getLong(i);
                        } else if (listFieldClass == String.class) {
                            valueToAdd = value.getString(i);
                        } else if (listFieldClass == double.class || listFieldClass == Double.class) {
                            valueToAdd = value.getDouble(i);
                        } else if (listFieldClass == boolean.class || listFieldClass == Boolean.class) {
                            valueToAdd = value.getBoolean(i);
                        }
                        list.add(valueToAdd);
                    }
                }

                // A new ArrayList replaces any existing list in the field.
                field.set(object, list);

            } else {
                // Unlike the branches above, a missing key writes the type default (0, 0L, 0.0,
                // false or null) over the current value.
                Object value = mapValueFromJson(json, fieldClass, key, mapFallBackClass);
                field.set(object, value);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    private static Object mapValueFromJson(JSONObject json, Class fieldClass, String key, Class mapFallBackClass) {
        // An absent key returns the default. A key present with JSON null goes through the getters
        // below.
        if (!json.has(key)) {
            return getDefaultValue(fieldClass);
        }

        Object value = null;
        try {

            // org.json getters coerce where they can, so the string "12" reads as int 12, while a
            // non-numeric string throws.
            if (fieldClass == int.class || fieldClass == Integer.class) {
                value = json.getInt(key);
            } else if (fieldClass == long.class || fieldClass == Long.class) {
                value = json.getLong(key);
            } else if (fieldClass == String.class) {
                // JSON null gives a null String rather than the text "null".
                if (!json.isNull(key)) {
                    value = json.getString(key);
                }
            } else if (fieldClass == double.class || fieldClass == Double.class) {
                value = json.getDouble(key);
            } else if (fieldClass == boolean.class || fieldClass == Boolean.class) {
                value = json.getBoolean(key);
            } else if (fieldClass == JSONObject.class) {
                value = json.getJSONObject(key);
            } else if (fieldClass == JSONArray.class) {
                value = json.getJSONArray(key);
            }
        } catch (Throwable t) {
            // Without a fallback, a type mismatch yields the type default, for example 0 for an
            // int field given "abc". With a fallback, the key is read once more as that type, with
            // no further fallback.
            if (mapFallBackClass == null) {
                value = getDefaultValue(fieldClass);
            } else {
                value = mapValueFromJson(json, mapFallBackClass, key, null);
            }
        }

        return value;
    }

    /**
     * Returns boxed values, which field.set unboxes for primitive fields. Every unlisted type,
     * including models and lists, gets null.
     */
    @SuppressWarnings("rawtypes")
    private static Object getDefaultValue(Class fieldClass) {
        if (fieldClass == int.class || fieldClass == Integer.class) {
            return 0;
        } else if (fieldClass == long.class || fieldClass == Long.class) {
            return 0L;
        } else if (fieldClass == String.class) {
            return null;
        } else if (fieldClass == double.class || fieldClass == Double.class) {
            return 0.0;
        } else if (fieldClass == boolean.class || fieldClass == Boolean.class) {
            return false;
        } else if (fieldClass == JSONObject.class) {
            return null;
        } else if (fieldClass == JSONArray.class) {
            return null;
        } else {
            return null;
        }
    }

}
