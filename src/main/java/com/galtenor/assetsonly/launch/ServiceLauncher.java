/*
 * Puts context.startService behind a LaunchCondition and logs instead of starting when the check
 * fails.
 */
package com.galtenor.assetsonly.launch;

import android.content.Context;
import android.content.Intent;

import com.galtenor.assetsonly.tools.Logger;

/**
 * Starts a service only while its condition holds.
 */
public class ServiceLauncher {
    private final LaunchCondition condition;

    public ServiceLauncher(LaunchCondition condition) {
        this.condition = condition;
    }

    public void start(Context context, Intent intent) {
        // The condition is checked on every call, so one launcher can be kept and reused.
        if (condition.check(context)) {
            context.startService(intent);
        } else {
            Logger.i("ServiceLauncher", "cannot start now: " + intent);
        }
    }
}
