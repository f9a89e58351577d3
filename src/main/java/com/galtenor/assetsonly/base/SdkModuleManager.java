/*
 * Keeps four SDK jar modules (must, main, vm, ui) on disk under a per-app directory, extracting
 * bundled copies from assets or a debug directory and promoting downloaded replacements from a
 * "new/<subdir>" staging area over the installed copies. init uses a marker file named by a
 * version stamp to detect a fresh or updated APK; it then wipes the directory, re-extracts the
 * jars and installs any staged must jar. Module versions move between instance fields and the
 * "lebian_module_base" preferences through updateSdkInfo, saveVersions and the version getters,
 * with keys prefixed by keyPrefix. load builds the class loader for the must jar, and
 * startBase/startBg launch the two services.
 */
package com.galtenor.assetsonly.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.galtenor.assetsonly.LBSdkHelper;
import com.galtenor.assetsonly.LebianSdk;
import com.galtenor.assetsonly.assist.IntentRouter;
import com.galtenor.assetsonly.debug.DebugModuleInfo;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.store.InstallFlagStore;
import com.galtenor.assetsonly.tools.ClassLoaderFactory;
import com.galtenor.assetsonly.tools.Logger;
import com.galtenor.assetsonly.tools.RunMode;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.zip.ZipFile;

/**
 * Only mainVersion, vmVersion and uiVersion take part in serialization, through the custom
 * writeObject/readObject below.
 */
public class SdkModuleManager implements Serializable {
    /**
     * The cached module versions hold -1 when unknown; they are refreshed by the get*Ver methods
     * and updateSdkInfo, and saveVersions persists them.
     */
    private int mustVersion;
    private int mainVersion;
    private int vmVersion;
    private int uiVersion;
    private Context context;
    /**
     * Always ends with "/", because the constructor appends "/.lebiansdk/" or ".../newver/", so
     * every later path concatenation such as sdkDir + "new/" relies on that trailing slash.
     */
    private String sdkDir;
    private String dataDir;
    private String externalDir;

    /**
     * Process-wide singleton created lazily under the class lock by getInstance; newInstance
     * bypasses it.
     */
    private static SdkModuleManager instance = null;
    public static final String MAIN_JAR = "assetsonly.jar";

    public static final String VM_JAR = "lbvmrt.jar";

    public static final String MUST_JAR = "lbmust.jar";

    public static final String UI_JAR = "lbui.jar";
    public static final String BASE_JAR = "lebianbase.jar";
    /**
     * Used both as a subdirectory name and as a suffix test in updateSdkInfo to tell the two
     * directory layouts apart.
     */
    public static final String NEWVER_SDK_DIR = "newver/";

    public static final String BGSERVICE_CLASS_NAME = "com.galtenor.assetsonly.main.BGService";

    /**
     * Set by load and copied into LebianSdk.MUST_CL; stays null until load finds a must jar.
     */
    public static ClassLoader MUST_CL;

    /**
     * Update flags parsed by the set*Flag methods; only saveVersions(false) persists them, under
     * keys such as "vmflag".
     */
    private int vmFlag;
    private int mainFlag;
    private int mustFlag;
    private int uiFlag;

    /**
     * new Handler() binds to the Looper of the constructing thread, so instances must be built on
     * a thread that has one; extractBundledJars posts updateSdkInfo through it.
     */
    private Handler handler = new Handler();

    /**
     * Selects the "newver/" directory layout and the "v2" preference key prefix, so the two
     * layouts keep separate preference entries, e.g. "v2newmain" versus "newmain".
     */
    private boolean useNewVersion;
    private String keyPrefix;

    /**
     * Uses the new-version layout exactly when RunMode reports the process is running on the VM.
     */
    private SdkModuleManager(Context context) {
        this(context, RunMode.isRunningOnVm());
    }

    private SdkModuleManager(Context context, boolean useNewVersion) {
        this.context = context;
        this.useNewVersion = useNewVersion;
        dataDir = this.context.getApplicationInfo().dataDir;
        externalDir = "/Android/data/" + this.context.getApplicationInfo().packageName + "/files";
        // Example: dataDir "/data/data/pkg" gives "/data/data/pkg/.lebiansdk/newver/" for the new
        // layout and "/data/data/pkg/.lebiansdk/" otherwise.
        sdkDir = dataDir + "/.lebiansdk/" + (useNewVersion ? NEWVER_SDK_DIR : "");
        keyPrefix = useNewVersion ? "v2" : "";
    }

