/*
 * Runs each download on its own new thread and keeps the latest task for each module type in a
 * map. getStatus therefore reports the state of the last task enqueued for that type, or 0 when
 * none is known. The map is guarded by the instance lock, and a task stays in it after finishing
 * until removeTask drops it.
 */
package com.galtenor.assetsonly.base;

import com.galtenor.assetsonly.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads module zips on worker threads, one task a module type.
 */
public class DownloadManager {
    private static DownloadManager instance;
    private final Map<String, DownloadTask> tasks = new HashMap<>();

    public interface DownloadListener {
        void onDownloadFinished(DownloadTask task);
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Downloads to task.filePath, then checks the md5: state 4 when it matches, 5 on any failure;
     * the listener is called on the worker thread either way.
     */
    public void enqueue(final DownloadTask task, final DownloadListener listener) {
        // Set before the task enters the map, so getStatus never reports it with its initial state
        // 0.
        task.state = 1;
        synchronized (this) {
            // A second task of the same type replaces the first in the map, while the first thread
            // keeps running.
            tasks.put(task.type, task);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The state is written before the listener runs, so both the listener and
                // getStatus see 4 or 5.
                task.state = download(task) ? 4 : 5;
                listener.onDownloadFinished(task);
            }
        }, "lebian-download-" + task.type).start();
    }

    private boolean download(DownloadTask task) {
        HttpURLConnection conn = null;
        try {
            File file = new File(task.filePath);
            // A path with no parent folder throws here and ends as a failure.
            file.getParentFile().mkdirs();
            conn = NetworkUtil.open(task.url);
            // Any status other than 200 counts as a failure, and no file is written.
            if (conn.getResponseCode() != 200) {
                return false;
            }
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // A task with a null md5 always fails; the comparison ignores case.
            return task.md5 != null && task.md5.equalsIgnoreCase(BaseUtil.getFileMd5(task.filePath));
        } catch (Exception e) {
            Logger.e("DownloadManager", "download " + task.url + " e=" + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public synchronized int getStatus(String type) {
        DownloadTask task = tasks.get(type);
        return task == null ? 0 : task.state;
    }

    public synchronized void removeTask(String type) {
        tasks.remove(type);
    }
}
