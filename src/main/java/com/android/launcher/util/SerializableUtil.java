/*
 * Caches objects on internal storage with Java serialization, one file per key named key_<write
 * time in ms>. A write removes the earlier files for the key before creating a new one. A read
 * loads the first matching file and records its timestamp and object in the given ApiCacheObject.
 * Both methods are synchronized on the class, so within the process a read never interleaves with
 * a write's delete-then-create.
 */
package com.android.launcher.util;

import android.content.Context;

import com.android.launcher.LauncherApplication;
import com.android.launcher.bean.ApiCacheObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableUtil {

    /**
     * @param object 对象
     */
    public synchronized static void writeObject(String key, Object object) {

        Context context = LauncherApplication.getInstance();

        try {
            File cacheDir = context.getFilesDir();
            if (cacheDir != null) {
                File[] sFiles = cacheDir.listFiles();
                if (sFiles != null && sFiles.length > 0) {
                    for (final File f : sFiles) {
                        // Matching is by name prefix, so key "a" also matches a file named "ab_1".
                        if (f != null && f.getName().startsWith(key)) {
                            f.delete();
                        }
                    }
                }
            }

            // The object and everything it references must be Serializable. If not, writeObject
            // throws into the catch below, after the old files for the key have already been
            // deleted.
            FileOutputStream os = context.openFileOutput(key + "_" + System.currentTimeMillis(), Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
            objectOutputStream.writeObject(object);
            objectOutputStream.close();
            os.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static Object readObject(ApiCacheObject cache, String key) {
        Context context = LauncherApplication.getInstance();
        try {
            File cacheDir = context.getFilesDir();
            if (cacheDir != null) {
                File[] sFiles = cacheDir.listFiles();
                if (sFiles != null) {
                    for (final File f : sFiles) {
                        // If several files match, the one listFiles returns first wins, and that
                        // order is not specified.
                        if (f.getName().startsWith(key)) {
                            InputStream in = new FileInputStream(f);
                            ObjectInputStream objectInputStream = new ObjectInputStream(in);
                            Object object = objectInputStream.readObject();
                            objectInputStream.close();
                            in.close();
                            cache.time = getTime(f);
                            cache.object = object;
                            return object;
                        }

                    }
                }
            }

            if (0 == cache.time && null == cache.object) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static long getTime(File f) {
        long time = 0;
        try {
            String name = f.getName();
            // Takes the text after the last underscore, so keys that contain underscores still
            // work: "a_b_12345" gives 12345. A non-numeric suffix leaves the time at 0.
            String strTime = name.substring(name.lastIndexOf("_") + 1);
            time = Long.parseLong(strTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }
}