    /**
     * Returns a fresh, unshared instance; init uses one with newver=false to inspect the host
     * layout while running on the VM.
     */
    public static SdkModuleManager newInstance(Context context, boolean newver) {
        return new SdkModuleManager(context, newver);
    }

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static SdkModuleManager getInstance(Context context) {
        synchronized (SdkModuleManager.class) {
            if (instance == null) {
                instance = new SdkModuleManager(context);
            }

            return instance;
        }
    }

    public void init() {
        // The marker file is named after the stamp, e.g. stamp 12345 gives sdkDir/12345, so a new
        // APK or changed debug jars produce a missing marker and trigger the reinstall path.
        long versionStamp = computeVersionStamp();
        File mainPath = new File(sdkDir, String.valueOf(versionStamp));

        if (!mainPath.exists()) {
            Logger.info("LBSMC", "reinstalled, runningOnVm=" + RunMode.isRunningOnVm());
            // Removes the whole SDK directory, including staged downloads and old markers, before
            // re-extracting.
            BaseUtil.deleteRecursively(new File(sdkDir));

            if (!RunMode.isRunningOnVm()) {
                // A value of 0 means lastVersionSdk was never written, so firstInstalled is
                // recorded only on the very first install.
                long lastVersionSdk = (Long) (new BaseUtil.SharedPrefs(context, "lebian_base")).getValue("lastVersionSdk", 0L);
                if (lastVersionSdk == 0) {
                    (new BaseUtil.SharedPrefs(context, "lebian_base")).putValue("firstInstalled", versionStamp);
                }

                (new BaseUtil.SharedPrefs(context, "lebian_base")).putValue("lastVersionSdk", versionStamp);

                InstallFlagStore store = new InstallFlagStore(context);
                store.putBoolean("overlayInstallation", true);

                Logger.info("LBSMC", "checkOverlayInstall, is overlay install");

                // Clearing must come before setting "reinstalled", or the flag would be wiped with
                // the rest of the stale version entries.
                PreferencesHelper.clear(this.context, "lebian_module_base");

                PreferencesHelper.putBoolean(this.context, "lebian_module_base", "reinstalled", true);
            }

            // Extraction runs before the marker is created, so if the process dies mid-extraction
            // the marker is still absent and the next init repeats the whole reset.
            extractBundledJars();

            try {
                mainPath.getParentFile().mkdirs();
                mainPath.createNewFile();
            } catch (IOException e) {
                // A failure to create the marker is only printed, which means the next init treats
                // the app as reinstalled again.
                e.printStackTrace();
            }
        }

        // Records this build's SDK number under the layout's "defsdk" key on every init; the VM
        // branch below compares the host layout's value against the same number.
        saveSdkVersion(280201);

        // Repairs an incomplete jar set even when the marker already exists.
        if (!sdkExists()) {
            extractBundledJars();
        }

        // when running on the VM, take over newer jars from the host SDK directory
        if (RunMode.isRunningOnVm()) {
            // A non-newver instance reads the host directory and unprefixed keys, and newer jars
            // are pulled from it only when the host recorded the same SDK number.
            SdkModuleManager mgr = SdkModuleManager.newInstance(context, false);
            int sdkVersion = mgr.getSdkVersion();

            if (sdkVersion == 280201) {
                SdkModuleManager.copyNewerJars(mgr, this);
            }
        }

        // Only the must jar is promoted here; refreshJars promotes all four.
        installJar(MUST_JAR);
    }

    /**
     * Promotes any staged jar for all modules, with must first.
     */
    protected void refreshJars() {
        installJar(MUST_JAR);
        installJar(MAIN_JAR);
        installJar(VM_JAR);
        installJar(UI_JAR);
    }

    /**
     * Maps a jar name to its staging subdirectory; any unrecognised name falls through to "must".
     */
    private String jarSubdir(String name) {
        String ret;
        if (name.equals(MAIN_JAR)) {
            ret = "main";
        } else if (name.equals(VM_JAR)) {
            ret = "vm";
        } else if (name.equals(UI_JAR)) {
            ret = "ui";
        } else {
            ret = "must";
        }
        return ret;
    }

