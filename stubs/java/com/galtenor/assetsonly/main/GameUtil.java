package com.galtenor.assetsonly.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galtenor.assetsonly.IDownloadStatusCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the main module's play-while-downloading engine, which is not part of this
 * project. It keeps its state in memory: a full download finishes at once and asks BGService to
 * report it; the status callbacks hear of each status change (0 idle, 1 downloading, 2 paused,
 * 3 finished).
 */
public class GameUtil {
    private static final String TAG = "GameUtil";
    public static final long TOTAL_SIZE = 64L * 1024 * 1024;
    public static final long BASE_SIZE = 16L * 1024 * 1024;

    public static boolean finished;
    public static boolean showDialog;
    public static boolean showProgressImmediately;
    public static boolean extracting;
    private static int status;
    private static final List<IDownloadStatusCallback> callbacks = new ArrayList<>();

    public static void switchToDownloadFullRes(Context context, int type, boolean dialog,
            Bundle bundle) {
        showDialog = dialog;
        setStatus(1);
        finished = true;
        setStatus(3);
        Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.setComponent(new ComponentName(context, BGService.class));
        intent.putExtra("downloadFullRes", true);
        context.startService(intent);
    }

    public static void downloadAllControl(Context context, boolean close) {
        if (!finished) {
            setStatus(close ? 2 : 1);
        }
    }

    public static boolean isDownloadFinished(Context context) {
        return finished;
    }

    public static boolean isTwloadFinished(Context context) {
        return finished;
    }

    public static void showDownloadRemainingRes(Context context) {
        Log.i(TAG, "remaining " + (TOTAL_SIZE - getCurrentDlSize(context)));
    }

    public static int singleFileDownload(Context context, String id) {
        Log.i(TAG, "singleFileDownload " + id);
        return finished ? 1 : 0;
    }

    public static void setShowProgressImmediately(Context context, boolean immediately) {
        showProgressImmediately = immediately;
    }

    public static long getCurrentDlSize(Context context) {
        return finished ? TOTAL_SIZE : 0;
    }

    public static long getTotalSize(Context context, boolean include) {
        return include ? TOTAL_SIZE + BASE_SIZE : TOTAL_SIZE;
    }

    public static boolean isSmallPkg(Context context) {
        return !finished;
    }

    public static String getResCachePath(Context context) {
        return new File(context.getFilesDir(), "lebian_res").getPath();
    }

    public static void setResExtracting(Context context, boolean isExtracting) {
        extracting = isExtracting;
    }

    public static void showFirstDialog(Context context) {
        Log.i(TAG, "showFirstDialog");
    }

    public static synchronized boolean addDownloadStatusCallback(IDownloadStatusCallback cb) {
        return !callbacks.contains(cb) && callbacks.add(cb);
    }

    public static synchronized boolean removeDownloadStatusCallback(IDownloadStatusCallback cb) {
        return callbacks.remove(cb);
    }

    public static synchronized int getDownloadStatus() {
        return status;
    }

    private static synchronized void setStatus(int newStatus) {
        if (status != newStatus) {
            status = newStatus;
            for (IDownloadStatusCallback cb : callbacks) {
                cb.onDownloadStatus(newStatus);
            }
        }
    }

    /**
     * Back to a fresh engine, for a new run in the same process.
     */
    public static synchronized void reset() {
        finished = showDialog = showProgressImmediately = extracting = false;
        status = 0;
        callbacks.clear();
    }
}
