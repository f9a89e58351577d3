/*
 * Gives the game static play-while-downloading entry points. Except for the two downloadFullRes
 * overloads, which go to BaseUtil, each method names a GameUtil method as a string along with its
 * parameter types and passes them to call. call finds the class, invokes the static method and
 * falls back to the default passed in. Methods without a Context look GameUtil up through this
 * class's own loader.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;

import com.galtenor.assetsonly.IDownloadStatusCallback;
import com.galtenor.assetsonly.tools.Logger;

import java.lang.reflect.Method;

/**
 * The play-while-downloading calls, handed to the main module's GameUtil, a static method of the
 * same name and parameters. Without the engine each call logs and gives its default.
 */
public class BwbxUtilHelper {
    private static final String TAG = "BwbxUtilHelper";
    private static final String GAME_UTIL = "com.galtenor.assetsonly.main.GameUtil";

    public static void downloadFullRes(Context context) {
        BaseUtil.switchToDownloadFullRes(context);
    }

    /**
     * noPrompt is inverted, so true asks BaseUtil for no prompt; 1 is passed through as the second
     * argument.
     */
    public static void downloadFullRes(Context context, boolean noPrompt) {
        BaseUtil.switchToDownloadFullRes(context, 1, !noPrompt);
    }

    public static void downloadAllControl(Context context, boolean close) {
        call(context, "downloadAllControl", null, new Class<?>[]{Context.class, boolean.class},
                context, close);
    }

    /**
     * The default false boxes to Boolean, so the cast holds when GameUtil cannot be reached. A
     * non-Boolean result from GameUtil would throw ClassCastException here, outside the catch in
     * call.
     */
    public static boolean isDownloadFinished(Context context) {
        return (Boolean) call(context, "isDownloadFinished", false,
                new Class<?>[]{Context.class}, context);
    }

    public static boolean isTwloadFinished(Context context) {
        return (Boolean) call(context, "isTwloadFinished", false,
                new Class<?>[]{Context.class}, context);
    }

    public static void showDownloadRemainingRes(Context context) {
        call(context, "showDownloadRemainingRes", null, new Class<?>[]{Context.class}, context);
    }

    /**
     * Gives -1 when the call fails or GameUtil returns null.
     */
    public static int singleFileDownload(Context context, String id) {
        return (Integer) call(context, "singleFileDownload", -1,
                new Class<?>[]{Context.class, String.class}, context, id);
    }

    public static void setShowProgressImmediately(Context context, boolean immediately) {
        call(context, "setShowProgressImmediately", null,
                new Class<?>[]{Context.class, boolean.class}, context, immediately);
    }

    /**
     * The default is written 0L rather than 0 so that it boxes to Long; an Integer default would
     * make the (Long) cast throw.
     */
    public static long getCurrentDlSize(Context context) {
        return (Long) call(context, "getCurrentDlSize", 0L, new Class<?>[]{Context.class},
                context);
    }

    public static long getTotalSize(Context context, boolean include) {
        return (Long) call(context, "getTotalSize", 0L,
                new Class<?>[]{Context.class, boolean.class}, context, include);
    }

    public static boolean isSmallPkg(Context context) {
        return (Boolean) call(context, "isSmallPkg", false, new Class<?>[]{Context.class},
                context);
    }

    public static String getResCachePath(Context context) {
        return (String) call(context, "getResCachePath", null, new Class<?>[]{Context.class},
                context);
    }

    public static void setResExtracting(Context context, boolean isExtracting) {
        call(context, "setResExtracting", null, new Class<?>[]{Context.class, boolean.class},
                context, isExtracting);
    }

    public static void showFirstDialog(Context context) {
        call(context, "showFirstDialog", null, new Class<?>[]{Context.class}, context);
    }

    /**
     * Without a Context, call takes the null-context path and uses this class's loader.
     */
    public static boolean addDownloadStatusCallback(IDownloadStatusCallback callback) {
        return (Boolean) call(null, "addDownloadStatusCallback", false,
                new Class<?>[]{IDownloadStatusCallback.class}, callback);
    }

    public static boolean removeDownloadStatusCallback(IDownloadStatusCallback callback) {
        return (Boolean) call(null, "removeDownloadStatusCallback", false,
                new Class<?>[]{IDownloadStatusCallback.class}, callback);
    }

    /**
     * The empty type array matches the method that takes no arguments.
     */
    public static int getDownloadStatus() {
        return (Integer) call(null, "getDownloadStatus", -1, new Class<?>[0]);
    }

    /**
     * Loads GameUtil as BaseUtil.switchToDownloadFullRes does, or with this class's loader when
     * there is no context, and calls the named method; def on any failure.
     */
    private static Object call(Context context, String name, Object def, Class<?>[] types,
            Object... args) {
        // getDeclaredMethod finds only methods declared on GameUtil itself, not inherited ones;
        // setAccessible lets a non-public one be called.
        try {
            ClassLoader loader = context == null ? BwbxUtilHelper.class.getClassLoader()
                    : BaseUtil.getPluginClassLoader(context);
            Class<?> cls = Class.forName(GAME_UTIL, false, loader);
            Method method = cls.getDeclaredMethod(name, types);
            method.setAccessible(true);
            Object result = method.invoke(null, args);
            // A null result, as from a void method, becomes def, which is why the void wrappers
            // pass null as def.
            return result == null ? def : result;
        } catch (Exception e) {
            Logger.e(TAG, name + " e=" + e);
            return def;
        }
    }
}
