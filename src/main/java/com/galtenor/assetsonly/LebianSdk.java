/*
 * Static entry points that let a host app query for updates, start and watch resource downloads,
 * and control the game through an explicit-intent background service. Most calls either pass
 * straight to BwbxUtilHelper or build an intent for BGService. Results come back as broadcasts,
 * which receivers forward to the caller's callback. Timeouts are Runnables on a main-thread
 * Handler; when they fire they send a failure code on the same broadcast action, so a waiting
 * receiver still reports something. The static appContext must be set before a timeout runs, and
 * queryUpdate and downloadFullRes set it before posting theirs.
 */
package com.galtenor.assetsonly;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.BwbxUtilHelper;
import com.galtenor.assetsonly.base.ErrorLogger;
import com.galtenor.assetsonly.base.FeatureFlags;
import com.galtenor.assetsonly.base.ReceiverRegistrar;
import com.galtenor.assetsonly.base.SdkModuleManager;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.tools.Logger;
import com.galtenor.assetsonly.tools.RunMode;

public class LebianSdk {

    private static final String TAG = "LebianSdk";

    /**
     * Runs the timeout tasks on the main thread. Each post is preceded by removeCallbacks, so at
     * most one instance of a given task is pending.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ClassLoader MUST_CL;

    /**
     * Set once and never reset in this class, so updateReceiver is registered at most once per
     * process and then stays registered.
     */
    private static boolean receiverRegistered = false;

    /**
     * Holds the last context given to queryUpdate, downloadFullRes or getDownloadProportion. The
     * timeout tasks read it when they fire.
     */
    private static Context appContext;

    /**
     * Only the latest callback stored by queryUpdate gets results. A later call with a live SDK
     * replaces it.
     */
    private static IQueryUpdateCallback updateCallback;

