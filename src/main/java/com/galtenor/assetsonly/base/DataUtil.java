package com.galtenor.assetsonly.base;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public class DataUtil {

    /**
     * The device model and its screen size, as "model_widthxheight".
     */
    public static String getDeviceData(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Build.MODEL + "_" + dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * The payload's fields as a JSON object, in Base64 as the update server reads it.
     */
    public static String encode(ReportPayload payload) throws Exception {
        JSONObject json = new JSONObject();
        for (Field field : ReportPayload.class.getDeclaredFields()) {
            field.setAccessible(true);
            json.put(field.getName(), field.get(payload));
        }
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }
}
