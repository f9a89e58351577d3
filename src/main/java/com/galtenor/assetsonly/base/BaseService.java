/*
 * Keeps downloadable modules up to date, checks the app's packaging setup, and hands intents on to
 * BGService, choosing the branch from each intent's "from" extra or action. onStartCommand runs
 * first, on the main thread, and may promote the service to the foreground before the intent is
 * queued. onHandleIntent then runs on the worker thread and sets the three shared fields that
 * every later helper reads. syncSdkUpdates asks the server through queryUpdateInfo, queues
 * downloads, and blocks on the downloadManager monitor until onDownloadFinished has handled each
 * task; it then starts BGService. Each check method posts a toast on the main thread and, when
 * privacy is granted, sends a startPromptActivity intent through LocalBroadcaster.
 */
package com.galtenor.assetsonly.base;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.galtenor.assetsonly.ProviderNames;
import com.galtenor.assetsonly.net.NetworkResponse;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.tools.ClassLoaderFactory;
import com.galtenor.assetsonly.tools.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * An IntentService queues intents and handles them one at a time on its worker thread. This class
 * also registers itself as the listener for each download it enqueues, so onDownloadFinished can
 * wake a worker that is blocked in syncSdkUpdates.
 */
public class BaseService extends IntentService implements DownloadManager.DownloadListener {

    /**
     * Set again at the start of each onHandleIntent, before any helper runs. Every check, sync and
     * download callback reads it, so none of them may be called before that point.
     */
    private BaseUtil baseUtil;
    /**
     * Its monitor is the lock shared by the wait loop in syncSdkUpdates and the notifyAll in
     * onDownloadFinished.
     */
    private DownloadManager downloadManager;
    /**
     * This is the shared instance for most intents, but a fresh one for "from" 4. The download
     * callback writes new versions into whichever instance is current.
     */
    private SdkModuleManager sdkManager;
    /**
     * Holds the "startForground" extra of the most recent start command.
     */
    private boolean foregroundRequested;

    /**
     * IntentService uses this name for its worker thread.
     */
    public BaseService() {
        super("BaseService");
    }

