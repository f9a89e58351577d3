/*
 * Registers receivers through one method, so the Android 13 export flag is applied in one place.
 */
package com.galtenor.assetsonly.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers the SDK's receivers; from Android 13 on they are not exported.
 */
public class ReceiverRegistrar {

    public static void registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED, added in Android 13, keeps other apps' broadcasts from reaching
        // the receiver; older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
