/*
 * Chooses the content provider class names for this app from the apk type reported by BaseUtil.
 */
package com.galtenor.assetsonly;

import android.content.Context;

import com.galtenor.assetsonly.base.BaseUtil;

public class ProviderNames {
    public static String getProviderName(Context context) {
        String result = null;
        int apkType = BaseUtil.getInstance(context).getApkType();
        // 212 and 211 each select their own package prefix. Every other apk type falls to the
        // lbsdk prefix, and getLifeCycleProviderName applies the same three-way split.
        if (apkType == 212) {
            result = "com.galtenor.sdk.preferences.provider.LBContentProvider";
        } else if (apkType == 211) {
            result = "com.galtenor.assetsonly.preferences.provider.LBContentProvider";
        } else {
            result = "com.galtenor.lbsdk.preferences.provider.LBContentProvider";
        }
        return result;
    }

    public static String getLifeCycleProviderName(Context context) {
        String result = null;
        int apkType = BaseUtil.getInstance(context).getApkType();
        if (apkType == 212) {
            result = "com.galtenor.sdk.life.LifeCycleContentProvide";
        } else if (apkType == 211) {
            result = "com.galtenor.assetsonly.life.LifeCycleContentProvide";
        } else {
            result = "com.galtenor.lbsdk.life.LifeCycleContentProvide";
        }
        return result;
    }
}
