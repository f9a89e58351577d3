package com.galtenor.assetsonly.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.galtenor.assetsonly.LebianSdk;
import com.galtenor.assetsonly.base.BaseService;
import com.galtenor.assetsonly.base.SdkModuleManager;
import com.galtenor.assetsonly.main.BGService;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

/**
 * The example game: the game's part of the SDK (its meta-data; its assets are in stubs/game) and
 * what Android does for it, under Robolectric. Run by the README's start command, it starts the
 * update server stand-in with one newer main module, starts the SDK as a game does and prints
 * what the SDK answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    public static final int MAIN_CH_ID = 10001;
    public static final String CLIENT_CH_ID = "cp01";
    public static final String SEC_ID = "demo.s";

    /**
     * The game's meta-data; urlRoot may be null. The bundle returned is the installed one.
     */
    public static Bundle installMetaData(Context context, String urlRoot) {
        Bundle metaData = new Bundle();
        metaData.putInt("MainChId", MAIN_CH_ID);
        metaData.putString("ClientChId", CLIENT_CH_ID);
        metaData.putString("LEBIAN_SECID", SEC_ID);
        metaData.putString("LEBIAN_URL_ROOT", urlRoot);
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        info.metaData = metaData;
        return metaData;
    }

    /**
     * The game's activity on top of its task, as when a player has it open.
     */
    public static void bringToFront(Context context) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, "com.galtenor.game.GameActivity");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /**
     * Runs a service start in its service, as Android would, and returns when it is handled.
     */
    public static void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(BaseService.class.getName())) {
            ServiceController<BaseService> service =
                    Robolectric.buildService(BaseService.class, intent).create();
            service.startCommand(0, 1);
            Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            shadowOf(looper).idle();
            service.destroy();
        } else if (name.equals(BGService.class.getName())) {
            Robolectric.buildService(BGService.class, intent).create().startCommand(0, 1).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers every service start made so far, and those they make.
     */
    public static void deliverAll(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(intent);
        }
    }

    @Test
    public void run() throws Exception {
        UpdateServer server = new UpdateServer(new File("stubs/server/modules")).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            installMetaData(app, server.getUrlRoot());
            bringToFront(app);

            LebianSdk.setPrivacyChecked(app);
            shadowOf(Looper.getMainLooper()).idle();
            SdkModuleManager modules = SdkModuleManager.getInstance(app);
            System.out.println("SDK extracted: " + modules.sdkExists());
            System.out.println("modules before the update: main " + modules.getMainVer()
                    + ", must " + modules.getMustVer() + ", ui " + modules.getUIVer()
                    + ", vm " + modules.getVMVer());
            deliverAll(app);
            System.out.println("modules after the update:  main " + modules.getMainVer()
                    + ", must " + modules.getMustVer() + ", ui " + modules.getUIVer()
                    + ", vm " + modules.getVMVer());
            System.out.println("update server asked: " + server.requests);
            System.out.println("checks passed (check_imploded): " + PreferencesHelper.getBoolean(
                    app, "lebian_module_base", "check_imploded", false));

            LebianSdk.queryUpdate(app, r -> System.out.println("queryUpdate result: " + r), null);
            deliverAll(app);
            LebianSdk.downloadFullRes(app,
                    r -> System.out.println("downloadFullRes result: " + r));
            deliverAll(app);
            LebianSdk.getDownloadProportion(app,
                    p -> System.out.println("getDownloadProportion: " + p));
            System.out.println("getTotalSize: " + LebianSdk.getTotalSize(app));
            System.out.println("isDownloadFinished: " + LebianSdk.isDownloadFinished(app));
            LebianSdk.restartGame(app);
            Intent restart = shadowOf(app).peekNextStartedService();
            System.out.println("restartGame: " + restart + " type=" + restart.getIntExtra("type", 0));
            deliverAll(app);
        } finally {
            server.stop();
        }
    }
}
