package com.galtenor.assetsonly.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galtenor.assetsonly.base.SdkModuleManager;

/**
 * How this process runs. The VM runtime that hosts a game sets the system properties
 * lebian.runOnVm, lebian.runInOp and lebian.afterUpdate; a plain game process has none of them.
 */
public class RunMode {
    private static final String TAG = "RunMode";

    public static boolean isRunningOnVm() {
        return Boolean.getBoolean("lebian.runOnVm");
    }

    public static boolean isRunningInOp() {
        return Boolean.getBoolean("lebian.runInOp");
    }

    public static boolean isAfterUpdate() {
        return Boolean.getBoolean("lebian.afterUpdate");
    }

    /**
     * Consumes a start of BGService while privacy is not granted: it returns true and starts
     * nothing. Any other start is left to the caller.
     */
    public static boolean interceptStart(Context context, Intent intent, boolean privacyGranted) {
        ComponentName cn = intent.getComponent();
        if (!privacyGranted && cn != null
                && SdkModuleManager.BGSERVICE_CLASS_NAME.equals(cn.getClassName())) {
            Logger.i(TAG, "privacy not granted, held " + intent.getAction());
            return true;
        }
        return false;
    }
}
