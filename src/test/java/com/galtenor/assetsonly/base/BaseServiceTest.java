/*
 * Drives BaseService by handing its start intents to ExampleGame.deliver, while UpdateServer
 * serves a copy of a newer main-module zip from a temporary directory. Tests check the request
 * paths the server records, in order, along with the files under .lebiansdk and the module values
 * kept in lebian_module_base preferences. serve must run before server or modulesDir are used, and
 * the After hook stops whichever server a test started. forwarded builds the kind of start
 * BGReceiver makes for a broadcast, so receiver paths can be tested without sending real
 * broadcasts.
 */
package com.galtenor.assetsonly.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.util.Base64;

import com.galtenor.assetsonly.LBSdkHelper;
import com.galtenor.assetsonly.ProviderNames;
import com.galtenor.assetsonly.SdkTestCase;
import com.galtenor.assetsonly.example.ExampleGame;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.server.UpdateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

/** BaseService as Android delivers its starts, against the update server stand-in. */
public class BaseServiceTest extends SdkTestCase {
    /**
     * Version 280202 is one above the 280201 that startSdk records for every module, so the server
     * offers it as an update.
     */
    private static final String MAIN_ZIP = "assetsonly-280202.zip";
    private static final String PROMPT = "com.galtenor.open.action.startPromptActivity";
    private File modulesDir;
    private UpdateServer server;

