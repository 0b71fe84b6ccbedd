/*
 * Stand-in for the host framework: a persistent object cache keyed by string, stored with Java
 * serialization in the app's cache folder; getCache resolves classes with the given loader.
 */
package com.huawei.w3.mobile.core.core.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import android.content.Context;
import android.util.Base64;

import com.huawei.w3.mobile.core.utility.LogTools;

public class MPCache {

    private static final String TAG = "MPCache";

    private static File fileOf(Context context, String key) {
        File dir = new File(context.getCacheDir(), "mpcache");
        dir.mkdirs();
        return new File(dir, Base64.encodeToString(key.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    public static synchronized void saveCache(Context context, String key, Object value) {
        File file = fileOf(context, key);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(value);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogTools.e(TAG, "cannot cache " + key, e);
            file.delete();
        }
    }

    /** The object saved under key, or null when there is none or it cannot be read back. */
    public static synchronized Object getCache(Context context, String key, final ClassLoader loader) {
        File file = fileOf(context, key);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    return Class.forName(desc.getName(), false, loader);
                }
            };
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            LogTools.e(TAG, "cannot read cache " + key, e);
            return null;
        }
    }
}
