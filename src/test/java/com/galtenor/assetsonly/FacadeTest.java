/*
 * Exercises the LebianSdk entry points a game calls, each test starting from the fresh process
 * that SdkTestCase sets up. Most tests call startSdk to grant privacy and bring the game to the
 * front, then drainStarted, so that nextStartedFor sees only the service starts made by the call
 * under test. Engine answers come from ExampleGame.deliver, which hands a started Intent to its
 * service, and timeouts fire by advancing the main looper's clock with idleFor. Integer callbacks
 * add to the shared results list, so each assertion checks the whole sequence of codes from every
 * call made so far in that test.
 */
package com.galtenor.assetsonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galtenor.assetsonly.base.SdkModuleManager;
import com.galtenor.assetsonly.example.ExampleGame;
import com.galtenor.assetsonly.main.GameUtil;
import com.galtenor.assetsonly.preferences.PreferencesHelper;

import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** LebianSdk's calls as the game makes them, with the engine stand-ins answering. */
public class FacadeTest extends SdkTestCase {
    /**
     * Every BGService start in these tests is matched by this class name.
     */
    private static final String BG = SdkModuleManager.BGSERVICE_CLASS_NAME;

    /**
     * Unlike idle(), this moves the looper clock forward, so delayed posts such as the query
     * timeout run once their time is within the span.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A context whose class loader has no engine. */
    private Context withoutEngine() {
        // A loader with no parent delegate and no classes of its own, so lookups of the SDK's
        // engine classes through it fail.
        ClassLoader bare = new ClassLoader(null) {
        };
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still sees the bare loader rather than the app's own.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public ClassLoader getClassLoader() {
                return bare;
            }
        };
    }

    @Test
    public void queryUpdateAsksTheEngineAndReportsItsAnswerOnce() {
        startSdk(null);
        drainStarted();
        Bundle params = new Bundle();
        params.putString("level", "3");

        // The query goes out as a BGService start whose extras carry the channel and the custom
        // params bundle unchanged.
        LebianSdk.queryUpdate(app, results::add, "ch7", params);
        Intent query = nextStartedFor(BG);
        assertEquals("com.galtenor.open.action.gameverchk", query.getAction());
        assertTrue(query.getBooleanExtra("queryUpdate", false));
        assertEquals("ch7", query.getStringExtra("customChannel"));
        assertEquals("3", query.getBundleExtra("custParams").getString("level"));
        // The caller's pid is stored under queryPid so that the answer can be tied to this
        // process.
        assertEquals(android.os.Process.myPid(),
                PreferencesHelper.getInt(app, "lebian_module_prompt", "queryPid", 0));

        // After the answer, 30 s of looper time passes the 20 s timeout, yet results holds a
        // single 0, so an answered query gets no later timeout code.
        ExampleGame.deliver(query);
        idleFor(30);
        assertEquals(Collections.singletonList(0), results);
    }

    @Test
    public void queryUpdateRules() {
        // Meta-data only, without setPrivacyChecked: the callback gets -2 at once.
        game(null);
        LebianSdk.queryUpdate(app, results::add, null);
        assertEquals(Collections.singletonList(-2), results);

        startSdk(null);
        drainStarted();
        // Without an answer the callback gets -4 after 20 s.
        LebianSdk.queryUpdate(app, results::add, null);
        // At 19 s only the earlier -2 is present; the -4 arrives at exactly 20 s.
        idleFor(19);
        assertEquals(1, results.size());
        idleFor(1);
        assertEquals(Arrays.asList(-2, -4), results);

        // A stored queryUpdating skips one call, unless a channel is given.
        drainStarted();
        // The stored flag blocks only the next call: the first queryUpdate starts nothing, the
        // second one goes out as usual.
        PreferencesHelper.putBoolean(app, "lebian_module_gameinfo", "queryUpdating", true);
        LebianSdk.queryUpdate(app, null, null);
        assertNull(nextStartedFor(BG));
        LebianSdk.queryUpdate(app, null, null);
        assertTrue(nextStartedFor(BG).getBooleanExtra("queryUpdate", false));
        PreferencesHelper.putBoolean(app, "lebian_module_gameinfo", "queryUpdating", true);
        // A non-null channel ignores the stored flag and sends the query anyway.
        LebianSdk.queryUpdate(app, null, "ch");
        assertTrue(nextStartedFor(BG).getBooleanExtra("queryUpdate", false));

        // Inside the op runtime the callback gets 2 straight away and no BGService start is made.
        System.setProperty("lebian.runInOp", "true");
        LebianSdk.queryUpdate(app, results::add, null);
        assertEquals(Integer.valueOf(2), results.get(2));
        assertNull(nextStartedFor(BG));
        // That answer is the only one: no timeout follows it.
        idleFor(20);
        assertEquals(Arrays.asList(-2, -4, 2), results);
    }

    @Test
    public void downloadFullResReportsTheEngineResultOnce() {
        // Before the SDK is started, downloadFullRes answers -5 without contacting the engine.
        game(null);
        LebianSdk.downloadFullRes(app, results::add);
        assertEquals(Collections.singletonList(-5), results);

        startSdk(null);
        drainStarted();
        LebianSdk.downloadFullRes(app, results::add);
        assertTrue(GameUtil.showDialog);
        ExampleGame.deliver(nextStartedFor(BG));
        assertEquals(Arrays.asList(-5, 0), results);
        // The receiver is gone: a later result does not reach this callback.
        ExampleGame.deliver(new Intent().setClassName(app, BG).putExtra("downloadFullRes", true));
        assertEquals(2, results.size());

        // With true no dialog is shown, and with no delivery the callback gets -7 within 10 s of
        // looper time.
        LebianSdk.downloadFullRes(app, true, results::add);
        assertFalse(GameUtil.showDialog);
        idleFor(10);
        assertEquals(Arrays.asList(-5, 0, -7), results);

        // reset clears GameUtil's flags first, so showDialog and finished reflect only the two
        // calls below.
        GameUtil.reset();
        LebianSdk.downloadFullRes(app, true);
        assertFalse(GameUtil.showDialog);
        LebianSdk.downloadFullRes(app);
        assertTrue(GameUtil.showDialog && GameUtil.finished);
    }

    @Test
    public void downloadProportion() {
        game(null);
        // Before start the proportion call answers -3.
        LebianSdk.getDownloadProportion(app, results::add);
        assertEquals(Collections.singletonList(-3), results);

        startSdk(null);
        List<Integer> other = new ArrayList<>();
        // Two pending callers share one broadcast: both get 42 from the single proportion extra.
        LebianSdk.getDownloadProportion(app, results::add);
        LebianSdk.getDownloadProportion(app, other::add);
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.downloadProportionInfo")
                .setPackage(app.getPackageName()).putExtra("proportion", 42));
        idle();
        assertEquals(Arrays.asList(-3, 42), results);
        assertEquals(Collections.singletonList(42), other);
        // Each call's receiver is gone after its answer.
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.downloadProportionInfo")
                .setPackage(app.getPackageName()).putExtra("proportion", 43));
        idle();
        assertEquals(Arrays.asList(-3, 42), results);
        assertEquals(Collections.singletonList(42), other);

        // Not allowed while privacy is not granted.
        new File(app.getCacheDir().getParent(), "lebian_privacy").delete();
        LebianSdk.getDownloadProportion(app, results::add);
        assertEquals(Integer.valueOf(-4), results.get(2));

        // With the download finished, the answer is 100 at once, with no broadcast needed.
        GameUtil.finished = true;
        LebianSdk.getDownloadProportion(app, results::add);
        assertEquals(Integer.valueOf(100), results.get(3));
    }

    @Test
    public void gameControlIntentsReachBGService() {
        startSdk(null);
        drainStarted();
        // The three calls go out in call order, so the starts are read back as restart, quit,
        // cancel: type 1 restarts and type 2 quits.
        LebianSdk.restartGame(app);
        LebianSdk.quitGame(app);
        LebianSdk.cancelHotUpdateDownload(app);
        Intent restart = nextStartedFor(BG);
        Intent quit = nextStartedFor(BG);
        Intent cancel = nextStartedFor(BG);
        assertEquals(1, restart.getIntExtra("type", 0));
        assertEquals(2, quit.getIntExtra("type", 0));
        assertEquals("com.galtenor.open.action.gamecontrol", quit.getAction());
        assertTrue(cancel.getBooleanExtra("canceldownloading", false));
        assertTrue(cancel.getBooleanExtra("extra.lbsdk.hostintent", false));

        // Without TWLOAD_API_CONTROL, twiceLoad starts nothing at all; once it is set, it makes
        // two BGService starts, a cancel and then a downloading check with dlsType 2.
        LebianSdk.twiceLoad(app);
        assertNull(nextStarted());
        LebianSdk.setGlobalSettingsBoolean(app, "TWLOAD_API_CONTROL", true);
        LebianSdk.twiceLoad(app);
        Intent once = nextStarted();
        Intent twice = nextStarted();
        assertEquals(BG, once.getComponent().getClassName());
        assertTrue(once.getBooleanExtra("cancel", false));
        assertEquals(BG, twice.getComponent().getClassName());
        assertEquals(2, twice.getIntExtra("dlsType", 0));
        assertTrue(twice.getBooleanExtra("downloadingCheck", false));
    }

    @Test
    public void hostPackageApkPathAndResPath() {
        startSdk(null);
        assertFalse(LebianSdk.afterUpdate());
        assertEquals(app.getPackageName(), LebianSdk.getHostPackageInfo(app).packageName);
        assertEquals(app.getPackageResourcePath(), LebianSdk.getApkPath(app));
        assertTrue(LebianSdk.getNewResPath(app).endsWith("lebian_hotres"));
        // Without engine classes the hot resource path is null.
        assertNull(LebianSdk.getNewResPath(withoutEngine()));

        // After an update the package info comes from the must module.
        System.setProperty("lebian.afterUpdate", "true");
        assertTrue(LebianSdk.afterUpdate());
        assertEquals(app.getPackageName(), LebianSdk.getHostPackageInfo(app).packageName);
        SdkModuleManager.MUST_CL = null;
        assertNull(LebianSdk.getHostPackageInfo(app));
        assertNull(LebianSdk.getApkPath(app));
    }

    @Test
    public void playWhileDownloadingCallsReachTheEngine() {
        List<Integer> statuses = new ArrayList<>();
        IDownloadStatusCallback callback = statuses::add;
        // Null callbacks are refused by both add and remove.
        assertFalse(LebianSdk.addDownloadStatusCallback(null));
        assertFalse(LebianSdk.removeDownloadStatusCallback(null));
        assertTrue(LebianSdk.addDownloadStatusCallback(callback));

        // Each open or close reports its status to the callback: close gives 2, open gives 1, and
        // the current status ends at 1.
        LebianSdk.closeDownload(app);
        LebianSdk.openDownload(app);
        assertEquals(Arrays.asList(2, 1), statuses);
        assertEquals(1, LebianSdk.getDownloadStatus());
        assertTrue(LebianSdk.isSmallPkg(app));
        assertEquals(0, LebianSdk.getCurrentDlSize(app));
        // The total size includes BASE_SIZE by default; passing false leaves it out.
        assertEquals(GameUtil.TOTAL_SIZE + GameUtil.BASE_SIZE, LebianSdk.getTotalSize(app));
        assertEquals(GameUtil.TOTAL_SIZE, LebianSdk.getTotalSize(app, false));
        assertEquals(0, LebianSdk.singleFileDownload(app, "a.pak"));
        assertEquals(new File(app.getFilesDir(), "lebian_res").getPath(),
                LebianSdk.getResCachePath(app));
        LebianSdk.openShowLoadAnimImmediately(app);
        assertTrue(GameUtil.showProgressImmediately);
        LebianSdk.closeShowLoadAnimImmediately(app);
        assertFalse(GameUtil.showProgressImmediately);
        LebianSdk.setResExtracting(app, true);
        assertTrue(GameUtil.extracting);
        LebianSdk.showFirstDialog(app);
        LebianSdk.showDownloadRemainingRes(app);

        LebianSdk.downloadFullRes(app);
        assertTrue(LebianSdk.isDownloadFinished(app) && LebianSdk.isTwloadFinished(app));
        assertEquals(Arrays.asList(2, 1, 3), statuses);
        assertTrue(LebianSdk.removeDownloadStatusCallback(callback));
    }

    @Test
    public void withoutTheEngineTheCallsGiveTheirDefaults() {
        // Each query falls back to its default (false, 0, -1, null), and openDownload returns
        // without throwing.
        Context context = withoutEngine();
        assertFalse(LebianSdk.isDownloadFinished(context));
        assertFalse(LebianSdk.isSmallPkg(context));
        assertEquals(0, LebianSdk.getTotalSize(context));
        assertEquals(-1, LebianSdk.singleFileDownload(context, "a.pak"));
        assertNull(LebianSdk.getResCachePath(context));
        LebianSdk.openDownload(context);
    }
}