    /** The stand-in serving a copy of the example's newer main module. */
    private UpdateServer serve() throws Exception {
        // A copy in a fresh directory lets a test change the zip without touching the stubs on
        // disk.
        modulesDir = Files.createTempDirectory(app.getCacheDir().toPath(), "modules").toFile();
        Files.copy(new File("stubs/server/modules", MAIN_ZIP).toPath(),
                new File(modulesDir, MAIN_ZIP).toPath());
        server = new UpdateServer(modulesDir).start();
        return server;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private String sdkDir() {
        return app.getApplicationInfo().dataDir + "/.lebiansdk/";
    }

    private int baseInt(String key) {
        return PreferencesHelper.getInt(app, "lebian_module_base", key, -1);
    }

    /**
     * check_imploded is set to true only when the start-up checks succeed, as the failing-check
     * tests show.
     */
    private boolean checksPassed() {
        return PreferencesHelper.getBoolean(app, "lebian_module_base", "check_imploded", false);
    }

    private long prompts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> PROMPT.equals(i.getAction())).count();
    }

    /**
     * Matches the BaseService start BGReceiver produces: from = 2 with the broadcast in the intent
     * extra.
     */
    private static Intent forwarded(Intent broadcast) {
        return new Intent().setClassName("com.galtenor.assetsonly", BaseService.class.getName())
                .putExtra("from", 2).putExtra("intent", broadcast);
    }

    @Test
    public void startUpSyncInstallsTheNewerMainModule() throws Exception {
        startSdk(serve().getUrlRoot());
        ExampleGame.deliver(nextStarted());

        // The first request is the update query, carrying each module's version, the channel, the
        // cp meta and the package; the zip download follows as the second request.
        assertTrue(server.requests.get(0).startsWith("/chksdkupdate.php?chid=10001&sdkver=280201"
                + "&mainver=280201&compver=280201&mustver=280201&uiver=280201&cpmeta=cp01"
                + "&type=211&pkg=com.galtenor.assetsonly&vercode=280201&data="));
        assertEquals("/" + MAIN_ZIP, server.requests.get(1));
        SdkModuleManager modules = SdkModuleManager.getInstance(app);
        File newMain = new File(sdkDir() + "new/main/assetsonly.jar");
        assertTrue(newMain.exists());
        // Once the MD5 matches, the jar is unpacked into new/main and the .dload temporary file is
        // removed; newmain becomes 280202 and mainflag 0.
        assertFalse(new File(sdkDir() + "new/" + MAIN_ZIP + ".dload").exists());
        assertEquals(280202, baseInt("newmain"));
        assertEquals(0, baseInt("mainflag"));
        assertEquals(280202, modules.getMainVer());
        assertTrue(checksPassed());
        assertNotNull(nextStartedFor(SdkModuleManager.BGSERVICE_CLASS_NAME));

        // refreshJars moves the new jar into place, leaving new/main empty, and the installed jar
        // then reads as 280202.
        modules.refreshJars();
        assertFalse(newMain.exists());
        assertEquals(280202, BaseUtil.getInstance(app).readJarVersion(sdkDir() + "assetsonly.jar"));
    }

    @Test
    public void aZipWhoseMd5DoesNotMatchIsDropped() throws Exception {
        serve();
        // Appending one byte changes the zip's MD5, so it no longer matches the sum the server
        // announces.
        Files.write(new File(modulesDir, MAIN_ZIP).toPath(), new byte[]{1},
                StandardOpenOption.APPEND);
        startSdk(server.getUrlRoot());
        ExampleGame.deliver(nextStarted());

        // The zip is still fetched, but nothing is installed, the .dload file is removed, and the
        // main version stays at 280201.
        assertEquals("/" + MAIN_ZIP, server.requests.get(1));
        assertFalse(new File(sdkDir() + "new/main/assetsonly.jar").exists());
        assertFalse(new File(sdkDir() + "new/" + MAIN_ZIP + ".dload").exists());
        assertEquals(280201, SdkModuleManager.getInstance(app).getMainVer());
    }

    @Test
    public void anUnreachableServerIsLookedUpAgain() throws Exception {
        serve();
        int closed;
        // Closing the socket right after binding port 0 leaves a local port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The built-in hosts lead to a closed port, any other to the stand-in.
        InetSocketAddress dead = new InetSocketAddress("127.0.0.1", closed);
        InetSocketAddress live = new InetSocketAddress("127.0.0.1",
                URI.create(server.getUrlRoot()).getPort());
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                return Collections.singletonList(host.equals("127.0.0.1") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP,
                                host.endsWith(".updates.example") ? dead : live));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            startSdk(null);
            ExampleGame.deliver(nextStarted());
        } finally {
            // The default selector is put back in finally, so the next tests connect directly.
            ProxySelector.setDefault(old);
        }

        // When the built-in host fails, getbk.php is asked first; the returned domain is stored as
        // both sDomain and lDomain, and the update query then goes to that mirror.
        assertTrue(server.requests.get(0).startsWith("/getbk.php?chid=10001&cpmeta=cp01"));
        assertEquals(".mirror.example/", PreferencesHelper.getString(app, "lebian_module_base",
                "sDomain", null));
        assertEquals(".mirror.example/", PreferencesHelper.getString(app, "lebian_module_base",
                "lDomain", null));
        assertTrue(server.requests.get(1).startsWith("/chksdkupdate.php?chid=10001"));
        assertEquals(280202, baseInt("newmain"));
    }

    @Test
    public void privacyFromTheServerAndTheQueryData() throws Exception {
        // listPackFlag 1 makes the server's answer grant privacy, so the test skips
        // setPrivacyChecked and starts BaseService by hand.
        serve().listPackFlag = 1;
        game(server.getUrlRoot());
        ExampleGame.bringToFront(app);
        LBSdkHelper.getInstance(app);
        SdkModuleManager modules = SdkModuleManager.getInstance(app);
        modules.init();
        modules.startBase();
        Intent start = nextStarted();
        assertFalse(BaseUtil.isPrivacyGranted(app));

        ExampleGame.deliver(start);
        // Before privacy is granted, the query omits the data parameter; the answer then grants
        // privacy.
        assertFalse(server.requests.get(0).contains("&data="));
        assertTrue(BaseUtil.isPrivacyGranted(app));

        // A query within chksdk_interval of the last one is not sent.
        PreferencesHelper.putLong(app, "lebian_module_base", "chksdk_interval", 3600 * 1000);
        int sent = server.requests.size();
        ExampleGame.deliver(start);
        assertEquals(sent, server.requests.size());

        PreferencesHelper.putLong(app, "lebian_module_base", "chksdk_interval", 0);
        ExampleGame.deliver(start);
        String query = server.requests.get(sent);
        // The data parameter is URL-encoded Base64 of a JSON object holding the SDK level and the
        // Android id.
        String data = URLDecoder.decode(query.substring(query.indexOf("&data=") + 6), "UTF-8");
        JSONObject payload = new JSONObject(new String(Base64.decode(data, Base64.DEFAULT)));
        assertEquals(Build.VERSION.SDK_INT, payload.getInt("sdkInt"));
        assertEquals(BaseUtil.getInstance(app).getAndroidId(app), payload.getString("deviceId"));
    }

    @Test
    public void forwardedBroadcasts() throws Exception {
        startSdk(serve().getUrlRoot());
        drainStarted();
        PreferencesHelper.putLong(app, "lebian_module_base", "chksdk_interval", 0);

        ExampleGame.deliver(forwarded(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        // A connectivity change leaves two requests on the server, stores last_chk_nw, and among
        // its service starts is a gameverchk with checkPeriod set.
        assertEquals(2, server.requests.size());
        assertTrue(PreferencesHelper.getLong(app, "lebian_module_base", "last_chk_nw", 0) > 0);
        Intent period = null;
        for (Intent i; (i = nextStarted()) != null; ) {
            period = i.getBooleanExtra("checkPeriod", false) ? i : period;
        }
        assertEquals("com.galtenor.open.action.gameverchk", period.getAction());

        // Within nw_interval a connectivity change does not sync again.
        ExampleGame.deliver(forwarded(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        assertEquals(2, server.requests.size());

        // A forwarded queryUpdate broadcast is not limited by nw_interval and adds one request.
        ExampleGame.deliver(forwarded(new Intent("com.galtenor.open.action.queryUpdate")));
        assertEquals(3, server.requests.size());
        drainStarted();

        ExampleGame.deliver(forwarded(new Intent("android.intent.action.PACKAGE_ADDED")));
        // Any other action goes to BGService with target ReceiverService and the original
        // broadcast attached.
        Intent generic = nextStartedFor(SdkModuleManager.BGSERVICE_CLASS_NAME);
        assertEquals("ReceiverService", generic.getStringExtra("target"));
        assertEquals("android.intent.action.PACKAGE_ADDED",
                ((Intent) generic.getParcelableExtra("intent")).getAction());
    }

    @Test
    public void vmStartCopiesNewerJarsIntoNewver() throws Exception {
        startSdk(serve().getUrlRoot());
        ExampleGame.deliver(nextStarted());
        drainStarted();

        // In the VM runtime, startBase tags its start with from = 4.
        System.setProperty("lebian.runOnVm", "true");
        SdkModuleManager.getInstance(app).startBase();
        Intent vm = nextStarted();
        assertEquals(4, vm.getIntExtra("from", 0));
        ExampleGame.deliver(vm);

        // The newer main jar is copied under newver with v2newmain at 280202, while the ui module
        // stays at 280201.
        assertTrue(new File(sdkDir() + "newver/new/main/assetsonly.jar").exists());
        assertEquals(280202, baseInt("v2newmain"));
        assertEquals(280201, baseInt("v2newui"));
    }

    @Test
    public void failedChecksToastAndPromptWhenPrivacyIsGranted() throws Exception {
        startSdk(serve().getUrlRoot());
        // A main channel id of 900001 fails the check: the toast names the expected areas and the
        // id, and one prompt broadcast is sent.
        game(server.getUrlRoot()).putInt("MainChId", 900001);
        ExampleGame.deliver(nextStarted());
        assertFalse(checksPassed());
        int id = app.getResources().getIdentifier("lebian_main_chid_err", "string",
                app.getPackageName());
        assertEquals(app.getString(id, "LBConfig.AREA_OVS or LBConfig.AREA_TW", 900001),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, prompts());

        // Without privacy the check still toasts, but sends no prompt.
        new File(app.getCacheDir().getParent(), "lebian_privacy").delete();
        game(server.getUrlRoot()).remove("LEBIAN_SECID");
        drainStarted();
        SdkModuleManager.getInstance(app).startBase();
        ExampleGame.deliver(nextStarted());
        assertFalse(checksPassed());
        assertEquals(app.getString(app.getResources().getIdentifier("lebian_secid_err", "string",
                app.getPackageName()), "LEBIAN_SECID"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prompts());
    }

    @Test
    public void providerAuthoritiesFollowProviderNames() throws Exception {
        startSdk(serve().getUrlRoot());
        ProviderInfo provider = new ProviderInfo();
        provider.name = "com.galtenor.assetsonly.preferences.provider.LBContentProvider";
        // The check compares the declared authority with package:ProviderNames name; a mismatch
        // fails and the toast shows the expected authority.
        provider.authority = app.getPackageName() + ":wrong";
        provider.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .providers = new ProviderInfo[]{provider};
        Intent start = nextStarted();
        ExampleGame.deliver(start);
        assertFalse(checksPassed());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(
                app.getPackageName() + ":" + ProviderNames.getProviderName(app)));

        // With the authority matching, delivering the same start passes the checks.
        provider.authority = app.getPackageName() + ":" + ProviderNames.getProviderName(app);
        ExampleGame.deliver(start);
        assertTrue(checksPassed());
    }
}
