package com.galtenor.assetsonly.tools;

import dalvik.system.DexClassLoader;

/**
 * Builds a module's class loader and records what it built, for the update query to report.
 */
public class ClassLoaderFactory {
    private static String loaderInfo;

    /**
     * With both flags false this is the plain DexClassLoader; noOptimizedDir and noLibPath leave
     * out the optimized-dex folder and the native library path.
     */
    public static ClassLoader create(String dexPath, String optimizedDir, String libPath,
            ClassLoader parent, boolean noOptimizedDir, boolean noLibPath) {
        String dir = noOptimizedDir ? null : optimizedDir;
        String lib = noLibPath ? null : libPath;
        ClassLoader loader = new DexClassLoader(dexPath, dir, lib, parent);
        loaderInfo = "DexClassLoader:" + dexPath + ";odex=" + dir + ";lib=" + lib;
        return loader;
    }

    public static boolean hasLoaderInfo() {
        return loaderInfo != null;
    }

    public static String getLoaderInfo() {
        return loaderInfo;
    }
}
