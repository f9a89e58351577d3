package com.galtenor.assetsonly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;

import com.galtenor.assetsonly.assist.IntentRouter;
import com.galtenor.assetsonly.base.BGReceiver;
import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.DownloadManager;
import com.galtenor.assetsonly.base.LocalBroadcaster;
import com.galtenor.assetsonly.base.SdkModuleManager;
import com.galtenor.assetsonly.example.ExampleGame;
import com.galtenor.assetsonly.main.GameUtil;
import com.galtenor.assetsonly.tools.ClassLoaderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each test is a fresh game process: the SDK's static state is cleared and the game's meta-data
 * installed as the example game has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected Application app;
    protected final List<Integer> results = new ArrayList<>();

    @Before
    public void freshProcess() {
        Object[][] statics = {
                {BaseUtil.class, "instance", null}, {SdkModuleManager.class, "instance", null},
                {SdkModuleManager.class, "MUST_CL", null}, {LebianSdk.class, "MUST_CL", null},
                {LebianSdk.class, "receiverRegistered", false},
                {LebianSdk.class, "updateCallback", null}, {LebianSdk.class, "appContext", null},
                {LBSdkHelper.class, "instance", null}, {BGReceiver.class, "registered", null},
                {LocalBroadcaster.class, "instance", null}, {IntentRouter.class, "instance", null},
                {ClassLoaderFactory.class, "loaderInfo", null},
                {DownloadManager.class, "instance", null}};
        for (Object[] s : statics) {
            ReflectionHelpers.setStaticField((Class<?>) s[0], (String) s[1], s[2]);
        }
        GameUtil.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void clearRunMode() {
        System.clearProperty("lebian.runOnVm");
        System.clearProperty("lebian.runInOp");
        System.clearProperty("lebian.afterUpdate");
    }

    /** The game's meta-data, with the update server at urlRoot (null: none). */
    protected Bundle game(String urlRoot) {
        return ExampleGame.installMetaData(app, urlRoot);
    }

    /** The game in front calls setPrivacyChecked, as it does once the player has agreed. */
    protected void startSdk(String urlRoot) {
        game(urlRoot);
        ExampleGame.bringToFront(app);
        LebianSdk.setPrivacyChecked(app);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /** The next service start for the named class; the starts before it are dropped. */
    protected Intent nextStartedFor(String className) {
        for (Intent i; (i = nextStarted()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) {
                return i;
            }
        }
        return null;
    }

    protected void drainStarted() {
        while (nextStarted() != null) {
            // dropped
        }
    }

    /**
     * The application with other game flags: assets/lebianFlag.xml holding the given flag
     * elements, or no flag file when flags is null.
     */
    protected Context withFlags(String flags) throws IOException {
        File apk = File.createTempFile("flags", ".zip", app.getCacheDir());
        if (flags == null) {
            writeZip(apk, "assets/other.xml", "");
        } else {
            writeZip(apk, "assets/lebianFlag.xml", "<lebianFlag>" + flags + "</lebianFlag>");
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /** Writes a zip of the given entry names and contents. */
    public static File writeZip(File file, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
