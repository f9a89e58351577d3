/*
 * Singleton and static helpers for an Android SDK runtime: they build server URLs from area,
 * protocol mode and cached domains, read channel, security and version ids from the manifest,
 * assets or archives, and inspect or end the app's own activities, services and processes.
 * getUrlRoot and getLogUrl read the domains that checkDomain stores in the "lebian_module_base"
 * preferences, and getUrlRoot drops that cache once it is over an hour old, so checkDomain must
 * run again to refresh it. The instance methods share the first Context passed to getInstance. The
 * static helpers cover file work (unzipping, MD5, recursive delete, background image extraction),
 * privacy and foreground checks, and reflective calls into framework and plugin classes.
 */
package com.galtenor.assetsonly.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import com.galtenor.assetsonly.LBSdkHelper;
import com.galtenor.assetsonly.net.NetworkResponse;
import com.galtenor.assetsonly.launch.LaunchCondition;
import com.galtenor.assetsonly.launch.ServiceLauncher;
import com.galtenor.assetsonly.life.LifeCycleUtil;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.settings.GlobalSettings;
import com.galtenor.assetsonly.settings.LocalSetting;
import com.galtenor.assetsonly.tools.Logger;
import com.galtenor.assetsonly.tools.RunMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

public class BaseUtil {
  public static final String TAG = BaseUtil.class.getSimpleName();
  /**
   * Read-buffer size for getFileMd5 only; unzipFile and extractBackground use their own 1024-byte
   * buffers.
   */
  private static int BUFFER_SIZE = 64 * 1024; // 64k

  /**
   * Set once by the constructor, so every instance method uses the Context from the first
   * getInstance call, even when a caller passes a different one.
   */
  private Context context;
  private static BaseUtil instance;

  /**
   * Lazily filled by getLocalSetting; stays null until the first URL lookup.
   */
  private LocalSetting localSetting;

  private BaseUtil(Context context) {
    this.context = context;
  }

  /**
   * Synchronized so that concurrent first calls build only one instance; the context argument is
   * ignored once the instance exists.
   */
  public static synchronized BaseUtil getInstance(Context context) {
    if (null == instance) {
      instance = new BaseUtil(context);
    }

    return instance;
  }

  /**
   * 获取域名
   */
  public String getUrlRoot() {
    return getUrlRoot("r");
  }

  /**
   * 获取域名
   * @param pre 域名前缀
   */
  public String getUrlRoot(String pre) {
    // last_time is written only by checkDomain when a dlist tag is parsed, so a value of 0 (never
    // refreshed) always counts as stale.
    long lastTime = PreferencesHelper.getLong(context, "lebian_module_base",
            "last_time", 0);

    // The stale cached domains are removed before the settings override is checked, so the purge
    // happens even when the override URL is returned.
    if(System.currentTimeMillis() - lastTime > 3600 * 1000) {
      // 一小时更新
      PreferencesHelper.remove(context, "lebian_module_base", "sDomain");
      PreferencesHelper.remove(context, "lebian_module_base", "lDomain");
    }

    // A non-null root from LocalSetting overrides everything below, including area and protocol
    // mode.
    String urlRootFromSettings = getUrlFromSettings(context);
    if (null != urlRootFromSettings) return urlRootFromSettings;

    String domain = PreferencesHelper.getString(context, "lebian_module_base",
            "sDomain", null);

    int area = FeatureFlags.getInt(context, "SELECTED_AREA", 0);

    // Protocol mode 0 selects http; any other value selects https, and mode 2 additionally selects
    // the fixed ssl hosts below.
    int https = getProtocolMode();
    Logger.debug(TAG, "getUrlRoot: https=" + https);

    String protocol = https == 0 ? "http://" : "https://";

    if (area == 2) {
      // In area 2 the cached value, less its leading dot, is the whole host: no secId, pre or
      // area parts.
      if (null != domain && domain.length() != 0){
        return  protocol + domain.substring(1);
      }

      if (https == 2) {
        return protocol + "sdktwssl.tw-updates.example" + "/";
      } else {
        return protocol+"sdktw.tw-updates.example" + "/";
      }
    }

    String sdkOVssl = "sdkovssl.updates.example";
    // In mode 2 the cached domain, secId and prefix are all ignored: area 0 gets one fixed host
    // and areas 1 and 3 share the other.
    if (https == 2) {
      if (area == 0) {
        return protocol + "sdkssl.updates.example/";
      } else {
        return  protocol + sdkOVssl + "/";
      }
    }

    // The fallback suffix depends only on the protocol; a cached domain keeps its ".x/" form here.
    if (null == domain || domain.length() == 0) domain = https == 0 ? ".updates.example/" : ".updates-alt.example/";

    // Any area other than 1, 2 or 3 falls back to "cn"; area 2 never reaches this switch because
    // it returned above.
    String areaStr = "cn";
    switch (area) {
      case 1:
        areaStr = "hk";
        break;
      case 2:
        areaStr = "tw";
        break;
      case 3:
        areaStr = "sg";
        break;
    }

    return protocol + getSecId() + pre + areaStr + domain;
  }

  /**
   * Builds the logging host as protocol + "log.ds" + area code + domain, using the lDomain cache
   * from checkDomain; unlike getUrlRoot it has no settings override, no one-hour purge and no
   * special case for mode 2.
   */
  public String getLogUrl() {
    String domain = PreferencesHelper.getString(context, "lebian_module_base",
            "lDomain", null);

    int area = FeatureFlags.getInt(context, "SELECTED_AREA", 0);
    int https = getProtocolMode();
    if (null == domain || domain.length() == 0) domain = https == 0 ? ".updates.example/" : ".updates-alt.example/";

    // Unknown areas, like area 0, use the "cn" log host.
    String sId = "log.dscn";
    switch (area) {
      case 1:
        sId = "log.dshk";
        break;
      case 2:
        sId = "log.dstw";
        break;
      case 3:
        sId = "log.dssg";
        break;
    }

    String protocol = https == 0 ? "http://" : "https://";

    return protocol + sId + domain;
  }

