/*
 * Checks what setPrivacyChecked sets up, how global settings and the asset flag file feed
 * FeatureFlags and BaseUtil, and when BaseUtil.startService lets a service start through. The flag
 * tests use withFlags, which wraps the application in a context whose assets come from a temporary
 * zip. The service test moves between foreground, background and privacy states by changing the
 * task list and the privacy marker, checking the started intents after each change.
 */
package com.galtenor.assetsonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galtenor.assetsonly.base.BGReceiver;
import com.galtenor.assetsonly.base.BaseService;
import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.FeatureFlags;
import com.galtenor.assetsonly.base.SdkModuleManager;
import com.galtenor.assetsonly.example.ExampleGame;
import com.galtenor.assetsonly.preferences.PreferencesHelper;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The SDK's start, its settings and flags, and how it starts services. */
public class StartTest extends SdkTestCase {

    @Test
    public void setPrivacyCheckedStartsTheSdk() {
        // Granting privacy for the first time sends a queryUpdate broadcast, records each of the
        // four modules at 280201 as def<module>, and starts BaseService with from = 1.
        startSdk(null);

        assertTrue(BaseUtil.isPrivacyGranted(app));
        assertEquals("com.galtenor.open.action.queryUpdate",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(SdkModuleManager.getInstance(app).sdkExists());
        for (String module : new String[]{"main", "must", "ui", "vm"}) {
            assertEquals(280201, PreferencesHelper.getInt(app, "lebian_module_base",
                    "def" + module, -1));
        }
        assertNotNull(LebianSdk.MUST_CL);
        // The must-module loader is one object shared by LebianSdk and SdkModuleManager.
        assertSame(SdkModuleManager.MUST_CL, LebianSdk.MUST_CL);
        Intent start = nextStarted();
        assertEquals(BaseService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("from", 0));

        // Privacy was granted before: no second queryUpdate broadcast.
        LebianSdk.setPrivacyChecked(app);
        idle();
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void globalSettingsReachTheSdk() {
        game(null);
        LBSdkHelper.getInstance(app);
        BaseUtil util = BaseUtil.getInstance(app);
        assertEquals("http://demo.srcn.updates.example/", util.getUrlRoot());

        // HTTPS_MODE 1 changes both the scheme and the host of the URL root.
        LebianSdk.setGlobalSettingsInt(app, "HTTPS_MODE", 1);
        assertEquals("https://demo.srcn.updates-alt.example/", util.getUrlRoot());

        LebianSdk.setGlobalSettingsBoolean(app, "TWLOAD_API_CONTROL", true);
        assertTrue(FeatureFlags.getFlag(app, "TWLOAD_API_CONTROL", false));
        // use_Lebian differs in case from USE_LEBIAN, and the stored value leaves the USE_LEBIAN
        // flag at its true default.
        LebianSdk.setGlobalSettingsBoolean(app, "use_Lebian", false);
        assertTrue(FeatureFlags.getFlag(app, "USE_LEBIAN", true));
    }

    @Test
    public void theFlagFileReachesTheSdk() throws Exception {
        Context game = withFlags("<flag name=\"USE_BWBX\" value=\"false\"/>"
                + "<flag name=\"USE_REGENG\" value=\"false\"/>"
                + "<flag name=\"SELECTED_AREA\" value=\"2\"/>"
                + "<flag name=\"USE_LEBIAN\" value=\"false\"/>");
        game(null);
        LBSdkHelper.getInstance(game);
        BaseUtil util = BaseUtil.getInstance(game);
        // With these flags, the APK type becomes 109 and the URL root moves to the tw host.
        assertEquals(109, util.getApkType());
        assertEquals("http://sdktw.tw-updates.example/", util.getUrlRoot());

        // Without USE_REGENG the vm module is not needed.
        SdkModuleManager.newInstance(app, false).init();
        new File(app.getApplicationInfo().dataDir, ".lebiansdk/lbvmrt.jar").delete();
        assertTrue(SdkModuleManager.newInstance(game, false).sdkExists());
        assertFalse(SdkModuleManager.newInstance(app, false).sdkExists());

        // With these flags and no privacy, the calls answer -3 and -1, where FacadeTest's plain
        // game gets -2 and -3.
        LebianSdk.queryUpdate(game, results::add, null);
        LebianSdk.getDownloadProportion(game, results::add);
        assertEquals(Arrays.asList(-3, -1), results);
    }

    @Test
    public void flagsFallBackToTheirDefaults() throws Exception {
        Context noFile = withFlags(null);
        // With no flag file, both getBoolean and getInt return the caller's default.
        assertTrue(FeatureFlags.getBoolean(noFile, "USE_BWBX", true));
        assertEquals(7, FeatureFlags.getInt(noFile, "SELECTED_AREA", 7));

        assertTrue(FeatureFlags.getBoolean(app, "USE_LEBIAN", true));
        // A value that is not a number also gives the default, here 3.
        assertEquals(3, FeatureFlags.getInt(withFlags("<flag name=\"SELECTED_AREA\" value=\"x\"/>"),
                "SELECTED_AREA", 3));
        // A stored global setting wins over the file, the file over the default.
        assertTrue(FeatureFlags.getFlag(app, "USE_BWBX", false));
        LebianSdk.setGlobalSettingsBoolean(app, "USE_BWBX", false);
        assertFalse(FeatureFlags.getFlag(app, "USE_BWBX", true));
    }

    @Test
    public void serviceStartsWaitForPrivacyAndTheForeground() {
        game(null);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Intent bg = new Intent().setComponent(new ComponentName(app,
                SdkModuleManager.BGSERVICE_CLASS_NAME));

        // The game checks privacy and it is not granted: the BGService start is held.
        ExampleGame.bringToFront(app);
        BaseUtil.startService(bg, app);
        assertNull(nextStarted());

        // In the background nothing is started from Android 8 on.
        BaseUtil.createPrivacyFlag(app);
        // An empty task list makes the game count as in the background.
        shadowOf(am).setTasks(Collections.emptyList());
        BaseUtil.startService(bg, app);
        assertNull(nextStarted());

        // startBase then goes out as a foreground start.
        LBSdkHelper.getInstance(app);
        SdkModuleManager.getInstance(app).startBase();
        Intent base = nextStarted();
        assertTrue(base.getBooleanExtra("startForground", false));
        assertEquals(1, base.getIntExtra("from", 0));

        // Back in front with privacy granted, the caller's own intent object is started unchanged.
        ExampleGame.bringToFront(app);
        BaseUtil.startService(bg, app);
        assertSame(bg, nextStarted());

        // A connectivity broadcast becomes a BaseService start with from = 2.
        BGReceiver.init(app);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        Intent forwarded = nextStarted();
        assertEquals(BaseService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(2, forwarded.getIntExtra("from", 0));
        assertEquals("android.net.conn.CONNECTIVITY_CHANGE",
                ((Intent) forwarded.getParcelableExtra("intent")).getAction());
    }
}
