/*
 * Turns each connectivity change or queryUpdate broadcast into a BaseService start that carries
 * the received intent, so the service does the work outside the receiver.
 */
package com.galtenor.assetsonly.base;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the broadcasts that BaseService follows to it, as a start with from = 2.
 */
public class BGReceiver extends BroadcastReceiver {
    private static BGReceiver registered;

    /**
     * Registers once per process.
     */
    public static synchronized void init(Application application) {
        // The static field is also the guard: a second init in the same process registers nothing.
        if (registered != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.galtenor.open.action.queryUpdate");
        registered = new BGReceiver();
        ReceiverRegistrar.registerReceiver(application, registered, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The explicit component fixes the target. from = 2 marks the start as coming from this
        // receiver, and the received intent travels in the "intent" extra.
        Intent service = new Intent("com.galtenor.assetsonly.action.BaseService");
        service.setPackage(context.getPackageName());
        service.setComponent(new ComponentName(context, BaseService.class.getName()));
        service.putExtra("from", 2);
        service.putExtra("intent", intent);
        BaseUtil.startService(service, context);
    }
}
