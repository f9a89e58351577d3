package com.galtenor.assetsonly.base;

import android.content.Context;
import android.util.Xml;

import com.galtenor.assetsonly.preferences.PreferencesHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * The game's switches, from assets/lebianFlag.xml:
 * {@code <lebianFlag><flag name="USE_BWBX" value="true"/>...</lebianFlag>}.
 */
public class FeatureFlags {

    public static boolean getBoolean(Context context, String key, boolean def) {
        String value = read(context, key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    public static int getInt(Context context, String key, int def) {
        String value = read(context, key);
        try {
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A value stored by LebianSdk.setGlobalSettingsBoolean wins over the flag file.
     */
    public static boolean getFlag(Context context, String key, boolean def) {
        return PreferencesHelper.getBoolean(context, "lebian_module_global_settings", key,
                getBoolean(context, key, def));
    }

    /**
     * The value of the named flag, or null when the file or the flag is missing.
     */
    private static String read(Context context, String key) {
        try (InputStream is = context.getAssets().open("lebianFlag.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "flag".equals(parser.getName())
                        && key.equals(parser.getAttributeValue(null, "name"))) {
                    return parser.getAttributeValue(null, "value");
                }
            }
        } catch (Exception e) {
            // a missing or unreadable file gives the defaults
        }
        return null;
    }
}
