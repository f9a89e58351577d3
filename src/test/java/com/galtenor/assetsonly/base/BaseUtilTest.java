/*
 * Robolectric tests of BaseUtil's server addresses, channel and device identity, APK and jar
 * versions, file and zip handling, background images, running tasks and processes, and screen
 * orientation. Each test sets Android state through Robolectric shadows, or SDK values through
 * PreferencesHelper, and then checks what BaseUtil answers. BaseUtil is a singleton held in its
 * static field "instance". Two tests set that field to null so that the next getInstance call
 * reads a different flag set. The meta-data bundle from game(null) stays live after install, so
 * edits to it change BaseUtil's later answers.
 */
package com.galtenor.assetsonly.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;

import com.galtenor.assetsonly.LBSdkHelper;
import com.galtenor.assetsonly.LebianSdk;
import com.galtenor.assetsonly.SdkTestCase;
import com.galtenor.assetsonly.preferences.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BaseUtilTest extends SdkTestCase {

    /**
     * Builds the SDK in the same order every test here uses: meta-data, then LBSdkHelper, then
     * BaseUtil. The installed bundle comes back through the one-element array because the method
     * already returns the BaseUtil. Tests then edit that bundle in place, and the LEBIAN_URL_ROOT
     * and ClientChId checks show BaseUtil picking up the edits.
     */
    private BaseUtil util(Bundle[] meta) {
        meta[0] = game(null);
        LBSdkHelper.getInstance(app);
        return BaseUtil.getInstance(app);
    }

    /**
     * Decodes with the platform default charset, which is enough here because every file compared
     * holds a single ASCII letter.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Makes one task, topped by the given component, the only task the shadow ActivityManager
     * reports, replacing any list set earlier.
     */
    private void top(String pkg, String cls) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, cls);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * Covers the three addresses in five situations: default mode, HTTPS_MODE 2, a fresh cached
     * domain, a stale cached domain, area 2 and a meta-data override.
     */
    @Test
    public void urlRoots() throws IOException {
        Bundle[] meta = new Bundle[1];
        BaseUtil util = util(meta);
        // With the argument "b" the host differs from the no-argument root checked further down,
        // which uses srcn, so the argument changes the host.
        assertEquals("http://demo.sbcn.updates.example/", util.getUrlRoot("b"));
        assertEquals("http://log.dscn.updates.example/", util.getLogUrl());
        assertEquals("http://cn.bk-updates.example/getbk.php", util.getBkUrl());

        // HTTPS_MODE 2 moves all three addresses to https and to other hosts. It is set back to 0
        // right after, so the cache checks below run against the http defaults.
        LebianSdk.setGlobalSettingsInt(app, "HTTPS_MODE", 2);
        assertEquals("https://sdkssl.updates.example/", util.getUrlRoot());
        assertEquals("https://log.dscn.updates-alt.example/", util.getLogUrl());
        assertEquals("https://cns.bk-updates.example/getbk.php", util.getBkUrl());
        LebianSdk.setGlobalSettingsInt(app, "HTTPS_MODE", 0);

        // Domains from checkDomain hold for an hour.
        PreferencesHelper.putString(app, "lebian_module_base", "sDomain", ".m.example/");
        PreferencesHelper.putString(app, "lebian_module_base", "lDomain", ".l.example/");
        PreferencesHelper.putLong(app, "lebian_module_base", "last_time",
                System.currentTimeMillis());
        assertEquals("http://demo.srcn.m.example/", util.getUrlRoot());
        assertEquals("http://log.dscn.l.example/", util.getLogUrl());
        // A timestamp two hours old is past the hour. The roots fall back to the defaults, and the
        // read also clears the stored lDomain, as the next assertion expects.
        PreferencesHelper.putLong(app, "lebian_module_base", "last_time",
                System.currentTimeMillis() - 2 * 3600 * 1000);
        assertEquals("http://demo.srcn.updates.example/", util.getUrlRoot());
        assertNull(PreferencesHelper.getString(app, "lebian_module_base", "lDomain", null));

        // In area 2 a cached domain is the whole host.
        ReflectionHelpers.setStaticField(BaseUtil.class, "instance", null);
        // The static instance is cleared first so that getInstance builds a fresh BaseUtil from
        // the area-2 flags rather than returning the one util() made.
        BaseUtil tw = BaseUtil.getInstance(withFlags("<flag name=\"SELECTED_AREA\" value=\"2\"/>"));
        assertEquals("http://sdktw.tw-updates.example/", tw.getUrlRoot());
        PreferencesHelper.putString(app, "lebian_module_base", "sDomain", ".tw.example/");
        PreferencesHelper.putLong(app, "lebian_module_base", "last_time",
                System.currentTimeMillis());
        // In this area the leading dot of .tw.example/ is dropped and the value replaces the whole
        // host, unlike the suffix use above.
        assertEquals("http://tw.example/", tw.getUrlRoot());

        // A LEBIAN_URL_ROOT in the meta-data takes precedence over defaults and cache. The
        // original util sees it because meta[0] is the installed bundle itself.
        meta[0].putString("LEBIAN_URL_ROOT", "http://127.0.0.1:9/");
        assertEquals("http://127.0.0.1:9/", util.getUrlRoot());
    }

    @Test
    public void identity() throws Exception {
        Bundle[] meta = new Bundle[1];
        BaseUtil util = util(meta);
        assertEquals(10001, util.getMainChannelId());
        assertEquals(211, util.getApkType());
        assertEquals("cp01", util.getClientChannelId());
        // A string channel id is trimmed, an int one becomes its decimal text, and a missing one
        // reads as "0". A missing MainChId reads as 0.
        meta[0].putString("ClientChId", " cp02 ");
        assertEquals("cp02", util.getClientChannelId());
        meta[0].putInt("ClientChId", 7);
        assertEquals("7", util.getClientChannelId());
        meta[0].remove("ClientChId");
        assertEquals("0", util.getClientChannelId());
        meta[0].remove("MainChId");
        assertEquals(0, util.getMainChannelId());

        assertEquals("demo.s", util.getSecId());
        // A SECID kept in the extractinfo preferences comes before the meta-data value. Once it is
        // removed, a blank meta-data value counts as absent and def.d is returned.
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "LEBIAN_SECID", "kept.s");
        assertEquals("kept.s", util.getSecId());
        PreferencesHelper.remove(app, "lebian_module_extractinfo", "LEBIAN_SECID");
        meta[0].putString("LEBIAN_SECID", "  ");
        assertEquals("def.d", util.getSecId());

        String apk = app.getPackageResourcePath();
        // The test APK's own version code is 280201 through both getters. A path that does not
        // exist gives -1 instead of an exception.
        assertEquals(280201, util.getApkVersionCode(apk));
        assertEquals(280201, util.getApkVersionCodeFull(apk, false, true));
        assertEquals(-1, util.getApkVersionCode(apk + ".missing"));

        // readJarVersion reads the number in assets/lebian/LEBIAN_VERCODE.MF inside the jar. It
        // gives 280300 here, 0 when the entry is absent or empty, and -1 when the jar file is
        // missing.
        File jar = writeZip(new File(app.getCacheDir(), "m.jar"),
                "assets/lebian/LEBIAN_VERCODE.MF", "280300\n");
        File bare = writeZip(new File(app.getCacheDir(), "bare.jar"), "a.txt", "a");
        assertEquals(280300, util.readJarVersion(jar.getPath()));
        assertEquals(0, util.getJarVersion(jar.getPath(), false));
        assertEquals(0, util.readJarVersion(bare.getPath()));
        assertEquals(-1, util.readJarVersion(bare.getPath() + ".missing"));
        File blank = writeZip(new File(app.getCacheDir(), "blank.jar"),
                "assets/lebian/LEBIAN_VERCODE.MF", "");
        assertEquals(0, util.readJarVersion(blank.getPath()));

        // The Android id is non-empty and the same on every call, and getDeviceId returns it too.
        // The fake IMSI is 16 characters and also repeats unchanged.
        String androidId = util.getAndroidId(app);
        assertFalse(androidId.isEmpty());
        assertEquals(androidId, util.getAndroidId(app));
        assertEquals(androidId, util.getDeviceId(app));
        String imsi = util.getFakeImsi();
        assertEquals(16, imsi.length());
        assertEquals(imsi, util.getFakeImsi());
    }

    @Test
    public void files() throws Exception {
        File dir = new File(app.getCacheDir(), "files");
        dir.mkdirs();
        File abc = new File(dir, "abc");
        Files.write(abc.toPath(), "abc".getBytes());
        // The expected value is the standard MD5 of the three bytes "abc" in lowercase hex. An
        // empty path or a missing file gives null rather than throwing.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BaseUtil.getFileMd5(abc.getPath()));
        assertNull(BaseUtil.getFileMd5(""));
        assertNull(BaseUtil.getFileMd5(abc.getPath() + ".missing"));

        File out = new File(dir, "out");
        // The entry d/a.txt is written into a created subfolder d, so out ends up holding exactly
        // b.txt and d.
        BaseUtil.unzipFile(writeZip(new File(dir, "ok.zip"), "d/a.txt", "A", "b.txt", "B"),
                out.getPath());
        assertEquals("A", read(new File(out, "d/a.txt")));
        assertEquals(Arrays.asList("b.txt", "d"), sorted(out.list()));
        // ../evil.txt would resolve outside out. unzipFile throws IOException for it; unzip
        // returns without throwing, and in both cases nothing appears beside out.
        File evil = writeZip(new File(dir, "evil.zip"), "../evil.txt", "x");
        assertThrows(IOException.class, () -> BaseUtil.unzipFile(evil, out.getPath()));
        BaseUtil.unzip(evil.getPath(), out.getPath());
        assertFalse(new File(dir, "evil.txt").exists());

        // deleteRecursively reports true and removes out with its subfolder and files.
        assertTrue(BaseUtil.deleteRecursively(out));
        assertFalse(out.exists());

        // The test expects only the _0.jpg file with the lebian_main_background_normal prefix to
        // go. keep.jpg stays, and so does a directory that has the same prefix.
        File bg = new File(dir, "bg");
        new File(bg, "lebian_main_background_normal_dir").mkdirs();
        Files.write(new File(bg, "lebian_main_background_normal_dir/x").toPath(), new byte[1]);
        Files.write(new File(bg, "lebian_main_background_normal_0.jpg").toPath(), new byte[1]);
        Files.write(new File(bg, "keep.jpg").toPath(), new byte[1]);
        BaseUtil.deleteBackgroundFiles(bg);
        assertEquals(Arrays.asList("keep.jpg", "lebian_main_background_normal_dir"),
                sorted(bg.list()));

        // unzipBackgrounds copies the v4 drawables into images with numbered names: _1 keeps its
        // index and the unnumbered image takes the next one, 2.
        String v4 = "res/drawable-nodpi-v4/lebian_main_background_normal";
        File images = new File(dir, "images");
        BaseUtil.unzipBackgrounds(writeZip(new File(dir, "v4.zip"), v4 + "_0.jpg", "0",
                v4 + "_1.jpg", "1", v4 + ".jpg", "u").getPath(), images.getPath());
        assertEquals("u", read(new File(images, "lebian_main_background_normal_2.jpg")));
        assertEquals("1", read(new File(images, "lebian_main_background_normal_1.jpg")));
        File plain = new File(dir, "plain");
        // From plain drawable-nodpi, a lone unnumbered image becomes _0.
        BaseUtil.unzipBackgrounds(writeZip(new File(dir, "nodpi.zip"),
                "res/drawable-nodpi/lebian_main_background_normal.jpg", "p").getPath(),
                plain.getPath());
        assertEquals("p", read(new File(plain, "lebian_main_background_normal_0.jpg")));
    }

    /**
     * File.list gives no fixed order, so names are sorted before they are compared.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    @Test
    public void activitiesAndForeground() {
        game(null);
        String pkg = app.getPackageName();
        top(pkg, "com.galtenor.game.GameActivity");
        // Until privacy is granted the tasks are not read.
        assertNull(BaseUtil.getTopActivityName(app));
        // While the tasks go unread, both checks still answer true.
        assertTrue(BaseUtil.isOwnAppInFront(app));
        assertTrue(BaseUtil.isForeground(app));

        // After createPrivacyFlag the shadow task list is read and the game activity is reported
        // as top.
        BaseUtil.createPrivacyFlag(app);
        assertEquals("com.galtenor.game.GameActivity", BaseUtil.getTopActivityName(app));
        assertTrue(BaseUtil.isOwnAppInFront(app));
        assertTrue(BaseUtil.isForeground(app));
        // With another package's login activity on top, the app still counts as foreground but not
        // as its own app in front. A permission-controller activity also counts as foreground; an
        // unrelated app's activity does not.
        top("com.huawei.hwid", "com.huawei.hwid.LoginActivity");
        assertTrue(BaseUtil.isForeground(app));
        assertFalse(BaseUtil.isOwnAppInFront(app));
        top("com.android.permissioncontroller", "x.GrantPermissionsActivity");
        assertTrue(BaseUtil.isForeground(app));
        top("com.other.app", "com.other.app.Main");
        assertFalse(BaseUtil.isForeground(app));

        // getTopActivity finds the activity Robolectric just created and resumed, and
        // finishActivitys marks it finishing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(activity, BaseUtil.getTopActivity());
        BaseUtil.finishActivitys();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void processesAndServices() {
        String pkg = app.getPackageName();
        int uid = Process.myUid();
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        // Four processes under this app's uid get pids 9100 to 9103, each running one service, S0
        // to S3, in the same order.
        String[] names = {pkg + ":push", pkg + ":lebian.ui", pkg + ":lbcore", pkg + ":lbmain"};
        for (int i = 0; i < names.length; i++) {
            ActivityManager.RunningAppProcessInfo p =
                    new ActivityManager.RunningAppProcessInfo(names[i], 9100 + i, null);
            p.uid = uid;
            processes.add(p);
            ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
            s.uid = uid;
            s.process = names[i];
            s.service = new ComponentName(pkg, "S" + i);
            services.add(s);
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);
        shadowOf(am).setServices(services);
        // With queryPid 9100, killGameProcesses is expected to kill only pid 9100 of the four and
        // reset queryPid to -1. It stops just one service, S0, the one in the :push process.
        PreferencesHelper.putInt(app, "lebian_module_prompt", "queryPid", 9100);

        BaseUtil.killGameProcesses(app);
        assertTrue(ShadowProcess.wasKilled(9100));
        assertFalse(ShadowProcess.wasKilled(9101) || ShadowProcess.wasKilled(9102)
                || ShadowProcess.wasKilled(9103));
        assertEquals(-1, PreferencesHelper.getInt(app, "lebian_module_prompt", "queryPid", -1));
        assertEquals("S0", shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());

        // True for the bare package name, false for the same name with a :push suffix.
        assertTrue(BaseUtil.isMainProcess(app, pkg));
        assertFalse(BaseUtil.isMainProcess(app, pkg + ":push"));
    }

    @Test
    public void landscapeByOrientation() {
        String game = "com.galtenor.game.GameActivity";
        // With no orientation declared for the activity, the answer follows the configuration:
        // false by default, true under the land qualifier.
        assertFalse(BaseUtil.isLandscape(app, game));
        RuntimeEnvironment.setQualifiers("land");
        assertTrue(BaseUtil.isLandscape(app, game));

        // Once the package manager knows the activity, its declared screenOrientation decides even
        // under land: portrait gives false, while sensor and user landscape give true.
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = game;
        info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        assertFalse(BaseUtil.isLandscape(app, game));
        info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        assertTrue(BaseUtil.isLandscape(app, game));
        info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        assertTrue(BaseUtil.isLandscape(app, game));
    }
}
