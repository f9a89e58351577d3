package com.galtenor.assetsonly.store;

import android.content.Context;

import com.galtenor.assetsonly.preferences.PreferencesHelper;

/**
 * Install flags, kept apart from lebian_module_base so that they survive its clear on reinstall.
 */
public class InstallFlagStore {
    private final Context context;

    public InstallFlagStore(Context context) {
        this.context = context;
    }

    public void putBoolean(String key, boolean value) {
        PreferencesHelper.putBoolean(context, "lebian_install_flags", key, value);
    }
}