    /**
     * A single shared receiver, unlike the one-shot download receivers. It forwards every
     * updateInfo broadcast, including the -4 sent by queryTimeoutTask.
     */
    private static final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (updateCallback == null) {
                return;
            }
            if (intent.getAction().equals("com.galtenor.open.action.updateInfo")) {
                try {
                    // A broadcast without a "result" extra is reported as 1.
                    int result = intent.getIntExtra("result", 1);
                    Logger.i(TAG, "updateReceiver result:" + result);
                    updateCallback.onUpdateResult(result);
                    // Runs after the callback. If the callback throws, this line is skipped and a
                    // pending timeout can still send -4 later.
                    mainHandler.removeCallbacks(queryTimeoutTask);
                } catch (Exception e) {
                    Logger.i(TAG, "LBIGNORE updateReceiver onReceive");
                }
            }
        }
    };

    /**
     * Fires 20 s after queryUpdate unless cancelled. It does not call the callback directly; it
     * broadcasts -4, which reaches updateCallback through updateReceiver like a real answer.
     */
    private static final Runnable queryTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG, "queryUpdate timeout");
            Intent intent = new Intent("com.galtenor.open.action.updateInfo");
            // Restricting the broadcast to this app's package keeps it from reaching other apps.
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("result", -4);
            appContext.sendBroadcast(intent);
        }
    };

    /**
     * Posted for 10 s by downloadFullRes, it broadcasts -7 on downloadResInfo. The download
     * receiver does not cancel it, so a receiver that already got a real result has unregistered
     * by the time this broadcast goes out.
     */
    private static final Runnable downloadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG, "downloadFullRes timeout");
            Intent intent = new Intent("com.galtenor.open.action.downloadResInfo");
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("result", -7);
            appContext.sendBroadcast(intent);
        }
    };

    /**
     * Uses the package-name-based action that getDownloadProportion's receiver filters on, with
     * proportion -5.
     */
    private static final Runnable proportionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG, "downloadProportion timeout");
            Intent intent = new Intent(appContext.getPackageName()
                    + ".action.downloadProportionInfo");
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("proportion", -5);
            appContext.sendBroadcast(intent);
        }
    };

    /**
     * 应用更新查询
     * @param context 上下文，可以是application
     * @param callback 结果回调，IQueryUpdateCallback类的onUpdateResult方法会在回调时被执行
     */
    public static void queryUpdate(Context context, IQueryUpdateCallback callback,
            String customChannelId) {
        queryUpdate(context, callback, customChannelId, null);
    }

    /**
     * 应用更新查询
     * @param context 上下文，可以是application
     * @param callback 结果回调，IQueryUpdateCallback类的onUpdateResult方法会在回调时被执行
     */
    public static void queryUpdate(Context context, IQueryUpdateCallback callback,
            String customChannelId, Bundle custParams) {
        // Any exception below is reported to the callback as -1 by the outer catch.
        try {
            // The flag defaults to on. When it is off, the callback gets -3, no timeout is posted
            // and no callback is stored.
            if (!FeatureFlags.getFlag(context, "USE_LEBIAN", true)) {
                ErrorLogger.getInstance(context).log(-1, "use_lebian关闭了", null);
                if (callback != null) {
                    callback.onUpdateResult(-3);
                }
                return;
            }

            // The application context is kept in the static field when there is one. Otherwise the
            // given context is used.
            appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            // Cancels a countdown left by an earlier call, so only one 20 s timeout runs.
            mainHandler.removeCallbacks(queryTimeoutTask);
            // Posted even when callback is null, so a -4 broadcast goes out after 20 s in every
            // case past this point, unless op mode has already answered the callback.
            mainHandler.postDelayed(queryTimeoutTask, 20000L);
            // Set when the callback has already been answered with -2, which ends the method.
            boolean notified = false;
            if (callback != null) {
                // Without the SDK module the callback gets -2 at once. The 20 s timeout stays
                // posted, and its -4 reaches a callback only if an earlier call stored one.
                if (!SdkModuleManager.getInstance(appContext).sdkExists()) {
                    ErrorLogger.getInstance(context).log(-1, "SDK未准备好", null);
                    notified = true;
                    callback.onUpdateResult(-2);
                } else {
                    // The callback is stored before the service is started, so a quick reply still
                    // finds it.
                    updateCallback = callback;
                    if (!receiverRegistered) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.galtenor.open.action.updateInfo");
                        ReceiverRegistrar.registerReceiver(appContext, updateReceiver, filter);
                        receiverRegistered = true;
                    }
                }
            }

            if (notified) {
                return;
            }

            // The queryUpdating flag is read and then removed, so it suppresses at most one query.
            // For example, if it is true, this call returns and the next call reads false and
            // proceeds.
            boolean queryUpdating = PreferencesHelper.getBoolean(appContext,
                    "lebian_module_gameinfo", "queryUpdating", false);
            PreferencesHelper.remove(appContext, "lebian_module_gameinfo",
                    "queryUpdating");

            // A custom channel forces the query, though the flag has already been cleared either
            // way.
            if(customChannelId != null) {
                queryUpdating = false;
            }
			
            // A skipped query leaves a stored callback to be answered by the 20 s timeout's -4 or
            // by some other updateInfo broadcast.
            if (queryUpdating) {
                return;
            }

            // Checked again because the path with a null callback did not check it. This return is
            // silent and leaves the timeout posted.
            if (!SdkModuleManager.getInstance(appContext).sdkExists()) {
                return;
            }

            if (!RunMode.isRunningInOp()) {
                try {
                    // Records this process id under queryPid before the service is asked to check
                    // the game version.
                    PreferencesHelper.putInt(appContext, "lebian_module_prompt",
                            "queryPid", android.os.Process.myPid());
                    Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                    intent.setPackage(appContext.getPackageName());
                    // The explicit component sends the intent to BGService inside this package.
                    intent.setComponent(new ComponentName(appContext,
                            "com.galtenor.assetsonly.main.BGService"));
                    intent.putExtra("extra.lbsdk.hostintent", true);
                    intent.putExtra("queryUpdate", true);
                    // The extra is put even when customChannelId is null.
                    intent.putExtra("customChannel", customChannelId);
                    if (custParams != null) {
                        intent.putExtra("custParams", custParams);
                    }
                    BaseUtil.startService(intent, appContext);
                } catch (Exception e) {
                    // A failed start is only logged. A stored callback then depends on the
                    // timeout.
                    Logger.i(TAG, "startService e=" + e);
                }
            } else {
                Logger.i(TAG, "running in op, exit");
                if (callback != null) {
                    // In op mode no service is started; the callback gets 2 instead, and no
                    // timeout follows it.
                    mainHandler.removeCallbacks(queryTimeoutTask);
                    callback.onUpdateResult(2);
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "queryUpdate");
            // The 20 s timeout may already be posted, so a stored callback can get -4 after this
            // -1.
            ErrorLogger.getInstance(context).log(-1, null, e);
            if (callback != null) {
                callback.onUpdateResult(-1);
            }
            e.printStackTrace();
        }
    }

    /**
     * Calls the static no-argument getHotResPath through reflection, using the plugin class
     * loader. It returns null if that method returns null or if anything throws.
     */
    public static String getNewResPath(Context context) {
        String path = null;
        try {
            // With initialize=false the class is not initialised on load. Its static initialiser
            // runs when the static method is invoked.
            Class cls = Class.forName("com.galtenor.assetsonly.main.LBSdkHelper",
                    false, BaseUtil.getPluginClassLoader(context));
            java.lang.reflect.Method method = cls.getDeclaredMethod("getHotResPath");
            // Needed so that a non-public method can be invoked.
            method.setAccessible(true);
            Object object = method.invoke(null);
            if (object == null) {
                return null;
            }
            // A result that is not a String throws ClassCastException, which the catch turns into
            // a null return.
            path = (String)object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    public static void setPrivacyChecked(Application application) {
        // 初始化 appContext
        Context appContext = application.getApplicationContext();
        if (appContext == null) {
            appContext = application.getBaseContext();
        }

        // 权限未允许时，发送查询更新广播
        if (!BaseUtil.isPrivacyGranted(appContext)) {
            Intent intent = new Intent("com.galtenor.open.action.queryUpdate");
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        }

        BaseUtil.createPrivacyFlag(application);

        // 初始化 lbsdk
        LBSdkHelper.getInstance(appContext).attachBaseContext(application, appContext);
    }

    /**
     * Normally reads the host package through PackageManager with no flags and returns null if the
     * package is not found. After an update, it uses LBSdkHelper's invokeAction with code 2 and
     * the arguments (context, 0) instead.
     */
    public static PackageInfo getHostPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        if (!RunMode.isAfterUpdate()) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            packageInfo = (PackageInfo)LBSdkHelper.getInstance(context).invokeAction(
                    2, new Object[]{context, 0});
        }
        return packageInfo;
    }

    public static boolean afterUpdate() {
        return RunMode.isAfterUpdate();
    }    
    
    public static void downloadFullRes(Context context) {
        // Defaults are a prompt and no callback.
        downloadFullRes(context, false, null);
    }

    public static void downloadFullRes(Context context, boolean noPrompt) {
        downloadFullRes(context, noPrompt, null);
    }

    public static void downloadFullRes(Context context, IDownloadFullResCallback callback) {
        downloadFullRes(context, false, callback);
    }

    /**
     * With noPrompt the engine downloads without its dialog.
     */
    public static void downloadFullRes(Context context, boolean noPrompt,
           final IDownloadFullResCallback callback) {
        Logger.i(TAG, "downloadFullRes context:" + context
                + " noPrompt:" + noPrompt + " cb:" + callback);
        try {
            // The context is stored as given, not as its application context, and the timeout task
            // broadcasts through it.
            appContext = context;
            mainHandler.removeCallbacks(downloadTimeoutTask);
            // Posted whether or not there is a callback.
            mainHandler.postDelayed(downloadTimeoutTask, 10000L);
            if (callback != null) {
                // A missing SDK module gives -5 at once, but the download call below still runs.
                if (!SdkModuleManager.getInstance(context).sdkExists()) {
                    callback.onDownloadResult(-5);
                } else {
                    // Each call registers its own one-shot receiver. With several calls pending,
                    // each callback gets the next downloadResInfo broadcast and then unregisters.
                    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context receiverContext, Intent intent) {
                            if (intent.getAction().equals(
                                    "com.galtenor.open.action.downloadResInfo")) {
                                try {
                                    // A missing "result" extra is reported as -6.
                                    int result = intent.getIntExtra("result", -6);
                                    Logger.i(TAG, "downloadReceiver result:" + result);
                                    callback.onDownloadResult(result);
                                    // Skipped if the callback throws, which leaves this receiver
                                    // registered.
                                    ReceiverRegistrar.unregisterReceiver(context, this);
                                } catch (Exception e) {
                                    Logger.i(TAG, "LBIGNORE downloadReceiver onReceive");
                                }
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.galtenor.open.action.downloadResInfo");
                    ReceiverRegistrar.registerReceiver(context,downloadReceiver, filter);
                }
            }

            if (noPrompt) {
                BwbxUtilHelper.downloadFullRes(context, noPrompt);
            } else {
                BwbxUtilHelper.downloadFullRes(context);
            }
        } catch (Exception e) {
            Logger.i(TAG, "downloadFullRes");
            if (callback != null) {
                // -6 is also the code used when a broadcast lacks a result.
                callback.onDownloadResult(-6);
            }
            e.printStackTrace();
        }
    }

    public static void openDownload(Context context) {
        // The flag is inverted here: false opens the download, and closeDownload passes true.
        BwbxUtilHelper.downloadAllControl(context, false);
    }

    public static void closeDownload(Context context) {
        BwbxUtilHelper.downloadAllControl(context, true);
    }

    public static boolean isDownloadFinished(Context context) {
        return BwbxUtilHelper.isDownloadFinished(context);
    }

    public static boolean isTwloadFinished(Context context) {
        return BwbxUtilHelper.isTwloadFinished(context);
    }

    /**
     * Checks run in this order, each ending the call: a null callback gives nothing, a disabled
     * flag gives -1, a finished download gives 100, a missing SDK module gives -3, and a disabled
     * bwbx or ungranted privacy gives -4. Only when all checks pass does a receiver wait for the
     * next proportion broadcast. No timeout is posted here.
     */
    public static void getDownloadProportion(final Context context,
            final IDownloadProportionCallback callback) {
        Logger.i(TAG, "downloadProportion context:" + context + " cb:" + callback);
        try {
            // Set before the null-callback check, so even a call that returns at once changes
            // appContext.
            appContext = context;
            if (callback == null) {
                return;
            }
            if (!FeatureFlags.getFlag(context, "USE_LEBIAN", true)) {
                callback.onDownloadProportion(-1);
                return;
            }

            // Comes before the SDK check, so a finished download reports 100 even without the SDK
            // module.
            if (isDownloadFinished(appContext)) {
                Logger.i(TAG, "downloadProportion finished");
                callback.onDownloadProportion(100);
                return;
            }

            if (!SdkModuleManager.getInstance(context).sdkExists()) {
                callback.onDownloadProportion(-3);
                return;
            }
            if (BaseUtil.isBwbxEnabled(context) && BaseUtil.isPrivacyGranted(context)) {
                // One-shot receiver, as in downloadFullRes: each call's callback gets the next
                // proportion broadcast, and the receiver then unregisters itself.
                BroadcastReceiver proportionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        if (intent.getAction().equals(context.getPackageName()
                                + ".action.downloadProportionInfo")) {
                            try {
                                int proportion = intent.getIntExtra(
                                        "proportion",
                                        -2);
                            Logger.i(TAG, "downloadProportionReceiver proportion:" +
                                    proportion);
                                callback.onDownloadProportion(proportion);
                                ReceiverRegistrar.unregisterReceiver(context, this);
                            } catch (Exception e) {
                                Logger.i(TAG, "LBIGNORE downloadProportionReceiver onReceive");
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(context.getPackageName()
                        + ".action.downloadProportionInfo");
                ReceiverRegistrar.registerReceiver(context, proportionReceiver, filter);
            } else {
                callback.onDownloadProportion(-4);
                return;
            }

        } catch (Exception e) {
            Logger.i(TAG, "downloadProportion");
            if (callback != null) {
                callback.onDownloadProportion(-2);
            }
            e.printStackTrace();
        }
    }

    public static void showDownloadRemainingRes(Context context) {
        BwbxUtilHelper.showDownloadRemainingRes(context);
    }

    /**
     * 单文件下载
     */
    public static int singleFileDownload(Context context, String id) {
        return BwbxUtilHelper.singleFileDownload(context,id);
    }

    public static void openShowLoadAnimImmediately(Context context) {
        BwbxUtilHelper.setShowProgressImmediately(context, true);
    }

    public static void closeShowLoadAnimImmediately(Context context) {
        BwbxUtilHelper.setShowProgressImmediately(context, false);
    }

    public static long getCurrentDlSize(Context context) {
        return BwbxUtilHelper.getCurrentDlSize(context);
    }

    public static long getTotalSize(Context context) {
        // By default the total includes the part selected by include=true.
        return getTotalSize(context, true);
    }

    public static long getTotalSize(Context context, boolean include) {
        return BwbxUtilHelper.getTotalSize(context, include);
    }

    public static boolean isSmallPkg(Context context) {
        return BwbxUtilHelper.isSmallPkg(context);
    }

    public static void twiceLoad(Context context) {
        Logger.i(TAG, "twiceLoad enter");
        // The flag defaults to off, so this method does nothing unless it has been enabled.
        if (!FeatureFlags.getFlag(context, "TWLOAD_API_CONTROL", false)) {
            return;
        }
        if (!SdkModuleManager.getInstance(context).sdkExists()) {
            return;
        }
        if (BaseUtil.isBwbxEnabled(context) && BaseUtil.isPrivacyGranted(context)) {
            // Both intents are in one try block. If the cancel start throws, the second-download
            // check is never sent.
            try {
                // 取消当前下载
                Intent intentOnce = new Intent("com.galtenor.open.action.bwbxdla");
                intentOnce.setPackage(context.getPackageName());
                intentOnce.setComponent(new ComponentName(context,
                        "com.galtenor.assetsonly.main.BGService"));
                intentOnce.putExtra("cancel", true);
                intentOnce.putExtra("extra.lbsdk.hostintent", true);
                BaseUtil.startService(intentOnce, context);

                // 启动二下资源下载检查
                Intent intentTwice = new Intent("com.galtenor.open.action.bwbxdla");
                intentTwice.setPackage(context.getPackageName());
                intentTwice.setComponent(new ComponentName(context,
                        "com.galtenor.assetsonly.main.BGService"));
                // dlsType 2 together with downloadingCheck asks the service for the
                // second-download check, after the cancel intent above.
                intentTwice.putExtra("dlsType", 2);
                intentTwice.putExtra("downloadingCheck", true);
                intentTwice.putExtra("extra.lbsdk.hostintent", true);
                BaseUtil.startService(intentTwice, context);
            } catch (Exception e) {
                Logger.i(TAG, "startService e=" + e);
            }
        }
    }

    public static String getResCachePath(Context context) {
        return BwbxUtilHelper.getResCachePath(context);
    }

    public static void setResExtracting(Context context, boolean isExtracting) {
        Logger.i(TAG, "setResExtracting context:" + context + " isExtracting:" + isExtracting);
        BwbxUtilHelper.setResExtracting(context, isExtracting);
    }

    public static void allowPermission(Context context) {
        Logger.i(TAG, "allowPermission");
        // Only creates the privacy flag. Unlike setPrivacyChecked, it sends no broadcast and does
        // not initialise the helper.
        BaseUtil.createPrivacyFlag(context);
    }

    public static void setGlobalSettingsInt(Context context, String key, int value) {
        Logger.i(TAG, "setGlobalSettings: key:" + key + " value:" + value);
        // Stored in the global-settings preferences with no key filtering, unlike the boolean
        // setter.
        PreferencesHelper.putInt(context, "lebian_module_global_settings", key, value);
    }

    public static void setGlobalSettingsBoolean(Context context, String key, boolean value) {
        Logger.i(TAG, "setGlobalSettings: key:" + key + " value:" + value);
        // USE_LEBIAN is refused in any letter case, so this API cannot change it.
        if (key.equalsIgnoreCase("USE_LEBIAN")) {
            Logger.i(TAG, "setGlobalSettingsBoolean: cant set USE_LEBIAN");
            return;
        }
        PreferencesHelper.putBoolean(context, "lebian_module_global_settings", key,
                value);
    }

    @Deprecated
    public static boolean setPrivacyChecked(Application application, Context appContext) {
        setPrivacyChecked(application);
        return BaseUtil.isPrivacyGranted(appContext);
    }

    public static void restartGame(Context context) {
        Logger.i(TAG, "restartGame");
        // The SDK module is checked before the flag. The intent carries type 1, while quitGame
        // sends type 2 on the same action.
        if (!SdkModuleManager.getInstance(context).sdkExists()) {
            return;
        }
        if (!FeatureFlags.getFlag(context, "USE_LEBIAN", true)) {
            return;
        }

        try {
            Intent intent = new Intent("com.galtenor.open.action.gamecontrol");
            intent.setPackage(context.getPackageName());
            intent.setComponent(new ComponentName(context,
                    "com.galtenor.assetsonly.main.BGService"));
            intent.putExtra("type", 1);
            intent.putExtra("extra.lbsdk.hostintent", true);
            BaseUtil.startService(intent, context);
            Logger.i(TAG, "restartGame start service");
        } catch (Exception e) {
            Logger.e(TAG, "startService e=" + e);
        }
    }

    public static void quitGame(Context context) {
        Logger.i(TAG, "quitGame");
        if (!SdkModuleManager.getInstance(context).sdkExists()) {
            return;
        }
        if (!FeatureFlags.getFlag(context, "USE_LEBIAN", true)) {
            return;
        }

        try {
            Intent intent = new Intent("com.galtenor.open.action.gamecontrol");
            intent.setPackage(context.getPackageName());
            intent.setComponent(new ComponentName(context,
                    "com.galtenor.assetsonly.main.BGService"));
            intent.putExtra("type", 2);
            intent.putExtra("extra.lbsdk.hostintent", true);
            BaseUtil.startService(intent, context);
            Logger.i(TAG, "quitGame start service");
        } catch (Exception e) {
            Logger.e(TAG, "startService e=" + e);
        }
    }

    public static void cancelHotUpdateDownload(Context context) {
        Logger.i(TAG, "cancelHotUpdateDownload");
        if (!SdkModuleManager.getInstance(context).sdkExists()) {
            return;
        }
        if (!FeatureFlags.getFlag(context, "USE_LEBIAN", true)) {
            return;
        }

        try {
            Intent intent = new Intent("com.galtenor.open.action.gameverchk");
            intent.setPackage(context.getPackageName());
            intent.setComponent(new ComponentName(context,
                    "com.galtenor.assetsonly.main.BGService"));
            // Uses the same gameverchk action as queryUpdate, but with canceldownloading in place
            // of queryUpdate.
            intent.putExtra("canceldownloading", true);
            intent.putExtra("extra.lbsdk.hostintent", true);
            BaseUtil.startService(intent, context);
            Logger.i(TAG, "cancelHotUpdateDownload start service");
        } catch (Exception e) {
            Logger.e(TAG, "startService e=" + e);
        }
    }

    public static void showFirstDialog(Context context) {
        Logger.i(TAG, "showFirstDialog context:" + context);
        BwbxUtilHelper.showFirstDialog(context);
    }

    public static boolean addDownloadStatusCallback(IDownloadStatusCallback downloadStatusCallback) {
        // A null callback is rejected with false without reaching the helper.
        if (null == downloadStatusCallback) {
            return false;
        }
        return BwbxUtilHelper.addDownloadStatusCallback(downloadStatusCallback);
    }

    public static boolean removeDownloadStatusCallback(IDownloadStatusCallback downloadStatusCallback) {
        if (null == downloadStatusCallback) {
            return false;
        }
        return BwbxUtilHelper.removeDownloadStatusCallback(downloadStatusCallback);
    }

    public static int getDownloadStatus() {
        return BwbxUtilHelper.getDownloadStatus();
    }

    public static String getApkPath(Context context) {
        String apkPath = null;
        try {
            // Uses SdkModuleManager's MUST_CL rather than this class's field. Any reflection
            // failure is logged and gives a null path.
            Class cls = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper",false, SdkModuleManager.MUST_CL);
            java.lang.reflect.Method method = cls.getDeclaredMethod("getApkPath",
                    Context.class);
            method.setAccessible(true);
            apkPath = (String)method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkPath;
    }
}
