package com.galtenor.assetsonly.must;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the must module's helper, part of the engine, which is not part of this project.
 */
public class LBSdkHelper {

    public static String getApkPath(Context context) {
        return context.getPackageResourcePath();
    }

    /**
     * Action 2 gives the game's package info for the flags given; other actions give null.
     */
    public static Object invokeAction(int action, Object[] args)
            throws PackageManager.NameNotFoundException {
        if (action == 2) {
            Context context = (Context) args[0];
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    (Integer) args[1]);
        }
        return null;
    }
}
