package com.galtenor.assetsonly.debug;

import android.content.Context;

import java.io.File;

/**
 * Debug mode: module jars are taken from <external files dir>/lebian_debug when that folder
 * exists.
 */
public class DebugModuleInfo {
    private final File assetDir;

    public DebugModuleInfo(Context context) {
        File external = context.getExternalFilesDir(null);
        assetDir = external == null ? null : new File(external, "lebian_debug");
    }

    public boolean isEnabled() {
        return assetDir != null && assetDir.isDirectory();
    }

    public String getAssetDir() {
        return assetDir.getPath();
    }
}
