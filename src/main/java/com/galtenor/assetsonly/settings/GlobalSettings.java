package com.galtenor.assetsonly.settings;

import android.content.Context;

import com.galtenor.assetsonly.preferences.PreferencesHelper;

/**
 * The settings a game writes through LebianSdk.setGlobalSettingsInt and setGlobalSettingsBoolean.
 */
public class GlobalSettings {
    private final Context context;

    public GlobalSettings(Context context) {
        this.context = context;
    }

    /**
     * 0 is plain http, any other value https; see BaseUtil.getUrlRoot.
     */
    public int getHttpsMode() {
        return PreferencesHelper.getInt(context, "lebian_module_global_settings", "HTTPS_MODE", 0);
    }
}