    /**
     * Promotes sdkDir/new/<subdir>/<name>, e.g. sdkDir + "new/ui/lbui.jar", over sdkDir/<name>; it
     * does nothing when nothing is staged.
     */
    private void installJar(String name) {
        String dir = jarSubdir(name);
        File newJar = new File(sdkDir + "new/" + dir, name);

        if (newJar.exists()) {
            // The UI jar is unpacked into dataDir/lebian/ before the zip check, after clearing
            // that folder and the copy under external storage.
            if (name.equals(UI_JAR)) {
                String uiPath = context.getApplicationInfo().dataDir + "/lebian/";
                File uiFile = new File(uiPath);
                BaseUtil.deleteRecursively(uiFile);

                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    String uiPathTemp = Environment.getExternalStorageDirectory()
                            .toString()
                            + "/Android/data/"
                            + context.getPackageName()
                            + "/files/lebian/";
                    File uiFileTemp = new File(uiPathTemp);
                    BaseUtil.deleteRecursively(uiFileTemp);
                }

                BaseUtil.unzip(newJar.getAbsolutePath(), uiPath);
            }

            try {
                // Opening the file as a ZipFile serves as the validity check; if it throws, the
                // catch deletes the staged jar and removes the "new<subdir>" preference, so the
                // getters stop reporting the rejected version.
                new ZipFile(newJar).close();
                File oldJar = new File(sdkDir, name);

                if (oldJar.exists()) {
                    oldJar.delete();
                    // Derives the optimized file beside the old jar by replacing the extension,
                    // e.g. "lbmust.jar" becomes "lbmust.dex".
                    File dex = new File(oldJar.getPath().substring(0,
                            oldJar.getPath().lastIndexOf('.'))
                            + ".dex");

                    if (dex.exists()) {
                        Logger.info("LBSMC", "remove " + dex.getPath());
                        dex.delete();
                    } else {
                        // When there is no .dex file, the optimized output is searched for under
                        // an "oat" directory next to the jar instead.
                        final File oatDir = new File(oldJar.getParentFile(),
                                "oat");
                        if (oatDir.exists() && oatDir.isDirectory()) {
                            deleteOatFiles(oatDir, name);
                        }
                    }

                    // Same path that load passes as the library path, e.g. sdkDir + "liblbmust",
                    // so it is cleared together with the old jar.
                    String oldJarOptimizedLib = sdkDir + "lib" + name.substring(0, name.indexOf('.'));
                    BaseUtil.deleteRecursively(new File(oldJarOptimizedLib));
                }

                newJar.renameTo(oldJar);
                // Installed jars are kept read-only, as extractBundledJars also does.
                oldJar.setReadOnly();

                String path = sdkDir + "new/" + dir;
                // Removes the staging subdirectory once the jar has been moved out of it.
                BaseUtil.deleteRecursively(new File(path));
            } catch (Exception e) {
                newJar.delete();
                PreferencesHelper.remove(context, "lebian_module_base", keyPrefix + "new" + dir);
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks oatDir recursively and deletes "<base>.odex" and "<base>.vdex" for the jar, e.g.
     * "lbmust.odex" and "lbmust.vdex".
     */
    private void deleteOatFiles(File oatDir, String name) {
        String oatOdex = name.substring(0, name.lastIndexOf('.')) + ".odex";
        String oatVdex = name.substring(0, name.lastIndexOf('.')) + ".vdex";
        int deleted = 0;
        File[] list = oatDir.listFiles();
        if (list != null) {
            for (File subFile : list) {
                if (subFile.isDirectory()) {
                    deleteOatFiles(subFile, name);
                } else if (subFile.getName().equals(oatOdex) || subFile.getName().equals(oatVdex)) {
                    Logger.info("LBSMC", "remove " + subFile.getPath());
                    subFile.delete();
                    deleted++;
                    // The counter is local to each directory level, so scanning of the current
                    // directory stops after two matches while each subdirectory keeps its own
                    // count.
                    if (deleted == 2) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ensures a usable must jar exists, then builds the class loader for it; other jars are not
     * loaded here.
     */
    public void load(String processName) {
        if (!sdkExists()) {
            extractBundledJars();
        }

        File mustJar = new File(sdkDir, MUST_JAR);

        try {
            // Validates the must jar as a zip; on failure every jar is re-extracted and the log
            // records whether the must jar exists afterwards.
            new ZipFile(mustJar).close();
        } catch (Exception e) {
            extractBundledJars();
            Logger.info("LBSMC", "load: after " + mustJar.exists() + " error" + e);
        }

        if (mustJar.exists()) {
            // Example: a jar in "/x/.lebiansdk" gives "/x/.lebiansdk/liblbmust", which is passed
            // as the native library search path.
            String optimizedLib = mustJar.getParent() + "/lib"
                    + MUST_JAR.substring(0, MUST_JAR.indexOf('.'));

            // Processes whose names end in ":lebian.bugreport" or ":lbmain" use
            // ClassLoaderFactory; all others use a plain DexClassLoader whose parent is the app's
            // class loader.
            if (processName.endsWith(":lebian.bugreport")
                    || processName.endsWith(":lbmain")) {
                MUST_CL = ClassLoaderFactory.create(mustJar.getPath(),
                        mustJar.getParent(), optimizedLib, context
                                .getClassLoader(), false, false);
            } else {
                MUST_CL = new DexClassLoader(mustJar.getPath(),
                        mustJar.getParent(), optimizedLib, context
                                .getClassLoader());
            }
            LebianSdk.MUST_CL = MUST_CL;
        }
    }

    /**
     * Returns -1 unless a staged or installed main jar exists; otherwise it tries the "newmain"
     * preference, then "defmain", then the staged jar's version, then the installed jar's version,
     * and caches the result in mainVersion.
     */
    public int getMainVer() {
        int version = -1;
        if (new File(sdkDir + "new/main/", MAIN_JAR).exists() || hasMainJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "newmain", -1);

            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "defmain", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + "new/main/" + MAIN_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + MAIN_JAR, true);
            }
        }

        mainVersion = version;
        return version;
    }

    /**
     * Ignores staged updates and reports only the default main version: the "defmain" preference
     * first, then the installed jar.
     */
    public int getOriginalMainVer() {
        int version = -1;
        if (hasMainJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "defmain", -1);
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + MAIN_JAR, true);
            }
        }
        return version;
    }

