package com.galtenor.assetsonly.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the main module's background service, the SDK's engine, which is not part of this
 * project. It answers an update query with the updateInfo broadcast and a download request with
 * the downloadResInfo and proportion broadcasts, and logs every other intent it gets.
 */
public class BGService extends Service {
    private static final String TAG = "BGService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("queryUpdate", false)) {
            Log.i(TAG, "queryUpdate customChannel=" + intent.getStringExtra("customChannel"));
            answer(new Intent("com.galtenor.open.action.updateInfo").putExtra("result", 0));
        } else if (intent != null && intent.getBooleanExtra("downloadFullRes", false)) {
            answer(new Intent("com.galtenor.open.action.downloadResInfo").putExtra("result", 0));
            answer(new Intent(getPackageName() + ".action.downloadProportionInfo")
                    .putExtra("proportion", 100));
        } else if (intent != null) {
            Log.i(TAG, "got " + intent.getAction() + " " + intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void answer(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