  /**
   * Builds the URL that checkDomain queries for fresh domains; it uses no cached domain.
   */
  public String getBkUrl() {
    int area = FeatureFlags.getInt(context, "SELECTED_AREA", 0);
    int https = getProtocolMode();

    String areaStr = "cn";
    switch (area) {
      case 1:
        areaStr = "hk";
        break;
      case 2:
        areaStr = "tw";
        break;
      case 3:
        areaStr = "sg";
        break;
    }

    String protocol = https == 0 ? "http://" : "https://";
    if (https != 0) areaStr += "s";

    return protocol + areaStr + ".bk-updates.example" + "/" + "getbk.php";
  }

  /**
   * Queries the domain endpoint and, from each dlist tag in the XML reply, caches the sn and ln
   * attributes as sDomain and lDomain and stamps last_time; a later dlist overwrites an earlier
   * one. Any network or parse failure is printed and the old cache stays.
   */
  public void checkDomain() {
    Logger.debug(TAG, "checkDomain entered");

    StringBuilder sb = new StringBuilder(getBkUrl());
    // getMainChannelId throws a RuntimeException when the manifest meta-data cannot be read; it is
    // not caught here, so it propagates to the caller.
    sb.append("?chid=" + getMainChannelId());

    try {
      // If encoding fails, the cpmeta parameter is left out rather than aborting the request.
      String clientId = URLEncoder.encode(getClientChannelId(), "UTF-8");
      sb.append("&cpmeta=" + clientId);
    } catch (Exception e) {
    }

    sb.append("&type=" + getApkType());

    sb.append("&sdkver=" + getSdkVersion());

    String uid = PreferencesHelper.getString(context, "lebian_module_userinfo",
            "uid", null);

    // uid comes from the "lebian_module_userinfo" preferences and is added only once it has been
    // stored there.
    if (null != uid) sb.append("&uid=" + uid);

    if (getProtocolMode() == 0) {
      sb.append("&bssl=0");
    } else {
      sb.append("&bssl=1");
    }

    try {
      NetworkResponse networkResponse = NetworkUtil.request(sb.toString(), context);
      // Any non-200 reply leaves the cached domains and last_time untouched.
      if (networkResponse.code != 200) {
        return;
      }

      ByteArrayInputStream bais = new ByteArrayInputStream(networkResponse.body.getBytes());
      XmlPullParser parser = Xml.newPullParser();

      parser.setInput(bais, "UTF-8");
      for (int eventType = parser.getEventType();
           eventType != XmlPullParser.END_DOCUMENT;
           eventType = parser.next()) {
        switch (eventType) {
          case XmlPullParser.START_TAG:
            if (parser.getName().equalsIgnoreCase("dlist")) {
              String sDomain = parser.getAttributeValue("", "sn");
              String lDomain = parser.getAttributeValue("", "ln");
              String sHttp = parser.getAttributeValue("", "sl");
              Logger.debug(TAG, "replace sDomain:" + sDomain + " lDomain: sHTTP:" + sHttp);
              // Empty or missing attributes keep the previous cache entry, but last_time below is
              // still updated, which postpones the next hourly purge.
              if (null != sDomain && sDomain.length() > 0) {
                PreferencesHelper.putString(context, "lebian_module_base",
                        "sDomain", "." + sDomain + "/");
              }

              if (null != lDomain && lDomain.length() > 0) {
                PreferencesHelper.putString(context, "lebian_module_base",
                        "lDomain", "." + lDomain + "/");
              }

              // The sl attribute is read and logged only; nothing is stored from it.
              PreferencesHelper.putLong(context, "lebian_module_base",
                      "last_time", System.currentTimeMillis());
            }
            break;
        }
      }

      bais.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }



  /**
   * Sent as sdkver in checkDomain; the value is fixed in code.
   */
  public int getSdkVersion() {
    return 280201;
  }

  /**
   * 获取主渠道id
   */
  public int getMainChannelId() {
    // Bundle.getInt returns 0 when the key is absent, so a manifest without MainChId yields 0;
    // only a failed lookup, such as a missing meta-data bundle, raises the exception.
    int channelId = 0;
    try {
      PackageManager pkgManager = context.getPackageManager();
      ApplicationInfo appInfo = pkgManager.getApplicationInfo(
              context.getPackageName(), PackageManager.GET_META_DATA);
      channelId = appInfo.metaData.getInt("MainChId");
    } catch (Exception e) {
      throw new RuntimeException("No meta-data MainChId found in manifest");
    }
    return channelId;
  }

  /**
   * 获取客户配置id
   */
  public String getClientChannelId() {
    // Accepts a ClientChId stored as any type: a non-null object is turned into its string form,
    // otherwise getInt with a sentinel default is tried. The result is "0" when nothing is found
    // or the lookup throws, and is always trimmed; for example, an integer 1001 gives "1001".
    String channelId = null;
    try {
      PackageManager pkgManager = context.getPackageManager();
      ApplicationInfo appInfo = pkgManager.getApplicationInfo(
              context.getPackageName(), PackageManager.GET_META_DATA);
      final String cpmeta = "ClientChId";
      Bundle metaData = appInfo.metaData;
      Object clientChId = metaData.get(cpmeta) ;
      if(clientChId == null) {
        // Sentinel used to tell an absent key apart from a stored integer; only a value different
        // from it is accepted.
        int defaultValue = -123456;
        int clientChIdTemp = metaData.getInt(cpmeta, defaultValue);
        if(clientChIdTemp != defaultValue) {
          channelId = String.valueOf(clientChIdTemp);
        }
      } else {
        channelId = String.valueOf(clientChId);
      }
    } catch (Exception e) {
      Logger.debug(TAG, "getClientChId e:"+e);
    }
    if(channelId == null) {
      channelId = "0";
    }
    return channelId.trim();
  }

  public String getSecId() {
    String secId = null;
    try {
      // A value saved in the "lebian_module_extractinfo" preferences takes priority over the
      // manifest, and the manifest is read only when that preference is null.
      secId = PreferencesHelper.getString(context, "lebian_module_extractinfo", "LEBIAN_SECID", null);
      if (secId == null) {
        PackageManager pkgManager = context.getPackageManager();
        ApplicationInfo appInfo = pkgManager.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = appInfo.metaData;
        if (bundle.containsKey("LEBIAN_SECID")) {
          secId = String.valueOf(bundle.get("LEBIAN_SECID"));
          secId = secId.trim();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // An empty or missing secId falls back to "def.d", which getUrlRoot places at the start of the
    // host name.
    if (null == secId || secId.length() == 0) {
      secId = "def.d";
    }

    return secId;
  }

  public int getApkType() {
    // When USE_BWBX is off the type is always 109.
    if (!isBwbxEnabled(context)) return 109;

    // arkId is a constant, so when USE_BWBX is on this method returns 211.
    String arkId ="assetsonly.jar";
    if (arkId.startsWith("lebian")) {
      return 210;
    } else if (arkId.startsWith("assetsonly")) {
      return 211;
    } else if (arkId.startsWith("lbplay")) {
      return 212;
    }
    return 209;
  }

  /**
   * Same as getApkVersionCodeFull with manifest meta-data allowed and the asset file skipped.
   */
  public int getApkVersionCode(String apkPath) {
    return getApkVersionCodeChecked(apkPath, false);
  }

  public int getApkVersionCodeChecked(String apkPath, boolean onlyUserManifest) {
    return getApkVersionCodeFull(apkPath, onlyUserManifest, false);
  }

  /**
   * Returns -1 only when the path does not exist. It first tries the LEBIAN_VERCODE.MF asset (when
   * checkAsset is set), then the manifest meta-data LEBIAN_VERCODE (unless onlyUserManifest is
   * set), then the archive's versionCode. The first value above 0 wins, and 0 is returned if every
   * source fails.
   */
  public int getApkVersionCodeFull(String apkPath, boolean onlyUserManifest, boolean checkAsset) {
    File apkFile = new File(apkPath);
    if (!apkFile.exists()) {
      return -1;
    }

    int code = 0;
    if (checkAsset) {
      try {
        InputStream is = null;
        // For the running app's own APK, the asset is read through AssetManager; any other path is
        // opened as a zip and the entry is read under its full "assets/" path.
        if (apkPath.equals(context.getPackageResourcePath())) {
          is = context.getAssets().open("lebian/LEBIAN_VERCODE.MF");

          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
          // Only the first line is parsed; a non-numeric line raises NumberFormatException, which
          // is caught and leaves code at 0 so that the fallback below runs.
          code = Integer.valueOf(bufferedReader.readLine());
          bufferedReader.close();
          is.close();
        } else {
          ZipFile zipFile = new ZipFile(apkPath);
          ZipEntry versionCodeEntry = zipFile.getEntry("assets/lebian/LEBIAN_VERCODE.MF");
          if (null != versionCodeEntry) {
            is = zipFile.getInputStream(versionCodeEntry);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            code = Integer.valueOf(bufferedReader.readLine());
            bufferedReader.close();
            is.close();
          }

          zipFile.close();
        }
      } catch (IOException | NumberFormatException e) {

      }
    }

    // A value of 0 or below from the asset triggers the fallback.
    if (code <= 0) {
      try {
        // getPackageArchiveInfo can return null for an unparsable archive; the resulting exception
        // is swallowed and 0 is returned.
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        if (!onlyUserManifest) {
          Bundle bundle = packageInfo.applicationInfo.metaData;
          if (bundle != null) {
            code = bundle.getInt("LEBIAN_VERCODE", 0);
          }
        }

        // versionCode is used whenever the meta-data gave nothing positive or was skipped.
        if (code <= 0) code = packageInfo.versionCode;
      } catch (Exception e) {

      }
    }

    return code;
  }

  /**
   * A module jar carries its version as the APK does, in assets/lebian/LEBIAN_VERCODE.MF. Returns
   * -1 if the file is missing.
   */
  public int getJarVersion(String jarPath, boolean checkAsset) {
    // onlyUserManifest is fixed to true, so for a jar the fallback after the asset is the
    // archive's versionCode rather than the LEBIAN_VERCODE meta-data.
    return getApkVersionCodeFull(jarPath, true, checkAsset);
  }

  /**
   * Always checks the asset first.
   */
  public int readJarVersion(String jarPath) {
    return getJarVersion(jarPath, true);
  }

  /**
   * Calls the hidden android.os.SystemProperties.get(key, "") through reflection; any failure or
   * null result gives "".
   */
  public static String getSystemProperty(String key) {
    String ret = "";
    try {
      Class<?> systemProperties = Class.forName("android.os.SystemProperties");
      Method getMethod = systemProperties.getDeclaredMethod("get", String.class, String.class);

      getMethod.setAccessible(true);
      ret = (String) getMethod.invoke(null, key, "");
      if (null == ret) ret = "";
    } catch (Exception e) {
    }

    return ret;
  }

  /**
   * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
   * leaving the rest in place. A directory whose listing returns null is treated as empty.
   */
  public static boolean deleteRecursively(File file) {
    if (file.isDirectory()) {
      String[] children = file.list();
      if (null != children) { 
        for (int i = 0; i < children.length; i++) {
          if (!deleteRecursively(new File(file, children[i]))) {
            return false;
          }
        }
      }
    }

    return file.delete();
  }

  /**
   * Deletes only direct children whose names contain "lebian_main_background_normal"; it does not
   * recurse, and failed deletes are ignored.
   */
  public static void deleteBackgroundFiles(File rootDir) {
    if (rootDir.isDirectory()) {
      String[] children = rootDir.list();
      if (null != children) {
        for (int i = 0; i < children.length; i++) {
          if (children[i].contains("lebian_main_background_normal")) {
            new File(rootDir, children[i]).delete();
          }
        }
      }
    }
  }

  /**
   * Returns the MD5 as 32 lowercase hex characters, or null for an empty name, a missing file or
   * any read error.
   */
  public static String getFileMd5(String filename) {
    if (filename == null || filename.length() == 0) {
      return null;
    }

    String calcDigest = null;
    File file = new File(filename);
    if (file.exists()) {
      try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
        byte[] buffer = new byte[BUFFER_SIZE];
        int numRead = 0;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        while ((numRead = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
          if (numRead > 0) {
            md5.update(buffer, 0, numRead);
          }
        }

        byte[] digest = md5.digest();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
          // Adding 0x100 forces three hex digits and substring(1) keeps the low two, so leading
          // zeros are kept; for example, byte 0x0A gives 266, then "10a", then "0a".
          hex.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        calcDigest = hex.toString();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return calcDigest;
  }

  /**
   * Extracts every entry under targetDir. Each file is first written to "<name>.tmp", and the
   * existing file is then deleted and the .tmp renamed over it. Any entry whose name contains
   * "../" aborts the whole extraction with an IOException, leaving the entries already extracted
   * in place.
   */
  public static void unzipFile(File zipFile, String targetDir) throws IOException {
    int BUFFER = 1024;
    OutputStream os = null;
    InputStream is = null;
    ZipEntry entry = null;
    String name = null;

    // The separator is added so that entry names can be appended directly.
    if (!targetDir.endsWith(File.separator)) targetDir += File.separator;

    ZipFile archive = new ZipFile(zipFile);
    byte[] data = new byte[BUFFER];
    for (Enumeration<?> e = archive.entries(); e.hasMoreElements(); ) {
      entry = (ZipEntry) e.nextElement();
      if (entry.isDirectory()) {
        name = entry.getName();
        if (name.contains("../")) throw new IOException("entry name contains illegal characters ../");
        name = targetDir + name;
        // mkdir creates only the last level, so this relies on the parent directories already
        // existing; file entries below use mkdirs instead.
        new File(name).mkdir();
        continue;
      }

      name = entry.getName();
      if (name.contains("../")) throw new IOException("entry name contains illegal characters ../");
      File target = new File(targetDir + name);
      File parent = target.getParentFile();
      // target always has a parent here, because targetDir is a prefix of its path.
      parent.mkdirs();

      os = new BufferedOutputStream(new FileOutputStream(targetDir + name + ".tmp"));
      is = new BufferedInputStream(archive.getInputStream(entry));

      int count = 0;
      while ((count = is.read(data, 0, BUFFER)) != -1) {
        os.write(data, 0, count);
      }

      os.flush();
      os.close();
      is.close();

      if (name.contains("../")) throw new IOException("entry name contains illegal characters ../");
      target = new File(targetDir + name);
      target.delete();
      new File(targetDir + name + ".tmp").renameTo(target);
    }

    archive.close();
  }

  /**
   * unzipFile without the checked exception; a failure is printed.
   */
  public static void unzip(String zipPath, String targetDir) {
    try {
      unzipFile(new File(zipPath), targetDir);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 是否为试用版本
   */
  public static boolean hasTryFlag(Context context) {
    // True exactly when an asset named "tryflag" can be opened; its contents are never read.
    boolean hasTryFlag = true;
    try(InputStream is = context.getAssets().open("tryflag")) {} catch (IOException e) {
      hasTryFlag = false;
    }

    return hasTryFlag;
  }

  /**
   * Returns the class name of the top activity in the most recent task, or null when privacy is
   * not granted or no task or component is available.
   */
  public static String getTopActivityName(Context context) {
    String activityName = null;

    if (shouldShowPrivacy(context)) {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
      if (null != tasks && !tasks.isEmpty()) {
        ComponentName cn = tasks.get(0).topActivity;
        if (cn != null) activityName = cn.getClassName();
      }
    }

    return activityName;
  }

  /**
   * Returns the same value as isPrivacyGranted; foreground and top-activity checks run only when
   * it is true.
   */
  public static boolean shouldShowPrivacy(Context context) {
    return isPrivacyGranted(context);
  }

  /**
   * Creates the "lebian_privacy" marker file in the app's data directory (the parent of the cache
   * dir), which isPrivacyGranted checks for.
   */
  public static void createPrivacyFlag(Context context) {
    try {
      File file = new File(context.getCacheDir().getParent(), "lebian_privacy");
      if (!file.exists()) {
        file.createNewFile();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Granted unless all three hold: START_CHECK_PRIVACY_PERMISSION is on, the marker file from
   * createPrivacyFlag is absent, and the selected area is 0. Example: flag on, no file, area 1
   * gives true.
   */
  public static boolean isPrivacyGranted(Context context) {
    boolean isGranted = true;
    boolean checkPrivacyFromSettings = FeatureFlags.getBoolean(context, "START_CHECK_PRIVACY_PERMISSION", false);
    if (checkPrivacyFromSettings) {
      File file = new File(context.getCacheDir().getParent(), "lebian_privacy");
      isGranted = file.exists();
    }

    if (!isGranted) {
      // 非默认地区视为已授权
      int area = FeatureFlags.getInt(context, "SELECTED_AREA", 0);
      if (area != 0) isGranted = true;
    }

    return isGranted;
  }

  /**
   * Returns true when privacy is not granted or the top task has no top activity. Returns false
   * when the task list is null or empty, or the top package is another app.
   */
  public static boolean isOwnAppInFront(Context context) {
    boolean ret = false;
    if (shouldShowPrivacy(context)) {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
      
      if (null != taskInfoList && !taskInfoList.isEmpty()) {
        ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
        if (taskInfo.topActivity != null) {
          String runPackageName = taskInfo.topActivity.getPackageName();
          Logger.debug(TAG, "runPackageName=" + runPackageName);
          if (runPackageName.length() > 0 && runPackageName.equals(context.getPackageName())) {
            ret = true;
          }
        } else {
          ret = true;
        }
      }
    } else {
      ret = true;
    }
    
    return ret;
  }

  /**
   * Reads ActivityThread.mActivities through reflection. It returns the first record whose
   * activity is not paused; if there is none, it returns the first paused record that is not
   * stopped, and otherwise null. Any reflection failure is logged and gives null.
   */
  public static Activity getTopActivity() {
    try {
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
      Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
      activitiesField.setAccessible(true);
      Map activities = (Map) activitiesField.get(activityThread);
      Activity activity = null;
      for (Object activityRecord : activities.values()) {
        Class activityRecordClass = activityRecord.getClass();
        Field pausedField = activityRecordClass.getDeclaredField("paused");
        pausedField.setAccessible(true);
        if (!pausedField.getBoolean(activityRecord)) {
          Field activityField = activityRecordClass.getDeclaredField("activity");
          activityField.setAccessible(true);
          activity = (Activity) activityField.get(activityRecord);
          break;
        } else {
          Field stoppedField = activityRecordClass.getDeclaredField("stopped");
          stoppedField.setAccessible(true);
          // activity == null keeps the first paused-but-visible match and lets a later unpaused
          // record still replace it.
          if (!stoppedField.getBoolean(activityRecord) && activity == null) {
            Field activityField = activityRecordClass.getDeclaredField("activity");
            activityField.setAccessible(true);
            activity = (Activity) activityField.get(activityRecord);
          }
        }
      }
      return activity;
    } catch (Exception e) {
      Logger.debug(TAG, "getTopActivity", e);
    }
    return null;
  }

  /**
   * Collects the activity of every record in ActivityThread.mActivities; on a reflection failure
   * it returns whatever was gathered before the error.
   */
  public static List<Activity> getAllActivities() {
    List<Activity> result = new ArrayList<>();
    try {
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
      Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
      activitiesField.setAccessible(true);
      Map activities = (Map) activitiesField.get(activityThread);
      for (Object activityRecord : activities.values()) {
        Class activityRecordClass = activityRecord.getClass();
        Field activityField = activityRecordClass.getDeclaredField("activity");
        activityField.setAccessible(true);
        Activity activity = (Activity) activityField.get(activityRecord);
        result.add(activity);
      }
    } catch (Exception e) {
      Logger.debug(TAG, "getTopActivitys", e);
    }

    return result;
  }

  /**
   * Calls finish on each activity returned by getAllActivities.
   */
  public static void finishActivitys() {
    List<Activity> allActivity = getAllActivities();
    for (Activity gactivity : allActivity) {
      Logger.debug(TAG, "gactivity:" + gactivity);
      gactivity.finish();
    }
  }

  /**
   * Stops this uid's services first, then kills every process under the same uid except those
   * whose names contain ":lebian." or end with ":lbcore" or ":lbmain". The main process, which has
   * no such suffix, is included, so a caller running in it ends its own process.
   */
  public static void killGameProcesses(Context context) {
    ActivityManager am = null;
    try {
      stopGameServices(context);
      am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> pinfolist = am.getRunningAppProcesses();
      int lebianUid = Process.myUid();
      for (ActivityManager.RunningAppProcessInfo pinfo : pinfolist) {
        if (pinfo.uid == lebianUid) {
          Logger.debug(TAG, "alive " + pinfo.processName + ", pid=" + pinfo.pid);

          if (pinfo.processName.contains(":lebian.")) {
            //不结束整包娱乐本身
          } else {
            if (pinfo.processName.endsWith(":lbcore")
                || pinfo.processName.endsWith(":lbmain")) continue;
            // LifeCycleUtil is notified with the pid before the kill.
            LifeCycleUtil.onKillProcess(context, pinfo.pid);
            Process.killProcess(pinfo.pid);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops up to 3000 running services of this uid, skipping the same process names that
   * killGameProcesses spares; any failure is silently ignored.
   */
  public static void stopGameServices(Context context) {
    try {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningServiceInfo> pinfolist = am.getRunningServices(3000);
      int lebianUid = Process.myUid();
      for (ActivityManager.RunningServiceInfo pinfo : pinfolist) {
        if (pinfo.uid == lebianUid) {
          if (!pinfo.process.contains(":lebian.")) {
            if (!pinfo.process.endsWith(":lbcore")
                && !pinfo.process.endsWith(":lbmain")) {
              Intent intent = new Intent();
              intent.setComponent(pinfo.service);
              context.stopService(intent);
              Logger.debug(TAG, "stop services in pid=" + pinfo.pid + ", pname=" + pinfo.process);
            }
          }
        }
      }
    } catch (Exception e) {

    }
  }

  /**
   * The main process is taken to be the process of the launcher activity, or the application's
   * default process name when no launcher activity resolves.
   */
  public static boolean isMainProcess(Context context, String procName) {
    boolean mainProc = false;

    PackageManager pm = context.getPackageManager();
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setPackage(context.getPackageName());
    ResolveInfo info = pm.resolveActivity(intent, PackageManager.GET_ACTIVITIES);
    String launcherCompProcName = null;
    if (null != info && null != info.activityInfo) {
      launcherCompProcName = info.activityInfo.processName;
    }

    if (null == launcherCompProcName) launcherCompProcName = context.getApplicationInfo().processName;
    if (procName.equals(launcherCompProcName)) {
      mainProc = true;
    }

    return mainProc;
  }

  /**
   * Defaults: type 1, showDialog true, bundle null.
   */
  public static void switchToDownloadFullRes(Context context) {
    switchToDownloadFullRes(context, 1);
  }

  public static void switchToDownloadFullRes(Context context, int type) {
    switchToDownloadFullRes(context, type, true, null);
  }

  public static void switchToDownloadFullRes(Context context, int type, boolean showDialog) {
    switchToDownloadFullRes(context, type, showDialog, null);
  }

  public static void switchToDownloadFullRes(Context context, int type, Bundle bundle) {
    switchToDownloadFullRes(context, type, true, bundle);
  }

  /**
   * Calls GameUtil.switchToDownloadFullRes through reflection, loading it with the application
   * class loader without initializing it first; failures are printed and ignored.
   */
  public static void switchToDownloadFullRes(Context context, int type, boolean showDialog, Bundle bundle) {
    Logger.debug(TAG, "switchToDownloadFullRes enter");
    try {
      Class<?> cls = Class.forName("com.galtenor.assetsonly.main.GameUtil", false, getPluginClassLoader(context));
      Method method = cls.getDeclaredMethod("switchToDownloadFullRes", Context.class, int.class, boolean.class, Bundle.class);
      method.setAccessible(true);
      method.invoke(null, context, type, showDialog, bundle);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isBwbxEnabled(Context context) {
    return FeatureFlags.getBoolean(context, "USE_BWBX", false);
  }

  /**
   * Prefers the application context's class loader, falling back to that of the given context.
   */
  public static ClassLoader getPluginClassLoader(Context context) {
    if (null != context.getApplicationContext()) {
      return context.getApplicationContext().getClassLoader();
    } else {
      return context.getClassLoader();
    }
  }

  /**
   * 判断本应用是否处于前台，出错时返回 true
   */
  public static boolean isForeground(Context context) {
    boolean ret = false;

    if (!shouldShowPrivacy(context)) {
      ret = true;
    } else {
      try {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          int uid = Process.myUid();
          List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
          for (ActivityManager.RunningAppProcessInfo pinfo : procInfos) {
            if (pinfo.uid == uid && pinfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
              List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
              ret = isTopActivityForeground(taskInfos, context);
              if (ret) {
                break;
              }
            }
          }
        } else {
          List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
          ret = isTopActivityForeground(taskInfos, context);
        }
      } catch (Exception e) {
        ret = true;
      }
    }

    Logger.debug(TAG, "isForeground : " + ret);

    return ret;
  }

  /**
   * Returns false for an empty or null task list. Returns true when the top component is null,
   * when its class or package name is empty, when it is this app, or when it matches a fixed set
   * of other packages and activity class names.
   */
  private static boolean isTopActivityForeground(List<ActivityManager.RunningTaskInfo> taskInfos, Context context) {
    boolean ret = false;
    if (null != taskInfos && !taskInfos.isEmpty()) {
      ComponentName cn = taskInfos.get(0).topActivity;
      if (null != cn) {
        String topPkg = cn.getPackageName();
        if (topPkg.equals(context.getPackageName())
          || topPkg.equals("com.gionee.gsp")
          || topPkg.equals("com.xiaomi.gamecenter.sdk.service")
          || topPkg.equals("com.huawei.gamebox")
          || topPkg.equals("com.huawei.hwid")
          || cn.getClassName().startsWith("com.google.android.gms.games")
          || cn.getClassName().contains("GrantPermissionsActivity")
          || cn.getClassName().equals("com.blackshark.gamesdkapp.activity.BsCheckOverlayPermissionActivity")) {
          Logger.debug(TAG, "is forwardground pkg=" + topPkg);
          ret = true;
        }
        Logger.debug(TAG, "top=" + cn.getClassName() + ", pkg=" + topPkg + ", isForeground=" + ret);
        if (TextUtils.isEmpty(cn.getClassName()) || TextUtils.isEmpty(topPkg)) {
          ret = true;
        }
      } else {
        ret = true;
      }
    }
    return ret;
  }

  public static void startService(Intent intent, final Context context) {
    dispatchIntent(intent, context, true);
  }
  
  /**
   * RunMode may consume the intent first, given the current privacy state. Otherwise
   * ServiceLauncher starts it under a condition that asks LifeCycleUtil.canStart.
   */
  public static void dispatchIntent(Intent intent, final Context context, boolean shouldCheckOperator) {
    if (RunMode.interceptStart(context, intent, isPrivacyGranted(context))) {
      return;
    }

    new ServiceLauncher(new LaunchCondition() {
      @Override
      public boolean check(Context context) {
        return LifeCycleUtil.canStart(context);
      }
    }).start(context, intent);
  }

  /**
   * Uses the manifest orientation of the named activity. When that lookup fails or gives -1
   * (SCREEN_ORIENTATION_UNSPECIFIED), it uses the current configuration instead. Only the four
   * landscape constants give true.
   */
  public static boolean isLandscape(Context context, String activityClsName) {
    boolean ret = false;
    int orientation = -1;
    ActivityInfo activityInfo = null;
    try {
      ComponentName cn = new ComponentName(context.getPackageName(), activityClsName);
      PackageManager pm = context.getPackageManager();
      activityInfo = pm.getActivityInfo(cn, PackageManager.MATCH_DEFAULT_ONLY);
      orientation = activityInfo.screenOrientation;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.debug("SwitchView", "isLandscape: err", e);
    }

    Logger.debug("SwitchView", "orientation : " + orientation);

    if (orientation == -1) { // 未指定方向，采用当前配置
      orientation = context.getResources().getConfiguration().orientation;
      ret = orientation == Configuration.ORIENTATION_LANDSCAPE;
    } else {
      switch (orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
          ret = true;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
          ret = false;
          break;
        default:
          ret = false;
          break;
      }
    }

    return ret;
  }

  /**
   * The v4 folder is tried first; drawable-nodpi is tried only when
   * lebian_main_background_normal_0.jpg is absent afterwards.
   */
  public static void unzipBackgrounds(String zipFilename, String destPath) {
    File zipFile = new File(zipFilename);
    if (!zipFile.exists()) return;

    if (!destPath.endsWith("/")) {
      destPath += File.separator;
    }

    try{
      extractBackground(zipFile, "drawable-nodpi-v4", destPath);
    } catch (IOException e) {
      Logger.error(TAG, "unzip", e.getMessage());
    }

    File listFile = new File(destPath + "lebian_main_background_normal_0.jpg");
    if (!listFile.exists()) {
      try{
        extractBackground(zipFile, "drawable-nodpi", destPath);
      } catch (IOException e) {
        Logger.error(TAG, "unzip_v4", e.getMessage());
      }
    }
  }

  /**
   * Copies entries lebian_main_background_normal_0.jpg, _1, _2 and so on from res/<photoBasePath>/
   * until the first missing index above 0. At that gap, the unnumbered
   * lebian_main_background_normal.jpg, if present, is written to the next index, or to _0 when no
   * _0 exists in destPath. The loop then stops.
   */
  private static void extractBackground(File archiveFile, String photoBasePath, String destPath) throws IOException {

    if (!new File(destPath).exists()) {
      new File(destPath).mkdirs();
    }
    ZipFile zipFile = new ZipFile(archiveFile);
    int indexZip = 0;
    for(;true ; indexZip++) {
      // A missing _0 does not end the loop, because the gap branch requires indexZip > 0; scanning
      // continues at index 1.
      ZipEntry zipEntry = zipFile.getEntry("res/" + photoBasePath + "/lebian_main_background_normal_" + indexZip + ".jpg");
      if (null != zipEntry) {
        InputStream is;
        OutputStream os;
        int index = 0;
        int BUFFER = 1024;
        //如果长度大于1024，当读完1024之后，返回还会有大小
        byte[] data = new byte[BUFFER];
        File imgFile = new File(destPath + "lebian_main_background_normal_" + indexZip +".jpg");
        // An existing copy is deleted before it is overwritten.
        if (imgFile.exists()) imgFile.delete();
        os = new BufferedOutputStream(new FileOutputStream(destPath + "lebian_main_background_normal_" + indexZip +".jpg"));
        is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
        while ((index = is.read(data, 0, BUFFER)) != -1) {
          os.write(data, 0, index);
        }
        os.flush();
        os.close();
        is.close();

      } else if (indexZip > 0){
        ZipEntry zipEntryFirst = zipFile.getEntry("res/" + photoBasePath + "/lebian_main_background_normal.jpg");
        if (null != zipEntryFirst) {
          int index = 0;
          int BUFFER = 1024;
          //如果长度大于1024，当读完1024之后，返回还会有大小
          byte[] data = new byte[BUFFER];
          File imgFile = new File(destPath + "lebian_main_background_normal.jpg");
          // This removes any unnumbered copy in destPath; the entry itself is always written under
          // a numbered name.
          if (imgFile.exists()) imgFile.delete();

          int writeIndex = indexZip;
          OutputStream os;
          // Example: an archive with only the unnumbered entry reaches this point with indexZip 1;
          // if destPath has no _0, the image is written as _0, otherwise as _1.
          if (!new File(destPath + "lebian_main_background_normal_0.jpg").exists()) {
            writeIndex = 0;
          }
          os = new BufferedOutputStream(new FileOutputStream(destPath + "lebian_main_background_normal_" + writeIndex + ".jpg"));
          InputStream is = new BufferedInputStream(zipFile.getInputStream(zipEntryFirst));
          while ((index = is.read(data, 0, BUFFER)) != -1) {
            os.write(data, 0, index);
          }
          os.flush();
          os.close();
          is.close();
        }
        break;
      }
    }
    zipFile.close();
  }

  /**
   * Uses this.context, not the parameter. The first result is cached in "lebian_device_info": the
   * stored value, else Settings.Secure ANDROID_ID, else the persisted random id from getFakeImsi.
   */
  public String getAndroidId(Context context) {
    String androidId = PreferencesHelper.getString(this.context, "lebian_device_info",
            "AndroidId", null);

    if (TextUtils.isEmpty(androidId)) {
      androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
      Logger.debug(TAG, "androidId=" + androidId);
      if (TextUtils.isEmpty(androidId)) {
        androidId = getFakeImsi();
      }

      PreferencesHelper.putString(this.context, "lebian_device_info",
              "AndroidId", androidId);
    }

    return androidId;
  }

  /**
   * getAndroidId already falls back to getFakeImsi, so the hashed fallback here runs only if that
   * chain still returns an empty value.
   */
  public String getDeviceId(Context context) {
    String deviceId = getAndroidId(context);
    if (TextUtils.isEmpty(deviceId)) {
      deviceId = getFakeImsi();
      deviceId = md5Upper(deviceId);
    }

    return deviceId;
  }

  /**
   * 32位MD5 转 大写
   */
  public static String md5Upper(String string ) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] digestBytes = md5.digest(string.getBytes());
      return bytesToHex(digestBytes).toUpperCase();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * 字节数组 转 16进制字符串
   */
  public static String bytesToHex(byte[] bytes) {
    char[] chars = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    char[] charsValue = new char[bytes.length * 2];
    int index = 0;
    for (byte b : bytes) {
      charsValue[index++] = chars[b >>> 4 & 0xf];
      charsValue[index++] = chars[b & 0xf];
    }
    return new String(charsValue);
  }

  /**
   * Wraps one SharedPreferences file with a single reused editor; it is opened with
   * MODE_MULTI_PROCESS from Honeycomb on.
   */
  public static class SharedPrefs {
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;
    int retryCount = 0;

    public SharedPrefs(Context context, String file) {
      prefs = context.getSharedPreferences(file, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
      editor = prefs.edit();
    }

    /**
     * Stores Boolean, Float, Integer, Long or String values; any other type is ignored, but a
     * commit is still attempted. commit is tried up to 3 times, and the last result is returned.
     */
    public boolean putValue(String key, Object value) {
      if (value instanceof Boolean) {
        editor.putBoolean(key, (Boolean) value);
      } else if (value instanceof Float) {
        editor.putFloat(key, (Float) value);
      } else if (value instanceof Integer) {
        editor.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        editor.putLong(key, (Long) value);
      } else if (value instanceof String) {
        editor.putString(key, (String) value);
      }

      boolean success = false;
      while (!(success = editor.commit()) && (++retryCount) < 3)
        ;
      // Reset so that the next putValue again gets three attempts.
      retryCount = 0;

      return success;
    }

    /**
     * The type of defaultVal chooses the getter; a null default reads a String. A default of any
     * other type returns null without reading.
     */
    public Object getValue(String key, Object defaultVal) {
      Object retVal = null;

      if (defaultVal instanceof Boolean) {
        retVal = prefs.getBoolean(key, (Boolean) defaultVal);
      } else if (defaultVal instanceof Float) {
        retVal = prefs.getFloat(key, (Float) defaultVal);
      } else if (defaultVal instanceof Integer) {
        retVal = prefs.getInt(key, (Integer) defaultVal);
      } else if (defaultVal instanceof Long) {
        retVal = prefs.getLong(key, (Long) defaultVal);
      } else if (defaultVal instanceof String || defaultVal == null) {
        retVal = prefs.getString(key, (String) defaultVal);
      }

      return retVal;
    }
  }

  /**
   * Generated once and then persisted, so later calls return the same 16-character id.
   */
  public String getFakeImsi() {
    String fakeImsi = PreferencesHelper.getString(context, "lebian_device_info",
            "FakeIMSI", null);
    if (null == fakeImsi) {
      fakeImsi = generateRandomId();
      PreferencesHelper.putString(context, "lebian_device_info",
              "FakeIMSI", fakeImsi);
    }

    return fakeImsi;
  }

  /**
   * Builds 16 characters; for each one, nextInt(3) picks a digit, an uppercase letter or a
   * lowercase letter, and a second draw picks the character within that range.
   */
  public static String generateRandomId() {
    StringBuilder id = new StringBuilder();
    Random random = new SecureRandom();

    // 使用 SecureRandom 保证生成的 ID 具有足够的随机性
    for (int i = 0; i < 16; i++) {
      char c;
      switch (random.nextInt(3)) {
        case 0:
          c = (char) ('0' + random.nextInt(10));
          break;
        case 1:
          c = (char) ('A' + random.nextInt(25));
          break;
        case 2:
          c = (char) ('a' + random.nextInt(25));
          break;
        default:
          continue;
      }

      id.append(c);
    }

    // 生成最终的 ID 字符串
    return id.toString();
  }

  /**
   * Non-null only when the LocalSetting component supplies a root URL; getUrlRoot then uses it
   * as-is.
   */
  private String getUrlFromSettings(Context context) {
    return getLocalSetting(context).getUrlRoot();
  }

  /**
   * Caches the component from the first lookup; a null lookup result is not cached, so the next
   * call looks it up again.
   */
  private LocalSetting getLocalSetting(Context context) {
    LocalSetting localSetting = this.localSetting;
    if (null == localSetting) {
      localSetting = (LocalSetting) LBSdkHelper.getApplication().getComponent("LocalSetting");
      this.localSetting = localSetting;
    }
    return localSetting;
  }

  /**
   * Read from GlobalSettings on every call, so a changed mode takes effect on the next URL build.
   */
  private int getProtocolMode() {
    GlobalSettings globalSettings = (GlobalSettings) LBSdkHelper.getApplication().getComponent("GlobalSettings");
    return globalSettings.getHttpsMode();
  }
}
