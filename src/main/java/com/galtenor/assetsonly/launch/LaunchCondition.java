package com.galtenor.assetsonly.launch;

import android.content.Context;

/**
 * Whether a service may be started now.
 */
public interface LaunchCondition {
    boolean check(Context context);
}
