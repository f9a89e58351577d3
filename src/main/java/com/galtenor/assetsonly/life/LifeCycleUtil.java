package com.galtenor.assetsonly.life;

import android.content.Context;
import android.os.Build;

import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.preferences.PreferencesHelper;

public class LifeCycleUtil {

    /**
     * From Android 8 on, a background app may not start services.
     */
    public static boolean canStart(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || BaseUtil.isForeground(context);
    }

    /**
     * Forgets the pid that queryUpdate stored when that process is killed.
     */
    public static void onKillProcess(Context context, int pid) {
        if (PreferencesHelper.getInt(context, "lebian_module_prompt", "queryPid", -1) == pid) {
            PreferencesHelper.remove(context, "lebian_module_prompt", "queryPid");
        }
    }
}
