/*
 * Every call reopens the named preference file with MODE_MULTI_PROCESS, and every write commits
 * before returning. Callers name the file on each call, for example lebian_module_global_settings,
 * so one helper serves all the SDK's files.
 */
package com.galtenor.assetsonly.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the SDK's preference files, opened as BaseUtil.SharedPrefs opens them.
 */
public class PreferencesHelper {

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_MULTI_PROCESS);
    }

    public static boolean getBoolean(Context context, String file, String key, boolean def) {
        return prefs(context, file).getBoolean(key, def);
    }

    public static int getInt(Context context, String file, String key, int def) {
        return prefs(context, file).getInt(key, def);
    }

    public static long getLong(Context context, String file, String key, long def) {
        return prefs(context, file).getLong(key, def);
    }

    public static String getString(Context context, String file, String key, String def) {
        return prefs(context, file).getString(key, def);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        // commit writes on the calling thread and blocks until done, unlike apply; its boolean
        // result is dropped, so a failed write goes unreported.
        prefs(context, file).edit().putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).commit();
    }

    public static void putLong(Context context, String file, String key, long value) {
        prefs(context, file).edit().putLong(key, value).commit();
    }

    public static void putString(Context context, String file, String key, String value) {
        prefs(context, file).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String file, String key) {
        prefs(context, file).edit().remove(key).commit();
    }

    /**
     * Removes every key in that file in one commit.
     */
    public static void clear(Context context, String file) {
        prefs(context, file).edit().clear().commit();
    }
}
