/*
 * Checks connectivity and makes HTTP GETs with 15-second connect and read timeouts;
 * DownloadManager opens its connections through open as well. request reads the whole body into
 * memory as UTF-8 and always disconnects.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtenor.assetsonly.net.NetworkResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    /**
     * In milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A connection with the SDK's timeouts.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * An HTTP GET. The code is -1 when no answer came.
     */
    public static NetworkResponse request(String url, Context context) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            int code = conn.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, and getInputStream
            // would throw for them. For example, a 404 comes back as code 404 with the server's
            // error page as the body.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream can return null, which leaves an empty body.
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new NetworkResponse(code, body.toString("UTF-8"));
        } catch (IOException e) {
            return new NetworkResponse(-1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
