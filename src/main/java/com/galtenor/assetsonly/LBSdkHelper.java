/*
 * Keeps one helper per process, bound to the application context, which hands out settings objects
 * and a debug module by name and starts the SDK. attachBaseContext drives SdkModuleManager in a
 * fixed order: init, then load for the current process name, then startBase. invokeAction reaches
 * the must module through SdkModuleManager.MUST_CL by reflection.
 */
package com.galtenor.assetsonly;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.galtenor.assetsonly.base.SdkModuleManager;
import com.galtenor.assetsonly.debug.DebugModuleInfo;
import com.galtenor.assetsonly.settings.GlobalSettings;
import com.galtenor.assetsonly.settings.LocalSetting;

import java.lang.reflect.Method;

/**
 * The SDK's start and the components it hands to the base classes.
 */
public class LBSdkHelper {
    private static LBSdkHelper instance;
    private final Context context;
    private DebugModuleInfo debugModule;

    private LBSdkHelper(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context fixes the instance for the process, and later contexts are
     * ignored. The application context is preferred so the singleton does not hold an activity;
     * the given context is used only when getApplicationContext returns null.
     */
    public static synchronized LBSdkHelper getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new LBSdkHelper(appContext == null ? context : appContext);
        }
        return instance;
    }

    /**
     * Returns null until getInstance has built the instance.
     */
    public static LBSdkHelper getApplication() {
        return instance;
    }

    /**
     * Each call builds a new settings object; any other name gives null.
     */
    public Object getComponent(String name) {
        if ("LocalSetting".equals(name)) {
            return new LocalSetting(context);
        } else if ("GlobalSettings".equals(name)) {
            return new GlobalSettings(context);
        }
        return null;
    }

    /**
     * Synchronized so that two threads asking at once share a single DebugModuleInfo.
     */
    public synchronized Object getModule(String name) {
        if ("DebugModule".equals(name)) {
            if (debugModule == null) {
                debugModule = new DebugModuleInfo(context);
            }
            return debugModule;
        }
        return null;
    }

    /**
     * Extracts and loads the modules, then starts BaseService.
     */
    public void attachBaseContext(Application application, Context base) {
        SdkModuleManager manager = SdkModuleManager.getInstance(base);
        manager.init();
        // Application.getProcessName exists only from Android 9 (P); older releases use the
        // process name in the application info.
        manager.load(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName()
                : base.getApplicationInfo().processName);
        manager.startBase();
    }

    /**
     * Calls the must module's LBSdkHelper.invokeAction; null when it cannot be reached.
     */
    public Object invokeAction(int action, Object[] args) {
        try {
            // Passing false leaves the class uninitialized until the invoke below; the null
            // receiver means invokeAction must be static there.
            Class cls = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false,
                    SdkModuleManager.MUST_CL);
            Method method = cls.getDeclaredMethod("invokeAction", int.class, Object[].class);
            method.setAccessible(true);
            return method.invoke(null, action, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
