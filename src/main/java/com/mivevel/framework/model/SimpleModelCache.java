/*
 * Keeps serializable results in an in-memory map, with one instance per identifier handed out by
 * getInstance. A lookup that misses memory reads a serialized HashMap from a file in the app cache
 * directory. put writes to memory only, and the file is rewritten only by remove. clear empties
 * memory and deletes the file.
 */
package com.mivevel.framework.model;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * {@link ModelCache} implementation that caches objects in memory and can read them from disk as well.
 */
public class SimpleModelCache implements ModelCache {

    /**
     * Registry behind getInstance. ModelLoader's default caches look up instances here by loader
     * class name.
     */
    private static HashMap<String, SimpleModelCache> sInstances = new HashMap<String, SimpleModelCache>();

    private String mModelIdentifier;
    /**
     * Keys are loader params, so lookups rely on their equals and hashCode.
     */
    final HashMap<Serializable, Serializable> mObjects = new HashMap<Serializable, Serializable>();

    public SimpleModelCache(String modelIdentifier) {
        this.mModelIdentifier = modelIdentifier;
    }

    public static SimpleModelCache getInstance(String modelIdentifier) {
        if (!sInstances.containsKey(modelIdentifier)) {
            sInstances.put(modelIdentifier, new SimpleModelCache(modelIdentifier));
        }
        return sInstances.get(modelIdentifier);
    }

    @Override
    public Serializable get(Context ctx, Serializable params) {
        // File hits are returned but not copied into memory, so each memory miss reads and
        // deserializes the whole file again.
        Serializable objects = mObjects.get(params);
        if (objects != null) {
            return objects;
        }

        HashMap<Serializable, Serializable> objFromFile = getObjectsFromFile(ctx);
        if (objFromFile != null) {
            return objFromFile.get(params);
        }

        return null;
    }

    /**
     * put always returns true, so ModelLoader.putToCache stops after this cache.
     */
    @Override
    public boolean put(Context ctx, Serializable params, Serializable objects) {
        mObjects.put(params, objects);
        return true;
    }

    @Override
    public boolean clear(Context ctx) {
        mObjects.clear();
        File file = new File(getCachePath(ctx));

        // Returns false when there was no file, even though memory was emptied.
        return file.exists() && file.delete();
    }

    /**
     * An entry found in memory is removed there only. The file is read and rewritten only when
     * memory lacks the key.
     */
    @Override
    public void remove(Context ctx, Serializable params) {
        if (mObjects.containsKey(params)) {
            mObjects.remove(params);
        } else {
            HashMap<Serializable, Serializable> objFromFile = getObjectsFromFile(ctx);
            if (objFromFile != null) {
                objFromFile.remove(params);
                putObjectsToFile(ctx, objFromFile);
            }
        }
    }

    private HashMap<Serializable, Serializable> getObjectsFromFile(Context ctx) {
        File file = new File(getCachePath(ctx));
        // A missing file has length 0, and the FileInputStream constructor then throws
        // FileNotFoundException, giving null.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Null when the bytes do not deserialize.
        return (HashMap<Serializable, Serializable>) deserializeObject(bytes);
    }

    private boolean putObjectsToFile(Context ctx, HashMap<Serializable, Serializable> objects) {
        FileOutputStream fos = null;
        try {
            // Opens in truncate mode, so the whole map replaces the previous file contents.
            fos = new FileOutputStream(getCachePath(ctx));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            fos.write(serializeObject(objects));
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getCachePath(Context ctx) {
        File file = ctx.getCacheDir();
        // Example: identifier a.b.UserLoader gives <cacheDir>/a.b.UserLoader.mfc.
        return file.getPath() + "/" + mModelIdentifier + ".mfc";
    }

    /* Serializers */

    public byte[] serializeObject(Serializable object) {
        // Uses standard Java serialization, so every key and value in the map must be
        // Serializable. Returns null on IOException.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(object);
            o.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return b.toByteArray();
    }

    public Serializable deserializeObject(byte[] bytes) {
        ObjectInputStream input = null;
        try {
            // Returns null when a class in the stream cannot be found or the bytes are not a valid
            // serialization stream.
            input = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object object = input.readObject();
            input.close();
            return (Serializable) object;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
