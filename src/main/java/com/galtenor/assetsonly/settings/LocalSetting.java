package com.galtenor.assetsonly.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's own setting of the update server: the manifest meta-data LEBIAN_URL_ROOT.
 */
public class LocalSetting {
    private final Context context;

    public LocalSetting(Context context) {
        this.context = context;
    }

    /**
     * Null when the meta-data is absent.
     */
    public String getUrlRoot() {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("LEBIAN_URL_ROOT");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
