package com.galtenor.assetsonly.assist;

import android.content.Context;
import android.content.Intent;

import com.galtenor.assetsonly.life.LifeCycleUtil;

/**
 * Takes the service starts that a plain start may not do: in the background they go out as
 * foreground-service starts.
 */
public class IntentRouter {
    private static IntentRouter instance;
    private final Context context;

    private IntentRouter(Context context) {
        this.context = context;
    }

    public static synchronized IntentRouter getInstance(Context context) {
        if (instance == null) {
            instance = new IntentRouter(context);
        }
        return instance;
    }

    /**
     * True when the intent was started here; false leaves it to the caller.
     */
    public boolean dispatch(Intent intent) {
        if (LifeCycleUtil.canStart(context)) {
            return false;
        }
        intent.putExtra("startForground", true);
        context.startForegroundService(intent);
        return true;
    }
}