    /**
     * 以前台service方式运行，附带一个通知。
     */
    private void startForegroundNotification() {
        // Any failure anywhere below, including a class that cannot be found, is caught and
        // logged. In that case the service keeps running as a normal background service.
        try {
            Class<?> notificationChannelClass = Class.forName("android.app.NotificationChannel");
            Constructor<?> constructor = notificationChannelClass
                    .getDeclaredConstructor(String.class, CharSequence.class, int.class);
            // Creates a channel with the fixed id "id" and low importance, so the foreground
            // notification does not make a sound.
            Object notificationChannel = constructor.newInstance(
                    "id", "notification",  NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Method createNotificationChannelMethod = notificationManager.getClass()
                    .getDeclaredMethod("createNotificationChannel", notificationChannelClass);
            createNotificationChannelMethod.setAccessible(true);
            createNotificationChannelMethod.invoke(notificationManager, notificationChannel);

            Class<?> notificationClass = Class.forName("android.app.Notification$Builder");
            Object builderInstance = notificationClass
                    .getDeclaredConstructor(Context.class, String.class)
                    .newInstance(BaseService.this, "id");

            Method setSmallIconMethod = notificationClass
                    .getDeclaredMethod("setSmallIcon", int.class);
            setSmallIconMethod.setAccessible(true);

            // The notification reuses the application icon from the manifest, so no separate
            // drawable resource is needed.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            int smallIcon = applicationInfo.icon;
            Object builderInstance1 = setSmallIconMethod.invoke(builderInstance, smallIcon);
            Method buildMethod = notificationClass.getDeclaredMethod("build");
            buildMethod.setAccessible(true);
            Notification notification = (Notification) buildMethod.invoke(builderInstance1);
            // On O and later, the notification built by reflection is used only if its channel id
            // names a channel that the NotificationManager already has.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "";
                if (notification != null && !TextUtils.isEmpty(notification.getChannelId())) {
                    channelId = notification.getChannelId();
                    if (notificationManager.getNotificationChannel(channelId) != null) {
                        // Notification id 97 is the same in all three startForeground calls, so a
                        // repeat request replaces the existing notification.
                        startForeground(97, notification);
                        return;
                    }
                }
                // Fallback path: recreates the "id" channel directly and builds a new notification
                // on it. Creating a channel that already exists does not fail.
                channelId = "id";
                NotificationChannel channel = new NotificationChannel(channelId, "notification",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(this, channelId);
                builder.setSmallIcon(smallIcon);
                startForeground(97, builder.build());
            } else {
                //8 low android版本
                startForeground(97, notification);
            }
        } catch (Exception e) {
            Logger.log("BaseService", "startForeground err: " + e);
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent. The foreground request
     * therefore happens here rather than in onHandleIntent, so it takes effect before any queued
     * work starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The extra key is spelled "startForground", and senders must use that exact spelling.
            foregroundRequested = intent.getBooleanExtra("startForground", false);
            Logger.log("BaseService", "onStartCommand:"+"startForground= " + foregroundRequested);
            if (foregroundRequested) {
                startForegroundNotification();
            }
        }

        // BGReceiver.init runs on every start command, even when the intent is null.
        BGReceiver.init(getApplication());
        // Passing the call to super is what queues the intent for onHandleIntent. START_NOT_STICKY
        // asks the system not to recreate the service after it is killed with no intents left to
        // deliver.
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null here, and nothing is done for it.
        if (intent == null) {
            return;
        }
        // Fetched again for every intent, because the helpers read the fields rather than local
        // variables.
        baseUtil = BaseUtil.getInstance(getApplicationContext());
        downloadManager = DownloadManager.getInstance();

        // A missing "from" extra gives 0, which falls through to the action-based branches further
        // down.
        int from = intent.getIntExtra("from", 0);
        String action = intent.getAction();
        Logger.log("BaseService", "from=" + from + ", action=" + action);

        // create SdkModuleManager
        if (from == 4) {
            // For "from" 4 this builds a separate manager, and syncSdkUpdates then copies newer
            // jars from the shared instance into it. Every other value uses the shared instance
            // directly.
            sdkManager = SdkModuleManager.newInstance(getApplicationContext(), true);
        } else {
            sdkManager = SdkModuleManager.getInstance(getApplicationContext());
        }

        // handle action
        if (from == 4) {
            // Uses the version from the extra instead of the stored one, in cache mode. If both
            // numbers match, no network request is made.
            syncSdkUpdates(intent.getIntExtra("sdkVersion", 0), true);
        } else if (from == 1) {
            // Syncing needs a connection, but the checks below still run when offline.
            if (NetworkUtil.isConnected(this)) {
                syncSdkUpdates(baseUtil.getSdkVersion(), false);
            }
            // 逐项检测，遇到第一个失败项即停止
            if (!PreferencesHelper.getBoolean(this, "lebian_module_base", "check_imploded", false)
                    && checkSwitches() && checkPermissions() && checkAuthorities(this) && checkLebianFlag()
                    && checkSelectedArea(this) && checkSecId() && checkJarVersions()) {
                // The flag is set only after all eight checks pass. Once it is stored, later
                // "from" 1 intents skip the whole chain. The && chain stops at the first failing
                // check, so only that check shows its toast.
                PreferencesHelper.putBoolean(this, "lebian_module_base", "check_imploded", true);
            }
        } else if (from == 2) {
            // A missing extra, or one that is not an Intent, ends handling here.
            Parcelable forwarded = intent.getParcelableExtra("intent");
            if (!(forwarded instanceof Intent)) {
                return;
            }
            Intent forwardedIntent = (Intent)forwarded;
            String forwardedAction = forwardedIntent.getAction();
            Logger.log("BaseService", "forwarded action="+forwardedAction);
            if (forwardedAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                Logger.log("BaseService", "connected="+(NetworkUtil.isConnected(this)));
                if (NetworkUtil.isConnected(this)) {
                    // Throttling: a connectivity change triggers work only if more than
                    // "nw_interval" minutes have passed since "last_chk_nw". The default is 10
                    // minutes, which is 600000 ms, so a change 5 minutes after the last check is
                    // ignored and one 11 minutes after proceeds.
                    long lastCheck = PreferencesHelper.getLong(this,
                            "lebian_module_base", "last_chk_nw", 0);
                    long currentTime = System.currentTimeMillis();
                    int diff = PreferencesHelper.getInt(this,
                            "lebian_module_base", "nw_interval", 10);
                    // The product is computed in int, so it stays exact for intervals up to 35791
                    // minutes.
                    if (currentTime - lastCheck > diff * 60 * 1000) {
                        // The timestamp is stored before the sync runs. A sync that fails or finds
                        // nothing still starts a new interval.
                        PreferencesHelper.putLong(this,
                                "lebian_module_base",
                                "last_chk_nw",
                                currentTime);
                        syncSdkUpdates(baseUtil.getSdkVersion(), false);
                        // This runs after the sync, so a module that finished downloading just now
                        // counts as present.
                        if (sdkManager.sdkExists()) {
                            Bundle data = new Bundle();
                            data.putBoolean("checkPeriod", true);
                            sdkManager.startBg(data);
                            // The extra BGService start with "netChange" happens only when the app
                            // is not in the foreground and the try flag is set.
                            if (!BaseUtil.isForeground(this)) {
                                if (BaseUtil.hasTryFlag(this)) {
                                    try {
                                        Intent bgIntent = new Intent("com.galtenor.open.action.bwbxdla");
                                        bgIntent.setPackage(this.getPackageName());
                                        bgIntent.setComponent(new ComponentName(this,
                                                "com.galtenor.assetsonly.main.BGService"));
                                        bgIntent.putExtra("netChange", true);
                                        BaseUtil.startService(bgIntent, this);
                                    } catch (Exception e) {
                                        Logger.log("BaseService", "startBG ACT_BWBX_DOWLOADALL e=", e);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (forwardedAction.equals("com.galtenor.open.action.queryUpdate")) {
                // This action gets a sync only. BGService is not forwarded anything beyond what
                // syncSdkUpdates itself starts.
                syncSdkUpdates(baseUtil.getSdkVersion(), false);
            } else if (sdkManager.sdkExists()) {
                try {
                    Intent bgIntent = new Intent("com.galtenor.assetsonly.action.BGService");
                    bgIntent.setComponent(new ComponentName(this, "com.galtenor.assetsonly.main.BGService"));
                    bgIntent.putExtra("target", "ReceiverService");
                    bgIntent.putExtra("intent", forwardedIntent);
                    bgIntent.setPackage(this.getPackageName());
                    BaseUtil.startService(bgIntent, this);
                } catch (Exception e) {
                    Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC e=", e);
                }
            }
        } else if (action != null && action.equals("com.galtenor.kxqp.platform.action.CRASH_REPORT")) {
            if (sdkManager.sdkExists()) {
                try {
                    Intent bgIntent = new Intent("com.galtenor.assetsonly.action.BGService");
                    bgIntent.setComponent(new ComponentName(this, "com.galtenor.assetsonly.main.BGService"));
                    // The whole incoming intent is attached, so BGService's "CrashReportService"
                    // target receives every extra the reporter set.
                    bgIntent.putExtra("target", "CrashReportService");
                    bgIntent.putExtra("intent", intent);
                    bgIntent.setPackage(this.getPackageName());
                    BaseUtil.startService(bgIntent, this);
                } catch (Exception e) {
                    Logger.log("BaseService", "startBG CRASH_REPORT_SERVICE_ACTION e=", e);
                }
            }
        } else if (action != null && action.equals("com.galtenor.assetsonly.action.BaseService")) {
            if (sdkManager.sdkExists()) {
                String reason = intent.getStringExtra("reason");
                String target = null;
                // Only the reason "wakeup" picks a target. With any other reason, or none, no
                // "target" extra is added.
                if (reason != null && reason.equals("wakeup")) {
                    target = "StartQueryService";
                }
                try {
                    Intent bgIntent = new Intent("com.galtenor.assetsonly.action.BGService");
                    bgIntent.setComponent(new ComponentName(this, "com.galtenor.assetsonly.main.BGService"));
                    if (target != null) {
                        bgIntent.putExtra("target", target);
                    }
                    bgIntent.putExtra("intent", intent);
                    bgIntent.setPackage(this.getPackageName());
                    BaseUtil.startService(bgIntent, this);
                } catch (Exception e) {
                    Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC e=" + e);
                }
            }
        }
    }

    /**
     * 检测地域配置是否和主渠道id一致
     */
    private boolean checkSelectedArea(Context context) {
        boolean result = true;
        // "SELECTED_AREA" defaults to 0. The two failure cases compare it against which side of
        // 800000 the main channel id falls on.
        int flag = FeatureFlags.getInt(context, "SELECTED_AREA", 0);
        int mainChId = BaseUtil.getInstance(context).getMainChannelId();
        // The prompt intent is built up front for both failure branches, but it is sent only on
        // failure and only when privacy is granted.
        Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
        intent.setPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("dialogtype", 6);
        intent.putExtra("mergeErrType", 4);
        intent.putExtra("MainChId", mainChId);
        // Example: a main channel id of 123000 with flag 2 fails here. An id of exactly 800000
        // fails neither branch, so any flag passes.
        if (mainChId < 800000 && (flag == 1 || flag == 2)) {
            //国内maid 地域编译为港澳台或者国际
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int resId = getResources().getIdentifier("lebian_main_chid_err",
                            "string", context.getPackageName());
                    String err = getResources().getString(resId);
                    String area = "LBConfig.AREA_CN";
                    // The string resource needs two format arguments, the area text and then the
                    // channel id.
                    err = String.format(err, area, mainChId);
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                }
            });
            result = false;
            if (BaseUtil.isPrivacyGranted(context)) {
                intent.putExtra("errContent", "LBConfig.AREA_CN");
                LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
                broadcaster.send(intent);
            }
        } else if (mainChId > 800000 && flag == 0) {
            //非国内maid 地域编译为国内
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int resId = getResources().getIdentifier("lebian_main_chid_err",
                            "string", context.getPackageName());
                    String err = getResources().getString(resId);
                    String area = "LBConfig.AREA_OVS or LBConfig.AREA_TW";
                    err = String.format(err, area, mainChId);
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                }
            });
            result = false;
            if (BaseUtil.isPrivacyGranted(context)) {
                intent.putExtra("errContent", "LBConfig.AREA_OVS or LBConfig.AREA_TW");
                LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
                broadcaster.send(intent);
            }
        }
        return result;
    }

    /**
     * 检测lebian_secid
     */
    private boolean checkSecId() {
        String secId = baseUtil.getSecId();
        boolean result = true;
        // A null secId or the value "def.d" fails. This check uses prompt dialog type 13 instead
        // of type 6 with a mergeErrType.
        if (secId == null || secId.equals("def.d")) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int resId = getResources().getIdentifier("lebian_secid_err",
                            "string", getPackageName());
                    String err = getResources().getString(resId);
                    err = String.format(err, "LEBIAN_SECID");
                    Toast.makeText(BaseService.this, err, Toast.LENGTH_LONG).show();
                }
            });
            result = false;
            if (BaseUtil.isPrivacyGranted(this)) {
                Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
                intent.setPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("dialogtype", 13);
                intent.putExtra("errMsg", "LEBIAN_SECID");
                LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
                broadcaster.send(intent);
            }
        }
        return result;
    }

    /**
     * 检测ContentProvider的authorities是否配置正确
     * CP：ContentProvider的缩写
     */
    private boolean checkAuthorities(Context context) {
        // Each key is a provider class name. Each value is the authority suffix that provider must
        // end with after the "<package>:" prefix. Providers whose class name is not a key are not
        // checked.
        boolean result = true;
        final String cp1 = "com.galtenor.assetsonly.preferences.provider.LBContentProvider";
        final String cp2 = "com.galtenor.assetsonly.life.LifeCycleContentProvider";
        final String cp3 = "com.galtenor.kxqp.platform.PluginManagerProvider";
        final String cp4 = "com.galtenor.assetsonly.LBInitProvider$PCore";
        final String cp5 = "com.galtenor.kxqp.platform.TrampolineProvider";
        final String cp6 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P00";
        final String cp7 = "com.galtenor.assetsonly.LBInitProvider$P00";
        final String cp8 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P01";
        final String cp9 = "com.galtenor.assetsonly.LBInitProvider$P01";
        final String cp10 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P02";
        final String cp11 = "com.galtenor.assetsonly.LBInitProvider$P02";
        final String cp12 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P03";
        final String cp13 = "com.galtenor.assetsonly.LBInitProvider$P03";
        final String cp14 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P04";
        final String cp15 = "com.galtenor.assetsonly.LBInitProvider$P04";
        final String cp16 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P05";
        final String cp17 = "com.galtenor.assetsonly.LBInitProvider$P05";
        final String cp18 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P06";
        final String cp19 = "com.galtenor.assetsonly.LBInitProvider$P06";
        final String cp20 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P07";
        final String cp21 = "com.galtenor.assetsonly.LBInitProvider$P07";
        final String cp22 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P08";
        final String cp23 = "com.galtenor.assetsonly.LBInitProvider$P08";
        final String cp24 = "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy$P09";
        final String cp25 = "com.galtenor.assetsonly.LBInitProvider$P09";
        final StringBuilder cpNames = new StringBuilder();
        final StringBuilder cpCorrectNames = new StringBuilder();
        String pkgName = getPackageName();
        PackageManager packageMgr = getPackageManager();
        // If the package lookup throws, packageInfo stays null, nothing is recorded, and the check
        // passes.
        if (packageMgr != null) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageMgr.getPackageInfo(pkgName, PackageManager.GET_PROVIDERS);
            } catch (Exception e) {
                Logger.log("BaseService", "checkAuthorities", e);
            }
            if (packageInfo != null && packageInfo.providers != null) {
                Map<String,String> map = new HashMap<>();
                // The first two expected suffixes come from ProviderNames at runtime. The others
                // are fixed strings.
                map.put(cp1, ProviderNames.getProviderName(context));
                map.put(cp2, ProviderNames.getLifeCycleProviderName(context));
                map.put(cp3, cp3);
                map.put(cp4, "com.galtenor.kxqp.LBInitProvider.PCore");
                map.put(cp5, cp5);
                map.put(cp6, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P00");
                map.put(cp7, "com.galtenor.kxqp.LBInitProvider.P00");
                map.put(cp8, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P01");
                map.put(cp9, "com.galtenor.kxqp.LBInitProvider.P01");
                map.put(cp10, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P02");
                map.put(cp11, "com.galtenor.kxqp.LBInitProvider.P02");
                map.put(cp12, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P03");
                map.put(cp13, "com.galtenor.kxqp.LBInitProvider.P03");
                map.put(cp14, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P04");
                map.put(cp15, "com.galtenor.kxqp.LBInitProvider.P04");
                map.put(cp16, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P05");
                map.put(cp17, "com.galtenor.kxqp.LBInitProvider.P05");
                map.put(cp18, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P06");
                map.put(cp19, "com.galtenor.kxqp.LBInitProvider.P06");
                map.put(cp20, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P07");
                map.put(cp21, "com.galtenor.kxqp.LBInitProvider.P07");
                map.put(cp22, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P08");
                map.put(cp23, "com.galtenor.kxqp.LBInitProvider.P08");
                map.put(cp24, "com.galtenor.kxqp.platform.proxy.gameplugin.ContentProviderProxy.P09");
                map.put(cp25, "com.galtenor.kxqp.LBInitProvider.P09");
                for (ProviderInfo info : packageInfo.providers) {
                    if (info.name != null) {
                        String cpName = map.get(info.name);
                        if (cpName != null) {
                            // A provider that declares no authority is skipped rather than
                            // reported.
                            if (info.authority != null) {
                                // This is a prefix-and-suffix test, not an equality test. With
                                // package "com.example.game", the authority
                                // "com.example.game:com.galtenor.kxqp.platform.TrampolineProvider"
                                // passes for that provider, and so would any authority with extra
                                // text between the colon and the suffix.
                                if (info.authority.endsWith(cpName) && info.authority.startsWith(pkgName + ":")) {
                                    //配置正确
                                } else {
                                    // Entries are joined with CRLF so they show on separate lines
                                    // in the toast and the prompt. The wrong and correct values
                                    // are appended as a pair, keeping the two builders aligned.
                                    cpNames.append("\r\n");
                                    cpNames.append(info.authority);
                                    cpCorrectNames.append("\r\n");
                                    cpCorrectNames.append(pkgName);
                                    cpCorrectNames.append(":");
                                    cpCorrectNames.append(cpName);
                                    // Stops at the first mismatch, so at most one provider is
                                    // reported for each run.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(cpNames.toString())) {
                result = false;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        int resId = getResources().getIdentifier("lebian_authorities_error_new",
                                "string", context.getPackageName());
                        String err = getResources().getString(resId);
                        // The string resource takes two arguments, the wrong authorities and then
                        // the correct ones.
                        err = String.format(err,
                                cpNames.toString(),
                                cpCorrectNames.toString());
                        Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                    }
                });
                if (BaseUtil.isPrivacyGranted(context)) {
                    Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
                    intent.setPackage(pkgName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("dialogtype", 6);
                    intent.putExtra("mergeErrType", 2);
                    intent.putExtra("errContent", cpNames.toString());
                    intent.putExtra("correctContent", cpCorrectNames.toString());
                    LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
                    broadcaster.send(intent);
                }
            }
        }
        return result;
    }

    /**
     * 运行在主线程
     */
    private void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread. Otherwise it posts the runnable and returns
        // at once. The checks call this from the worker thread, so they return before their toast
        // appears.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 检测App权限
     */
    private boolean checkPermissions() {
        final StringBuilder names = new StringBuilder();
        // Every one of these must appear among the manifest's requested permissions. GET_TASKS is
        // added only on versions below Lollipop.
        String[] permissions = {"android.permission.GET_DETAILED_TASKS",
                "android.permission.REORDER_TASKS",
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE"};
        final ArrayList<String> checkPerms =
                new ArrayList<>(Arrays.asList(permissions));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            checkPerms.add("android.permission.GET_TASKS");
        }
        String pkgName = getPackageName();
        PackageManager packageMgr = getPackageManager();
        try {
            if (packageMgr != null) {
                PackageInfo packageInfo = packageMgr.getPackageInfo(pkgName,
                        PackageManager.GET_PERMISSIONS);
                if (packageInfo != null) {
                    // If the lookup or this list conversion throws, the exception is printed, no
                    // permission is recorded as missing, and the check passes.
                    List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
                    for (String permission : checkPerms) {
                        if (!requestedPermissions.contains(permission)) {
                            // Each missing permission is added on its own CRLF-prefixed line, and
                            // that text is appended directly to the resource string in the toast.
                            names.append("\r\n" + permission);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean result = true;
        final Context context = this;
        if (!TextUtils.isEmpty(names.toString())) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int resId = getResources().getIdentifier("lebian_permiss_missing",
                            "string", context.getPackageName());
                    String err = getResources().getString(resId) + names.toString();
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                }
            });
            result = false;
            if (BaseUtil.isPrivacyGranted(context)) {
                Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
                intent.setPackage(pkgName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("dialogtype", 6);
                intent.putExtra("mergeErrType", 1);
                intent.putExtra("errContent", names.toString());
                LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
                broadcaster.send(intent);
            }
        }
        return result;
    }

    /**
     * 检测lebianFlag.xml是否有配置
     */
    private boolean checkLebianFlag() {
        boolean result = true;
        final Context context = this;
        InputStream is = null;
        // Only the existence of the asset is tested. The stream is opened and then closed in
        // finally without being read.
        try {
            is = getAssets().open("lebianFlag.xml");
        } catch (IOException e) {
            e.printStackTrace();
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int resId = getResources().getIdentifier("lebian_lebian_flag_missing",
                            "string", context.getPackageName());
                    String err = getResources().getString(resId)
                            + "\r\nassets/lebianFlag.xml";
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                }
            });
            result = false;
            if (BaseUtil.isPrivacyGranted(context)) {
                Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
                intent.setPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("dialogtype", 6);
                intent.putExtra("mergeErrType", 3);
                intent.putExtra("errContent", "\r\nassets/lebianFlag.xml");
                LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
                broadcaster.send(intent);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 检测开关是否设置正确（必须设置一个双开或者系统引擎为on）
     */
    private boolean checkSwitches() {
        boolean result = true;
        final Context context = this;
        // Both flags default to false, so an app that sets neither of them fails this check.
        boolean useBwbx = FeatureFlags.getBoolean(this, "USE_BWBX", false);
        boolean useRegEng = FeatureFlags.getBoolean(this, "USE_REGENG", false);
        if (!useBwbx && !useRegEng) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int resId = getResources().getIdentifier("lebian_switch_err",
                            "string", context.getPackageName());
                    String err = getResources().getString(resId);
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                }
            });
            result = false;
            if (BaseUtil.isPrivacyGranted(this)) {
                Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
                intent.setPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("dialogtype", 6);
                intent.putExtra("mergeErrType", 5);
                LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
                broadcaster.send(intent);
            }
        } else {
            Logger.log("BaseService", "ub is:" + useBwbx + " ur is:" + useRegEng);
        }
        return result;
    }

    private void syncSdkUpdates(int versionCode, boolean useCache) {
        // In cache mode, if the requested version equals the stored one, newer jars are copied
        // from the shared manager into this one. No query, download or BGService start follows.
        if (useCache && versionCode == baseUtil.getSdkVersion()) {
            Logger.log("BaseService", "copy from cache");
            SdkModuleManager.copyNewerJars(SdkModuleManager.getInstance(getApplicationContext()), sdkManager);
            return;
        }
        List<UpdateInfo> list = queryUpdateInfo(versionCode, useCache);
        for (UpdateInfo info : list) {
            // The file name is the last path segment of the source plus ".dload". For example, a
            // source ending in "/pkg/main_1.zip" downloads to "main_1.zip.dload" in the download
            // directory.
            String downloadName = info.source.substring(info.source.lastIndexOf('/') + 1) + ".dload";
            DownloadTask task = new DownloadTask(info.type, info.source, info.md5,
                    sdkManager.getDownloadDir() + downloadName, this, info);
            // In cache mode, entries of type "zip" are not enqueued. They stay in the list that
            // the wait loop checks.
            if (!useCache || !TextUtils.equals("zip", info.type)) {
                downloadManager.enqueue(task, this);
            }
        }
        boolean ongoing;
        do {
            ongoing = false;
            // Checked under the lock that onDownloadFinished notifies under, so no finish is
            // missed between the check and the wait.
            synchronized (downloadManager) {
                for (UpdateInfo info : list) {
                    Logger.log("BaseService", "type=" + info.type + " status="+ downloadManager.getStatus(info.type));
                    // A non-zero status for any listed type means a download is still pending, so
                    // the worker waits for the next notifyAll.
                    if (downloadManager.getStatus(info.type) != 0) {
                        ongoing = true;
                        break;
                    }
                }
                if (ongoing) {
                    try {
                        // wait() releases the monitor, which lets onDownloadFinished enter its
                        // synchronized block and notify. An interrupt is printed and the loop
                        // simply checks again.
                        downloadManager.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (ongoing);
        // Jars are refreshed only when the manager still reports no module after the downloads.
        if (!sdkManager.sdkExists()) {
            sdkManager.refreshJars();
        }
        // BGService is started at the end of every sync that reaches this point, including one
        // that found no updates.
        startBgService();
    }

    private boolean checkJarVersions() {
        // Integer division by 10000 compares only the leading part of each version. For example,
        // 30512 and 39999 both become 3, so differences in the lower four digits are ignored.
        int baseVersion = (baseUtil.getSdkVersion() / 10000);
        int mainVersion = (sdkManager.getOriginalMainVer() / 10000);
        int mustVersion = (sdkManager.getOriginalMustVer() / 10000);
        int uiVersion = (sdkManager.getOriginalUIVer() / 10000);

        Logger.log("BaseService", "checkJarVersionMatch " +
                "baseVer : " + baseVersion +
                " mainVer : " + mainVersion +
                " mustVer : " + mustVersion +
                " uiVer : " + uiVersion);

        int max = maxOf(baseVersion, mainVersion, mustVersion, uiVersion);
        final int sum = baseVersion + mainVersion + mustVersion + uiVersion;
        // No value exceeds max, so sum minus four times max is zero only when all four are equal.
        // Example: 3, 3, 3, 2 gives max 3 and sum 11, and 11 - 12 = -1 fails.
        if (sum - 4 * max != 0) {
            final StringBuilder stringBuilder = new StringBuilder();
            Map<String, Integer> map = new HashMap<>();
            map.put("assetsonly.jar", mainVersion);
            map.put("lbmust.jar", mustVersion);
            map.put("lbui.jar", uiVersion);
            map.put("lebianbase.jar", baseVersion);
            // Every jar below the maximum is listed, separated by spaces, in HashMap iteration
            // order, so the order of names is not fixed.
            for (String key : map.keySet()) {
                int value = map.get(key);
                if (value < max) {
                    stringBuilder.append(key);
                    stringBuilder.append(" ");
                }
            }
            final Context context = this;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int resId = getResources().getIdentifier("lebian_jar_version_not_match_err",
                            "string", context.getPackageName());
                    String err = getResources().getString(resId);
                    Toast.makeText(context, stringBuilder.toString() + err, Toast.LENGTH_LONG).show();
                }
            });
            if (BaseUtil.isPrivacyGranted(context)) {
                Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
                intent.setPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("dialogtype", 6);
                intent.putExtra("mergeErrType", 6);
                intent.putExtra("errContent", stringBuilder.toString());
                LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
                broadcaster.send(intent);
            }
        }
        // Unlike the other checks, this one has no result variable and recomputes the same test.
        return (sum - 4 * max) == 0;
    }

    /**
     * Starts from 0, so null, empty or all-negative input returns 0.
     */
    private int maxOf(int ... nums) {
        int max = 0;
        if (nums != null) {
            for (int i : nums) {
                if (i > max) {
                    max = i;
                }
            }
        }
        return max;
    }

    private List<UpdateInfo> queryUpdateInfo(int sdkVersion, boolean useCache) {
        // Cache mode uses its own "v2_" timestamp key, so the two modes throttle separately.
        String prefix = "";
        if (useCache) {
            prefix = "v2_";
        }
        Logger.log("BaseService", "queryUpdateInfo entered..");
        long now = System.currentTimeMillis();
        List<UpdateInfo> result = new ArrayList<UpdateInfo>();
        // "chksdk_interval" is in milliseconds and defaults to 2000, so a second query within 2
        // seconds returns an empty list. Math.abs also blocks a query when the clock has moved
        // back by less than the interval.
        long frequency = PreferencesHelper.getLong(this,
                "lebian_module_base", "chksdk_interval", 2000);
        long last = PreferencesHelper.getLong(this,
                "lebian_module_base", prefix + "last_chksdk", 0);
        if (Math.abs(now - last) < frequency) { //too near, abort update info.
            return result;
        }
        // The timestamp is stored before the request is made, so a failed request still blocks
        // repeats for the whole interval.
        PreferencesHelper.putLong(this,
                "lebian_module_base", prefix + "last_chksdk", now);

        StringBuilder url = new StringBuilder(baseUtil.getUrlRoot() + "chksdkupdate.php");
        url.append("?chid=" + baseUtil.getMainChannelId());
        {
            url.append("&sdkver=" + sdkVersion);

            url.append("&mainver=" + sdkManager.getMainVer());
            url.append("&compver=" + sdkManager.getVMVer());
            url.append("&mustver=" + sdkManager.getMustVer());
            url.append("&uiver=" + sdkManager.getUIVer());
        }
        try {
            // URLEncoder writes spaces as '+', and the replaceAll turns them into %20. The "data"
            // value further down is encoded without this replacement.
            url.append("&cpmeta=" + URLEncoder.encode(baseUtil.getClientChannelId(), "UTF-8").replaceAll("\\+", "%20"));
            url.append("&type=" + baseUtil.getApkType());
            url.append("&pkg=" + getPackageName());
            url.append("&vercode=" + URLEncoder.encode(String.valueOf(baseUtil.getApkVersionCode(getPackageResourcePath())), "UTF-8").replaceAll("\\+", "%20"));
            //补充用户信息
            if (BaseUtil.isPrivacyGranted(this)) {
                ReportPayload payload = new ReportPayload();
                payload.setSdkInt(Build.VERSION.SDK_INT);
                payload.setRelease(Build.VERSION.RELEASE);
                payload.setUid(PreferencesHelper.getString(this, "lebian_module_userinfo", "uid", null));
                payload.setCpuAbi2(URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
                payload.setAbiList(URLEncoder.encode(BaseUtil.getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
                payload.setAbiList32(URLEncoder.encode(BaseUtil.getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
                payload.setAbiList64(URLEncoder.encode(BaseUtil.getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
                payload.setBrand(URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
                payload.setManufacturer(URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
                payload.setDeviceData(URLEncoder.encode(DataUtil.getDeviceData(this), "UTF-8").replaceAll("\\+", "%20"));
                payload.setProduct(URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
                if (ClassLoaderFactory.hasLoaderInfo()) {
                    payload.setLoaderInfo(ClassLoaderFactory.getLoaderInfo());
                }
                // The system property is kept only when it reads "x86" in any letter case. Any
                // other value is replaced by Build.CPU_ABI.
                String abi = BaseUtil.getSystemProperty("ro.product.cpu.abi");
                if(!"x86".equalsIgnoreCase(abi)){
                    abi = Build.CPU_ABI;
                }
                payload.setCpuAbi(URLEncoder.encode(abi, "UTF-8").replaceAll("\\+", "%20"));
                String deviceId = baseUtil.getDeviceId(this);
                // The device id and Android id are set only when they are non-null and non-empty,
                // so the payload does not carry blank identifiers.
                if (deviceId != null && deviceId.length() > 0) {
                    payload.setDeviceId(deviceId);
                }
                String androidId = baseUtil.getAndroidId(this);
                if (androidId != null && androidId.length() > 0) {
                    payload.setAndroidId(androidId);
                }
                // DataUtil.encode turns the payload into one string, which is then URL-encoded as
                // the single "data" parameter.
                String chkinf = DataUtil.encode(payload);
                url.append("&data=" + URLEncoder.encode(chkinf, "UTF-8"));
                Logger.log("BaseService", "chkinf i:" + payload.getDeviceId() +
                        " c:" + payload.getCpuAbi() + " r:" + payload.getRelease() +
                        " b:" + payload.getBrand() + " m:" + payload.getManufacturer());
            }
            NetworkResponse resp = NetworkUtil.request(url.toString(), this);
            // On code -1 the domain is checked again and the request is rebuilt from the current
            // root. Everything from "chksdkupdate.php" onward, including the whole query string,
            // is reused.
            if (resp.code == -1) {
                baseUtil.checkDomain();
                String s = url.toString();
                int index = s.indexOf("chksdkupdate.php");
                String path = s.substring(index, s.length());
                resp = NetworkUtil.request(baseUtil.getUrlRoot() + path, this);
            }
            if (resp.code == 200) {
                InputStream is = new ByteArrayInputStream(resp.body.getBytes());
                XmlPullParser pullParser = Xml.newPullParser();
                pullParser.setInput(is, "UTF-8");
                int event = pullParser.getEventType();
                // Only start tags matter. A "listpack" tag's flag is handled right away, and an
                // "info" tag becomes an entry only if all six attributes are present.
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tag = pullParser.getName();
                            boolean isListPackTag = tag.equalsIgnoreCase("listpack");
                            if (isListPackTag) {
                                String flag = pullParser.getAttributeValue(null, "flag");
                                if (flag != null) {
                                    // A flag that is not a number throws and leads to the outer
                                    // catch.
                                    handleListPackFlag(Integer.parseInt(flag));
                                }
                            }
                            else if (tag.equalsIgnoreCase("info")) {
                                String type = pullParser.getAttributeValue(null, "tp");
                                String flag = pullParser.getAttributeValue(null, "flag");
                                String source = pullParser.getAttributeValue(null, "source");
                                String vcode = pullParser.getAttributeValue(null, "vcode");
                                String vsize = pullParser.getAttributeValue(null, "vsize");
                                String vmd5 = pullParser.getAttributeValue(null, "vmd5");
                                if (type != null && flag != null && source != null && vcode != null && vsize != null && vmd5 != null) {
                                    Logger.log("BaseService", "queryUpdateInfo flag=" + flag + ", source=" + source +
                                            ", vcode=" + vcode + ", vsize=" + vsize + ", vmd5=" + vmd5 + ", type=" + type);
                                    // A bad number here, or any parse error, ends parsing through
                                    // the outer catch. Entries added before the error are still
                                    // returned.
                                    result.add(new UpdateInfo(type, flag, source, Integer.parseInt(vcode), Long.parseLong(vsize), vmd5));
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    event = pullParser.next();
                }
                is.close();
            }
        } catch (Exception e) {
            Logger.log("BaseService", "queryUpdateInfo e=" + e);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        Logger.log("BaseService", "onDestroy");
        // Passing true removes the notification posted by startForegroundNotification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onDownloadFinished(DownloadTask task) {
        // State 4 is the path that installs a downloaded file, and state 5 only deletes it. Any
        // other state leaves the file alone but still reaches the notify step below.
        if (task.state == 4) {
            UpdateInfo info = (UpdateInfo) task.tag;
            String dir = null;
            // Types "main", "must" and "ui" each have their own subdirectory. Any other type goes
            // into "vm/" and also sets the "vmupdate" preference.
            if (task.type.equals("main")) {
                dir = sdkManager.getDownloadDir() + "main/";
                // The version and flag are set in the manager before unzipping. If the unzip
                // throws, saveVersions is skipped but the in-memory values stay changed.
                sdkManager.setMainVer(info.versionCode);
                sdkManager.setMainFlag(info.flag);
            } else if (task.type.equals("must")) {
                dir = sdkManager.getDownloadDir() + "must/";
                sdkManager.setMustVer(info.versionCode);
                sdkManager.setMustFlag(info.flag);
            } else if (task.type.equals("ui")) {
                dir = sdkManager.getDownloadDir() + "ui/";
                sdkManager.setUIVer(info.versionCode);
                sdkManager.setUIFlag(info.flag);
            } else {
                dir = sdkManager.getDownloadDir() + "vm/";
                sdkManager.setVMVer(info.versionCode);
                PreferencesHelper.putBoolean(this, "lebian_module_base", "vmupdate", true);
                sdkManager.setVMFlag(info.flag);
            }
            new File(dir).mkdirs();
            File src = new File(task.filePath);
            try {
                BaseUtil.unzipFile(src, dir);
                sdkManager.saveVersions(false);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The downloaded archive is deleted whether or not the unzip succeeded.
                src.delete();
            }
            Logger.log("BaseService", "finish " + task.type);
        } else if (task.state == 5) {
            new File(task.filePath).delete();
        }
        // This must run for every task. Removing the task and calling notifyAll under the shared
        // lock wakes the wait loop in syncSdkUpdates so it checks the statuses again.
        synchronized (downloadManager) {
            downloadManager.removeTask(task.type);
            downloadManager.notifyAll();
        }
    }

    private void startBgService() {
        // Nothing starts unless a module exists and privacy has been granted. A failure to start
        // is only logged.
        if (!sdkManager.sdkExists()) {
            return;
        }
        if (BaseUtil.isPrivacyGranted(this)) {
            try {
                Intent bgIntent = new Intent("com.galtenor.assetsonly.action.BGService");
                bgIntent.setComponent(new ComponentName(this, "com.galtenor.assetsonly.main.BGService"));
                bgIntent.setPackage(this.getPackageName());
                BaseUtil.startService(bgIntent, this);
                return;
            } catch (Exception e) {
                Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC e=" + e);
            }
        }
    }

    private void handleListPackFlag(int flag) {
        // Only flag 1 has an effect: it creates the privacy flag. Any other value is ignored.
        if (flag == 1) {
            BaseUtil.createPrivacyFlag(this);
        }
    }
}