    /**
     * The same lookup as getOriginalMainVer, using the "defmust" key and the installed must jar.
     */
    public int getOriginalMustVer() {
        int version = -1;
        if (hasMustJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "defmust", -1);
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + MUST_JAR, true);
            }
        }
        return version;
    }

    /**
     * The same lookup as getOriginalMainVer, using the "defui" key and the installed UI jar.
     */
    public int getOriginalUIVer() {
        int version = -1;
        if (hasUiJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "defui", -1);
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + UI_JAR, true);
            }
        }
        return version;
    }

    public void setMainVer(int mainVersion) {
        this.mainVersion = mainVersion;
    }

    /**
     * Unlike the other getters, the "newvm" preference counts only while the unprefixed "vmupdate"
     * flag is true, and jar contents are read before the "defvm" preference.
     */
    public int getVMVer() {
        int version = -1;

        if (new File(sdkDir + "new/vm/", VM_JAR).exists() || hasVmJar()) {
            boolean vmupdate = PreferencesHelper.getBoolean(context, "lebian_module_base", "vmupdate", false);
            if (vmupdate) {
                version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "newvm", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + "new/vm/" + VM_JAR, true);
            }
            if (version == -1) {
                // Reads the VM jar inside a "newver/" subdirectory of this layout; for the host
                // layout that is the new-version layout's VM jar.
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + NEWVER_SDK_DIR + VM_JAR, true);
            }
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "defvm", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + VM_JAR, true);
            }
        }

        vmVersion = version;

        return version;
    }

    public void setVMVer(int vmVersion) {
        this.vmVersion = vmVersion;
    }

    /**
     * The same lookup order as getMainVer, using the must jar and the "newmust"/"defmust" keys;
     * the result is cached in mustVersion.
     */
    public int getMustVer() {
        int version = -1;
        if (new File(sdkDir + "new/must/", MUST_JAR).exists() || hasMustJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "newmust", -1);

            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "defmust", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + "new/must/" + MUST_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + MUST_JAR, true);
            }
        }

        mustVersion = version;

        return version;
    }

    public void setMustVer(int mustVersion) {
        this.mustVersion = mustVersion;
    }

    /**
     * The same lookup order as getMainVer, using the UI jar and the "newui"/"defui" keys; the
     * result is cached in uiVersion.
     */
    public int getUIVer() {
        int version = -1;
        if (new File(sdkDir + "new/ui/", UI_JAR).exists() || hasUiJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "newui", -1);
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "defui", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + "new/ui/" + UI_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + UI_JAR, true);
            }
        }

        uiVersion = version;

        return version;
    }

    public void setUIVer(int uiVersion) {
        this.uiVersion = uiVersion;
    }

    /**
     * Root of the staging area; callers append a module subdirectory such as "main".
     */
    public String getDownloadDir() {
        return sdkDir + "new/";
    }

    /**
     * Copies each jar to "<path>.ext", checks it as a zip, then renames it over the installed jar,
     * so an invalid or failed copy leaves the previous jar in place; a failure for one jar does
     * not stop the others.
     */
    protected void extractBundledJars() {
        String[] jars = {MUST_JAR, MAIN_JAR, VM_JAR,
                UI_JAR};
        String extension = ".ext";

        File dirFile = new File(sdkDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        for (String jar : jars) {
            String modulePath = sdkDir + jar;
            byte[] buffer = new byte[1024];

            try (InputStream in = openJarStream(context, jar);
                 OutputStream out = new FileOutputStream(modulePath + extension)) {

                int len = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // Closing the streams before the zip check makes sure every byte is on disk before
                // the file is validated and renamed.
                out.flush();
                out.close();
                in.close();

                File extracted = new File(modulePath + extension);
                try {
                    new ZipFile(extracted).close();
                    File moduleJar = new File(modulePath);
                    moduleJar.delete();
                    extracted.renameTo(moduleJar);
                    moduleJar.setReadOnly();
                } catch (Exception e) {
                    Logger.info("LBSMC", "invalid " + jar);
                    Logger.error("LBSMC", e);
                    extracted.delete();
                }
            } catch (Exception e) {
                Logger.info("LBSMC", "extract jar failed: " + jar);
                File old = new File(modulePath + extension);
                old.delete();
            }
        }

        // Posted rather than called directly, so the version refresh runs later on the handler's
        // thread, after the extraction has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSdkInfo();
            }
        });

        // Re-unpacks the UI jar into dataDir/lebian/ after clearing that folder and the copy under
        // external storage.
        if (hasUiJar()) {
            String uiPath = context.getApplicationInfo().dataDir + "/lebian/";
            File uiFile = new File(uiPath);
            BaseUtil.deleteRecursively(uiFile);

            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String uiPathTemp = Environment.getExternalStorageDirectory()
                        .toString()
                        + "/Android/data/"
                        + context.getPackageName() + "/files/lebian/";
                File uiFileTemp = new File(uiPathTemp);
                BaseUtil.deleteRecursively(uiFileTemp);
            }

            BaseUtil.unzip(sdkDir + UI_JAR, uiPath);
        }
    }

    /**
     * Reads jar versions from disk into the fields and, when the condition below holds, stores
     * them as the layout's default versions.
     */
    public void updateSdkInfo() {

        String srcSdkDir = sdkDir;
        // Example: "/x/.lebiansdk/newver/" becomes "/x/.lebiansdk/"; for the host layout srcSdkDir
        // equals sdkDir.
        if (srcSdkDir.endsWith(NEWVER_SDK_DIR)) {
            srcSdkDir = srcSdkDir.substring(0, srcSdkDir.indexOf(NEWVER_SDK_DIR));
        }

        vmVersion = -1;

        int currentVMVer = -1;

        BaseUtil baseUtil = BaseUtil.getInstance(context);
        if (new File(srcSdkDir, VM_JAR).exists()) {
            vmVersion = baseUtil.readJarVersion(srcSdkDir + VM_JAR);
        }

        if (new File(sdkDir, VM_JAR).exists()) {
            currentVMVer = baseUtil.readJarVersion(sdkDir + VM_JAR);
        }

        // default versions are only rewritten outside the new-version dir, or when its VM jar differs without a pending VM update
        boolean writePref = false;

        if (!sdkDir.endsWith(NEWVER_SDK_DIR)
                || sdkDir.endsWith(NEWVER_SDK_DIR) &&
                vmVersion != currentVMVer &&
                !PreferencesHelper.getBoolean(context, "lebian_module_base", "vmupdate", false)) {
            writePref = true;
            // vmVersion is taken from this layout's own VM jar, while must, main and UI versions
            // below are read from srcSdkDir. Example: new layout, host VM 5, current VM 4,
            // vmupdate false gives defvm 4 under "v2defvm".
            vmVersion = currentVMVer;
        }

        if (writePref) {
            mustVersion = -1;
            mainVersion = -1;
            uiVersion = -1;

            File mustJar = new File(srcSdkDir, MUST_JAR);
            if (mustJar.exists()) {
                mustVersion = baseUtil.readJarVersion(srcSdkDir + MUST_JAR);
            }
            File srcMainJar = new File(srcSdkDir, MAIN_JAR);
            if (srcMainJar.exists()) {
                mainVersion = baseUtil.readJarVersion(srcSdkDir + MAIN_JAR);
            }
            File srcUiJar = new File(srcSdkDir, UI_JAR);
            if (srcUiJar.exists()) {
                uiVersion = baseUtil.readJarVersion(srcSdkDir + UI_JAR);
            }

            saveVersions(true);
        }

    }

    /**
     * true writes the cached versions to the "def*" keys; false writes them to the "new*" keys
     * together with the four flag fields.
     */
    protected void saveVersions(boolean isDefault) {
        if (isDefault) {
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "defmust", mustVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "defmain", mainVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "defvm", vmVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "defui", uiVersion);
        } else {
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "newmust", mustVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "newmain", mainVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "newvm", vmVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "newui", uiVersion);

            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "mustflag", mustFlag);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "mainflag",mainFlag);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "vmflag",vmFlag);
            PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "uiflag",uiFlag);

        }
    }
    

    private void saveSdkVersion(int sdkVersion) {
        PreferencesHelper.putInt(context, "lebian_module_base", keyPrefix + "defsdk", sdkVersion);
    }

    /**
     * Returns 0 when this layout never ran saveSdkVersion.
     */
    private int getSdkVersion() {
        return PreferencesHelper.getInt(context, "lebian_module_base", keyPrefix + "defsdk", 0);
    }

    public boolean sdkExists() {
        // With USE_REGENG on, which is the default, the VM jar is also required; otherwise only
        // main, must and UI are checked.
        if (FeatureFlags.getBoolean(context, "USE_REGENG", true)) {
            return hasMainJar() && hasMustJar()
                    && hasUiJar() && hasVmJar();
        } else {
            return hasMainJar() && hasMustJar()
                    && hasUiJar();
        }
    }

    private boolean hasMustJar() {
        return new File(sdkDir, MUST_JAR).exists();
    }

    private boolean hasMainJar() {
        return new File(sdkDir, MAIN_JAR).exists();
    }

    private boolean hasVmJar() {
        return new File(sdkDir, VM_JAR).exists();
    }

    private boolean hasUiJar() {
        return new File(sdkDir, UI_JAR).exists();
    }

    /**
     * Builds an explicit intent for BaseService: on the VM it carries the host-intent marker, the
     * SDK number and from=4; otherwise only from=1.
     */
    public void startBase() {
        try {
            Logger.info("LBSMC", "start base");

            Intent i = null;
            if (RunMode.isRunningOnVm()) {
                i = new Intent("com.galtenor.assetsonly.action.BaseService");
                i.setPackage(context.getPackageName());
                ComponentName cn = new ComponentName(context, BaseService.class.getName());
                i.setComponent(cn);
                i.putExtra("extra.lbsdk.hostintent", true);
                i.putExtra("sdkVersion", 280201);
                i.putExtra("from", 4);
            } else {
                i = new Intent("com.galtenor.assetsonly.action.BaseService");
                i.setPackage(context.getPackageName());
                ComponentName cn = new ComponentName(context, BaseService.class.getName());
                i.setComponent(cn);
                i.putExtra("from", 1);
            }

            // The service is started directly only when IntentRouter does not handle the intent;
            // any exception is logged and not rethrown.
            if(!IntentRouter.getInstance(context).dispatch(i)) {
                BaseUtil.startService(i, context);
            }
            

        } catch (Exception e) {
            Logger.info("LBSMC", "startBase e=" + e);
        }

    }

    /**
     * Does nothing when the jar set is incomplete or RunMode reports running in op; otherwise it
     * starts the BGService class by name.
     */
    public void startBg(Bundle extras) {
        if (!sdkExists()) {
            return;
        }

        if (RunMode.isRunningInOp()) {
            Logger.info("LBSMC", "running in op, exit");
            return;
        }

        Logger.info("LBSMC", "start dns");

        try {
            Intent intent = new Intent("com.galtenor.open.action.gameverchk");
            ComponentName cn = new ComponentName(context, BGSERVICE_CLASS_NAME);
            intent.setComponent(cn);
            if (extras != null) {
                // replaceExtras replaces all extras on the intent with the caller's bundle.
                intent.replaceExtras(extras);
            }
            intent.setPackage(context.getPackageName());
            BaseUtil.startService(intent, context);
        } catch (Exception e) {
            Logger.info("LBSMC", "startBg e=" + e);
        }

    }

    /**
     * Writes only three ints; because neither default method is called, a deserialized instance
     * has null context, directories and handler, so its file and preference methods cannot work.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(mainVersion);
        out.writeInt(vmVersion);
        out.writeInt(uiVersion);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        mainVersion = in.readInt();
        vmVersion = in.readInt();
        uiVersion = in.readInt();
    }

    /**
     * A non-numeric or null string gives 0, e.g. "3" gives 3 and "abc" gives 0.
     */
    public void setVMFlag(String vmFlag) {
        try {
            this.vmFlag = Integer.valueOf(vmFlag);
        } catch (NumberFormatException e) {
            this.vmFlag = 0;
        }
    }

    /**
     * Same parsing rule as setVMFlag: a non-numeric or null value stores 0.
     */
    public void setMainFlag(String mainFlag) {
        try {
            this.mainFlag = Integer.valueOf(mainFlag);
        } catch (NumberFormatException e) {
            this.mainFlag = 0;
        }
    }

    /**
     * Same parsing rule as setVMFlag: a non-numeric or null value stores 0.
     */
    public void setMustFlag(String mustFlag) {
        try {
            this.mustFlag = Integer.valueOf(mustFlag);
        } catch (NumberFormatException e) {
            this.mustFlag = 0;
        }
    }

    /**
     * Same parsing rule as setVMFlag: a non-numeric or null value stores 0.
     */
    public void setUIFlag(String uiFlag) {
        try {
            this.uiFlag = Integer.valueOf(uiFlag);
        } catch (NumberFormatException e) {
            this.uiFlag = 0;
        }
    }

    /**
     * Returns true for an unrecognised name and false when the source is not newer or the copy
     * fails. Example: src main 12 and dst main 10 copy src's staged, else installed,
     * assetsonly.jar into dst/new/main/ and store dst-prefixed "newmain"=12 and "mainflag".
     */
    private static boolean copyNewerJar(SdkModuleManager src, SdkModuleManager dst, String name) {
        int newVer = 0;
        int oldVer = 0;
        int flag = 0;
        String jarName;
        boolean success = true;
        if ("ui".equals(name)) {
            newVer = src.getUIVer();
            oldVer = dst.getUIVer();
            jarName = UI_JAR;
            // The flag is read with the source's prefix and then re-stored under the destination's
            // prefix once the copy succeeds.
            flag = PreferencesHelper.getInt(src.context, "lebian_module_base", src.keyPrefix + "uiflag",0);
        } else if ("main".equals(name)) {
            newVer = src.getMainVer();
            oldVer = dst.getMainVer();
            jarName = MAIN_JAR;
            flag = PreferencesHelper.getInt(src.context, "lebian_module_base", src.keyPrefix + "mainflag",0);
        } else if ("must".equals(name)) {
            newVer = src.getMustVer();
            oldVer = dst.getMustVer();
            jarName = MUST_JAR;
            flag = PreferencesHelper.getInt(src.context, "lebian_module_base", src.keyPrefix + "mustflag",0);
        } else {
            return true;
        }
        if (newVer > oldVer) {
            success = true;
            File from = new File(src.getDownloadDir() + name, jarName);
            String destStr = dst.getDownloadDir() + name + File.separator + jarName;
            File dest = new File(destStr);
            File tmpFile = new File(destStr + ".tmp");
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            if (!from.exists()) {
                from = new File(src.sdkDir, jarName);
            }

            // When neither the staged nor the installed source jar is readable, nothing is copied
            // and false is returned.
            success = from.exists() && from.canRead();

            if (success) {
                File destDir = new File(dst.getDownloadDir());
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                FileChannel srcChannel = null;
                FileChannel outChannel = null;

                try {
                    srcChannel = new FileInputStream(from.getPath())
                            .getChannel();

                    outChannel = new FileOutputStream(tmpFile.getPath()).getChannel();

                    // Copies through a ".tmp" file so that dest appears only through the rename
                    // below, never half-written.
                    outChannel.transferFrom(srcChannel, 0, srcChannel.size());

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                } finally {
                    if (srcChannel != null) {
                        try {
                            srcChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outChannel != null) {
                        try {
                            outChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (success) {
                    success = tmpFile.renameTo(dest);
                }
                if (!success) {
                    dest.delete();
                } else {
                    // The destination's keys are written through the source's context, so both
                    // instances must share one preferences store.
                    PreferencesHelper.putInt(src.context, "lebian_module_base", dst.keyPrefix + "new" + name, newVer);
                    PreferencesHelper.putInt(src.context, "lebian_module_base", dst.keyPrefix + name  + "flag",flag);
                }
            }

            return success;
        }
        return false;
    }

    /**
     * Only main, UI and must are copied; the VM jar is not, and the results are ignored.
     */
    static void copyNewerJars(SdkModuleManager src, SdkModuleManager dst) {
        copyNewerJar(src, dst, "main");
        copyNewerJar(src, dst, "ui");
        copyNewerJar(src, dst, "must");
    }
    
    private long computeVersionStamp() {
        // in debug mode the stamp comes from the debug jars, otherwise from the APK's modification time
        DebugModuleInfo info = (DebugModuleInfo) LBSdkHelper.getApplication().getModule(
                "DebugModule");
        // Falls back to the APK's modification time when debug mode is off or the debug hash is
        // not positive.
        long versionStamp = 0;
        if (info.isEnabled()) {
            versionStamp = computeDebugHash(info);
        }

        if (versionStamp <= 0) {
            File apk = new File(context.getPackageResourcePath());
            versionStamp = apk.lastModified();
        }

        return versionStamp;
    }

    /**
     * Concatenates the modification times of the debug jars that exist, as decimal strings in
     * fixed order, and hashes that string.
     */
    private long computeDebugHash(DebugModuleInfo info) {
        String assetDir = info.getAssetDir();
        String[] names = new String[] { MAIN_JAR, VM_JAR,
                MUST_JAR, UI_JAR };
        String filesHash = "";

        for (int i = 0; i < names.length; i++) {
            File file = new File(assetDir + "/" + names[i]);
            if (file.isFile()) {
                filesHash += file.lastModified();
            }
        }

        // shift a non-zero hash so that it is positive
        long hash = filesHash.hashCode();
        if (0 != hash) {
            // The int hash is moved into [0, 2^32-1], e.g. -5 becomes 2147483643 and 7 becomes
            // 2147483655; a result of 0 makes the caller use the APK time instead.
            hash += Integer.MAX_VALUE + 1L;
        }
        return hash;
    }

    private InputStream openJarStream(Context context, String jarName) throws IOException {
        // debug mode reads jars from the debug directory, falling back to the bundled assets
        DebugModuleInfo info = (DebugModuleInfo) LBSdkHelper.getApplication().getModule(
                "DebugModule");
        // The caller closes the returned stream; a missing asset throws IOException, which
        // extractBundledJars catches for that jar.
        if (info.isEnabled()) {
            File file = new File(info.getAssetDir(), jarName);
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        }
        return context.getAssets().open(jarName);
    }

}
