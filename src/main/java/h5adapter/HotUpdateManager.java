/*
 * Keeps a game's downloadable H5 resources current and publishes them to a hot directory. Each
 * item under Application/Resource/Items is downloaded into cacheDir, and unzipped there if
 * flagged. The MD5 of the item's URL is then stored in preferences under the item name, marking
 * that URL as fetched. Once every item's stored hash matches its configured URL, the whole cache
 * is copied over hotDir, "hot_update_file_move" is set and HotVersion is recorded. verifyFile
 * clears that flag whenever an item is missing or stale, so tryHotUpdate copies again once all
 * items are current. onUpgrade deletes hotDir when the app version code changes.
 */
package h5adapter;

import com.tormerio.app.framework.BaseApplication;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.storage.PreferenceHelper;
import com.tormerio.commons.utils.Logger;

import h5adapter.callback.CallbackHolder;
import h5adapter.callback.DownloadManager;
import h5adapter.core.H5Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Hotupdate manager.
 */

public class HotUpdateManager {

  private static final String TAG = "HotUpdateManager";

  /**
   * volatile makes the double-checked locking in getInstance publish a fully constructed instance
   * to other threads.
   */
  private static volatile HotUpdateManager instance = null;

  /**
   * Holds one URL hash per item name, plus the "hot_update_file_move" flag and the
   * "hot_update_version" string.
   */
  private PreferenceHelper preferences;

  /**
   * cacheDir receives downloads and unzipped content; hotDir is only ever replaced wholesale from
   * it.
   */
  private File cacheDir;
  private File hotDir;

  public static HotUpdateManager getInstance() {
    if (instance == null) {
      synchronized (HotUpdateManager.class) {
        if (instance == null) {
          instance = new HotUpdateManager();
        }
      }
    }
    return instance;
  }

  private HotUpdateManager() {
    preferences = PreferenceHelper.create(BaseApplication.getContext(), "h5_game_resource_update");
    cacheDir = H5Utils.getFilesDirPath("h5Cache");
    hotDir = H5Utils.getFilesDirPath("HotUpdateSearchPaths");
  }

  /**
   * Always resolves inside cacheDir; the file need not exist.
   */
  public File getCacheFile(String filename) {
    H5Utils.getFilesSubDir("h5Cache");
    return new File(cacheDir, filename);
  }

  public String getCachePath(String filename) {
    return getCacheFile(filename).getAbsolutePath();
  }

  /**
   * Returns true only if the file exists and the stored hash equals the MD5 of the item's
   * configured url. If the config url changes, the hashes differ and this returns false. Any false
   * result also clears the move flag.
   */
  public boolean verifyFile(File file, String name) {
    if (!H5Utils.isExistingFile(file)) {
      preferences.putBoolean("hot_update_file_move", false);
      return false;
    }
    boolean ok = preferences.getString(name, "").equals(H5Utils.md5(ConfigManager.getValue("",
        new String[]{"Application", "Resource", "Items", name, "url"})));
    if (!ok) {
      preferences.putBoolean("hot_update_file_move", false);
    }
    return ok;
  }

  /**
   * Returns false when the item is already current and nothing is started. Returns true once a
   * download is queued, which does not mean it succeeded. A stale existing file is deleted first.
   */
  public boolean downloadFile(File file, String name) {
    if (verifyFile(file, name)) {
      return false;
    }
    if (H5Utils.isExistingFile(file)) {
      file.delete();
    }
    final String url = ConfigManager.getValue("", new String[]{"Application", "Resource", "Items", name, "url"});
    final boolean isZip = ConfigManager.getBoolean(false, new String[]{"Application", "Resource", "Items", name, "zip"});
    DownloadManager.getInstance().download(
        new CallbackHolder(new DownloadManager.DownloadRecord(url, file.getAbsolutePath()), new CallbackHolder.Callback() {
          @Override
          public void onStart() {
            Logger.debug(TAG, "start download, name is " + name + "; url is " + url);
          }

          @Override
          public void onSuccess(DownloadManager.DownloadRecord downloadRecord) {
            Logger.debug(TAG, "download success, name is " + name + "; url is " + url);
            // The hash is recorded only if unzip succeeds, so after a failed unzip the item stays
            // stale and isUpToDate stays false.
            if (isZip) {
              if (H5Utils.unzip(file, cacheDir)) {
                Logger.debug(TAG, "unzip success, name is " + name + "; url is " + url);
                preferences.putString(name, H5Utils.md5(url));
                // delete zip file
                file.delete();
              }
            } else {
              preferences.putString(name, H5Utils.md5(url));
            }
            // Only the download that completes the set triggers the copy; earlier completions just
            // record their hash.
            if (isUpToDate()) {
              copyCacheToHot();
            }
          }

          @Override
          public void onFailure(DownloadManager.DownloadRecord downloadRecord) {
            Logger.error(TAG, "download failed, name is " + name + "; url is " + url);
          }
        }), null);
    return true;
  }

  /**
   * hotDir is deleted before copying, so a failed or throwing copy leaves it missing. The flag and
   * version are written only when the copy returns true.
   */
  private void copyCacheToHot() {
    H5Utils.deleteRecursively(hotDir);
    try {
      if (H5Utils.copyFileOrDirectory(cacheDir, hotDir)) {
        preferences.putBoolean("hot_update_file_move", true);
        preferences.putString("hot_update_version",
            ConfigManager.getValue("default", new String[]{"Application", "Resource", "HotVersion"}));
        Logger.debug(TAG, "hot update success");
      }
    } catch (IOException e) {
      Logger.error(TAG, "cache copy to hot failed");
    }
  }

  /**
   * Returns false for a missing or empty Items section. Otherwise it returns true only if, for
   * every entry, MD5 of the entry's "url" equals the stored hash for its key. One stale or
   * never-downloaded item makes it false.
   */
  public boolean isUpToDate() {
    Map items = ConfigManager.getSection("Application", "Resource", "Items");
    if(items != null && !items.isEmpty()){
      for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
        if (!H5Utils.md5((String)((Map) entry.getValue()).get("url")).equals(preferences.getString((String) entry.getKey(), ""))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Copies only when everything is current and the last copy has not been recorded as done.
   */
  public void tryHotUpdate() {
    if (isUpToDate() && !preferences.getBoolean("hot_update_file_move", false)) {
      copyCacheToHot();
    }
  }

  /**
   * Stays "default" until the first successful copy.
   */
  public String getHotVersion() {
    return preferences.getString("hot_update_version", "default");
  }

  /**
   * With no stored info the versions count as equal and nothing is deleted. Only hotDir is
   * removed; the stored hashes and flags are kept.
   */
  public void onUpgrade() {
    BaseApplication.AppInfo oldVersionInfo = BaseApplication.getStoredInfo();
    int newVersion = BaseApplication.getCurrentInfo().code;
    int oldVersion = oldVersionInfo == null ? newVersion : oldVersionInfo.code;
    Logger.info(TAG, "Old version: " + oldVersion + ", new version: " + newVersion);
    if (oldVersion != newVersion) {
      boolean result = H5Utils.deleteRecursively(hotDir);
      Logger.info(TAG, "onUpgrade: hot update delete, result = " + result);
    }
  }
}
