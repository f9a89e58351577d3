/*
 * Holds the fixed parameters of one download, plus the state that DownloadManager's worker writes
 * and getStatus reads.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;

/**
 * One download of DownloadManager. state: 1 running, 4 done and checked, 5 failed.
 */
public class DownloadTask {
    public final String type;
    public final String url;
    public final String md5;
    public final String filePath;
    public final Object tag;
    /**
     * Volatile because the download thread writes it and other threads read it; it is 0 until
     * enqueue sets 1.
     */
    public volatile int state;

    public DownloadTask(String type, String url, String md5, String filePath, Context context,
            Object tag) {
        this.type = type;
        this.url = url;
        this.md5 = md5;
        this.filePath = filePath;
        this.tag = tag;
    }
}
