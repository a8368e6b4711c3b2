/*
 * Stores string values under a key, either in an app-private SharedPreferences file or as one
 * entry of a JSON object written to a file under ".SystemConfig" on external storage, and reads
 * them back. On write each value goes through SecurityUtils.encryptToHex, and on read through
 * decryptHexToText, both with the key from buildLookupKey, so both directions must keep using the
 * same pair. The two file-based methods lock on a_2.class so that their read-modify-write steps do
 * not interleave; the SharedPreferences pair takes no lock. Every failure is swallowed: readers
 * return null and writers do nothing.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import app.security.util.SecurityUtils;

import backup.BackupIo;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.json.JSONObject;

import storage.ChapterFileNames;
import storage.PrefsWriter;

public class a_2 {

    /**
     * Returns null for a null context, an empty name or key, or a missing entry, which is read as
     * the "" default and then screened by BackupIo.isEmpty. It also returns null for any exception
     * thrown while decoding the stored text.
     */
    public static String a(Context context, String fileName, String key) {
        if (context == null || BackupIo.isEmpty(fileName) || BackupIo.isEmpty(key)) {
            return null;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            String value = prefs.getString(key, "");
            if (BackupIo.isEmpty(value)) return null;
            return SecurityUtils.decryptHexToText(SecurityUtils.buildLookupKey(), value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the whole file content through ChapterFileNames.readContent and parses it as one JSON
     * object. JSONObject.getString throws when the key is absent, so a missing key also ends in
     * the catch and yields null.
     */
    public static String a(String fileName, String key) {
        synchronized (a_2.class) {
            if (BackupIo.isEmpty(fileName) || BackupIo.isEmpty(key)) {
                return null;
            }
            try {
                String content = ChapterFileNames.readContent(fileName);
                if (BackupIo.isEmpty(content)) {
                    return null;
                }
                JSONObject json = new JSONObject(content);
                String value = json.getString(key);
                if (BackupIo.isEmpty(value)) {
                    return null;
                }
                return SecurityUtils.decryptHexToText(SecurityUtils.buildLookupKey(), value);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Hands a one-entry map to PrefsWriter.putAll, so each call passes only this key. The stored
     * text is the encoded form, not value itself.
     */
    public static void a(Context context, String fileName, String key, String value) {
        if (BackupIo.isEmpty(fileName) || BackupIo.isEmpty(key)) {
            return;
        }
        if (context == null) {
            return;
        }
        try {
            String encrypted = SecurityUtils.encryptToHex(SecurityUtils.buildLookupKey(), value);
            HashMap<String, String> map = new HashMap<>();
            map.put(key, encrypted);
            PrefsWriter.putAll(context, fileName, map);
        } catch (Throwable ignored) {
        }
    }

    public static void a(String fileName, String key, String value) {
        synchronized (a_2.class) {
            if (BackupIo.isEmpty(fileName) || BackupIo.isEmpty(key)) {
                return;
            }
            try {
                String existing = ChapterFileNames.readContent(fileName);
                JSONObject json;
                // Empty or unparsable content restarts from an empty object, so earlier keys are
                // dropped. Otherwise the new key is merged: existing {"a":x} plus key "b" gives
                // {"a":x,"b":y}, and an existing "b" is replaced.
                if (!BackupIo.isNotEmpty(existing)) {
                    json = new JSONObject();
                } else {
                    try {
                        json = new JSONObject(existing);
                    } catch (Exception ignored) {
                        json = new JSONObject();
                    }
                }

                String encrypted = SecurityUtils.encryptToHex(SecurityUtils.buildLookupKey(), value);
                json.put(key, encrypted);
                String finalContent = json.toString();

                try {
                    // Removes any JVM system property whose name equals fileName. Errors here are
                    // ignored, so the write still goes ahead.
                    System.clearProperty(fileName);
                } catch (Throwable ignored) {}

                if (SecurityUtils.isExternalStorageReady()) {
                    String path = ".SystemConfig" + File.separator + fileName;
                    try {
                        if (SecurityUtils.isExternalStorageReady()) {
                            File file = new File(Environment.getExternalStorageDirectory(), path);
                            // The old file is deleted and the parent directory created before
                            // writing. The FileWriter opens with append false, so the file ends up
                            // holding only finalContent.
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                            File parent = file.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }
                            FileWriter writer = new FileWriter(file, false);
                            try {
                                writer.write(finalContent);
                            } finally {
                                writer.close();
                            }
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
