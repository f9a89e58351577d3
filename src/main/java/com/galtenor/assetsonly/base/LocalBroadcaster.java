/*
 * Wraps broadcast sending in one instance per process, bound to the application context.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the SDK's prompt intents, which the ui module's prompt screen receives.
 */
public class LocalBroadcaster {
    private static LocalBroadcaster instance;
    private final Context context;

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from pinning an activity; the
            // first caller creates it.
            instance = new LocalBroadcaster(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each call goes straight to the context's sendBroadcast.
     */
    public void send(Intent intent) {
        context.sendBroadcast(intent);
    }
}
