/*
 * Robolectric tests that build SdkModuleManager as the game does and check module versions, jar
 * handling on disk, class-loader setup and background starts. Versions are ints kept in the
 * lebian_module_base preferences. Jars live under the app data dir's .lebiansdk folder, with new,
 * newver and a download dir per manager. Versions read from the extracted jars appear only after
 * init() and an idle() of the queued work; before that getMainVer is -1.
 */
package com.galtenor.assetsonly.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.galtenor.assetsonly.LBSdkHelper;
import com.galtenor.assetsonly.LebianSdk;
import com.galtenor.assetsonly.ProviderNames;
import com.galtenor.assetsonly.SdkTestCase;
import com.galtenor.assetsonly.example.ExampleGame;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.tools.ClassLoaderFactory;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** SdkModuleManager's versions, copies and starts, and ProviderNames. */
public class ModulesTest extends SdkTestCase {

    /**
     * Same setup order as BaseUtilTest: game meta-data, then LBSdkHelper, then the manager
     * singleton.
     */
    private SdkModuleManager modules() {
        game(null);
        LBSdkHelper.getInstance(app);
        return SdkModuleManager.getInstance(app);
    }

    private String sdkDir() {
        return app.getApplicationInfo().dataDir + "/.lebiansdk/";
    }

    private void putBase(String key, int value) {
        PreferencesHelper.putInt(app, "lebian_module_base", key, value);
    }

    /**
     * With default flags both provider names sit in the assetsonly package. After a fresh BaseUtil
     * reads USE_BWBX false, both move to the lbsdk package.
     */
    @Test
    public void providerNamesFollowTheApkType() throws Exception {
        assertEquals("com.galtenor.assetsonly.preferences.provider.LBContentProvider",
                ProviderNames.getProviderName(app));
        assertEquals("com.galtenor.assetsonly.life.LifeCycleContentProvide",
                ProviderNames.getLifeCycleProviderName(app));
        ReflectionHelpers.setStaticField(BaseUtil.class, "instance", null);
        BaseUtil.getInstance(withFlags("<flag name=\"USE_BWBX\" value=\"false\"/>"));
        assertEquals("com.galtenor.lbsdk.preferences.provider.LBContentProvider",
                ProviderNames.getProviderName(app));
        assertEquals("com.galtenor.lbsdk.life.LifeCycleContentProvide",
                ProviderNames.getLifeCycleProviderName(app));
    }

    @Test
    public void versionsFallBack() throws Exception {
        SdkModuleManager modules = modules();
        assertEquals(-1, modules.getMainVer());
        modules.init();
        idle();
        assertEquals(280201, modules.getMainVer());
        // A stored newmain of 280300 takes precedence while getOriginalMainVer stays 280201. With
        // newmain and defmain removed, getMainVer reads 280201 again.
        putBase("newmain", 280300);
        assertEquals(280300, modules.getMainVer());
        assertEquals(280201, modules.getOriginalMainVer());
        PreferencesHelper.remove(app, "lebian_module_base", "newmain");
        PreferencesHelper.remove(app, "lebian_module_base", "defmain");
        assertEquals(280201, modules.getMainVer());

        // The vm's new version counts only while a vm update is pending.
        putBase("newvm", 290000);
        // newvm alone leaves the VM version at 280201; it takes effect once vmupdate is true.
        assertEquals(280201, modules.getVMVer());
        PreferencesHelper.putBoolean(app, "lebian_module_base", "vmupdate", true);
        assertEquals(290000, modules.getVMVer());

        // A corrupt new jar is dropped with its stored version.
        putBase("newmain", 280300);
        // A one-byte file is not a valid zip. After refreshJars it is deleted and getMainVer drops
        // from 280300 back to 280201.
        File corrupt = new File(sdkDir() + "new/main", SdkModuleManager.MAIN_JAR);
        corrupt.getParentFile().mkdirs();
        Files.write(corrupt.toPath(), new byte[]{1});
        modules.refreshJars();
        assertFalse(corrupt.exists());
        assertEquals(280201, modules.getMainVer());
    }

    @Test
    public void debugFolderJarsAreTakenFirst() throws Exception {
        // A UI jar of version 280305 in the external lebian_debug folder is taken over the
        // extracted one, while the must module keeps the extracted 280201.
        File debug = new File(app.getExternalFilesDir(null), "lebian_debug");
        debug.mkdirs();
        writeZip(new File(debug, SdkModuleManager.UI_JAR), "assets/lebian/LEBIAN_VERCODE.MF",
                "280305");
        SdkModuleManager modules = modules();
        modules.init();
        idle();
        assertEquals(280305, modules.getUIVer());
        assertEquals(280201, modules.getMustVer());
    }

    @Test
    public void copyNewerJarsTakesOnlyNewerOnes() throws Exception {
        SdkModuleManager plain = modules();
        plain.init();
        idle();
        // vm is a second manager from newInstance(app, true) with its own download dir. The newver
        // main jar copies version 280201, which is no higher than the plain main, so main is not
        // copied. The UI jar is copied and its version 280201 stored as v2newui.
        SdkModuleManager vm = SdkModuleManager.newInstance(app, true);
        new File(sdkDir() + "newver").mkdirs();
        Files.copy(new File(sdkDir(), SdkModuleManager.MAIN_JAR).toPath(),
                new File(sdkDir() + "newver", SdkModuleManager.MAIN_JAR).toPath());
        putBase("v2newmain", 290000);

        SdkModuleManager.copyNewerJars(plain, vm);
        assertFalse(new File(vm.getDownloadDir() + "main").exists());
        assertTrue(new File(vm.getDownloadDir() + "ui/" + SdkModuleManager.UI_JAR).exists());
        assertEquals(280201, PreferencesHelper.getInt(app, "lebian_module_base", "v2newui", -1));
    }

    @Test
    public void loadBuildsTheMustLoader() {
        SdkModuleManager modules = modules();
        // In the game's own process, load sets LebianSdk.MUST_CL and records no loader info. In
        // the :lbmain process, the loader info names the must jar.
        modules.load(app.getPackageName());
        assertNotNull(LebianSdk.MUST_CL);
        assertFalse(ClassLoaderFactory.hasLoaderInfo());
        modules.load(app.getPackageName() + ":lbmain");
        assertTrue(ClassLoaderFactory.getLoaderInfo().contains(SdkModuleManager.MUST_JAR));
    }

    @Test
    public void startBgNeedsTheSdkAndAPlainProcess() {
        SdkModuleManager modules = modules();
        ExampleGame.bringToFront(app);
        BaseUtil.createPrivacyFlag(app);
        Bundle extras = new Bundle();
        extras.putBoolean("checkPeriod", true);
        // Nothing starts before init, nor while the lebian.runInOp property is true. The property
        // is cleared at once so later starts and tests see it unset.
        modules.startBg(extras);
        assertNull(nextStarted());

        modules.init();
        System.setProperty("lebian.runInOp", "true");
        modules.startBg(extras);
        assertNull(nextStarted());
        System.clearProperty("lebian.runInOp");
        // Only now does a start go out: BGService with the gameverchk action and exactly one
        // extra.
        modules.startBg(extras);
        Intent bg = nextStarted();
        assertEquals("com.galtenor.open.action.gameverchk", bg.getAction());
        assertEquals(SdkModuleManager.BGSERVICE_CLASS_NAME, bg.getComponent().getClassName());
        assertEquals(1, bg.getExtras().size());
    }
}
