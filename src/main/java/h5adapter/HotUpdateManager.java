package h5adapter;

import com.tormerio.commons.storage.i;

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

  private static final String TAG = "e";

  private static volatile HotUpdateManager instance = null;

  private i preferences;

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
    preferences = i.a(com.tormerio.app.framework.b_2.a(), "h5_game_resource_update");
    cacheDir = H5Utils.getFilesDirPath("h5Cache");
    hotDir = H5Utils.getFilesDirPath("HotUpdateSearchPaths");
  }

  public File getCacheFile(String filename) {
    H5Utils.getFilesSubDir("h5Cache" + File.separator + filename);
    return new File(cacheDir, filename);
  }

  public String getCachePath(String filename) {
    return getCacheFile(filename).getAbsolutePath();
  }

  public boolean verifyFile(File file, String name) {
    if (!H5Utils.isExistingFile(file)) {
      preferences.c("hot_update_file_move", false);
      return false;
    }
    boolean ok = preferences.a(name, "").equals(H5Utils.md5(com.tormerio.commons.config.a_2.a("",
        new String[]{"Application", "Resource", "Items", name, "url"})));
    if (!ok) {
      preferences.c("hot_update_file_move", false);
    }
    return ok;
  }

  public boolean downloadFile(File file, String name) {
    if (verifyFile(file, name)) {
      return false;
    }
    if (H5Utils.isExistingFile(file)) {
      file.delete();
    }
    final String url = com.tormerio.commons.config.a_2.a("", new String[]{"Application", "Resource", "Items", name, "url"});
    final boolean isZip = com.tormerio.commons.config.a_2.a(false, new String[]{"Application", "Resource", "Items", name, "zip"});
    DownloadManager.getInstance().download(
        new CallbackHolder(new DownloadManager.DownloadRecord(url, file.getAbsolutePath()), new CallbackHolder.Callback() {
          @Override
          public void onStart() {
            com.tormerio.commons.f.e.b(TAG, "start download, name is " + name + "; url is " + url);
          }

          @Override
          public void onSuccess(DownloadManager.DownloadRecord downloadRecord) {
            com.tormerio.commons.f.e.b(TAG, "download success, name is " + name + "; url is " + url);
            if (isZip) {
              if (H5Utils.unzip(file, cacheDir)) {
                com.tormerio.commons.f.e.b(TAG, "unzip success, name is " + name + "; url is " + url);
                preferences.c(name, H5Utils.md5(url));
                // delete zip file
                file.delete();
              }
            } else {
              preferences.c(name, H5Utils.md5(url));
            }
            if (isUpToDate()) {
              copyCacheToHot();
            }
          }

          @Override
          public void onFailure(DownloadManager.DownloadRecord downloadRecord) {
            com.tormerio.commons.f.e.d(TAG, "download failed, name is " + name + "; url is " + url);
          }
        }), null);
    return true;
  }

  private void copyCacheToHot() {
    H5Utils.deleteRecursively(hotDir);
    try {
      if (H5Utils.copyFileOrDirectory(cacheDir, hotDir)) {
        preferences.c("hot_update_file_move", true);
        preferences.c("hot_update_version",
            com.tormerio.commons.config.a_2.a("default", new String[]{"Application", "Resource", "HotVersion"}));
        com.tormerio.commons.f.e.b(TAG, "hot update success");
      }
    } catch (IOException e) {
      com.tormerio.commons.f.e.d(TAG, "cache copy to hot failed");
    }
  }

  public boolean isUpToDate() {
    Map items = com.tormerio.commons.config.a_2.e("Application", "Resource", "Items");
    if(items != null && !items.isEmpty()){
      for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
        if (!H5Utils.md5((String)((Map) entry.getValue()).get("url")).equals(preferences.a((String) entry.getKey(), ""))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public void tryHotUpdate() {
    if (isUpToDate() && !preferences.a("hot_update_file_move", false)) {
      copyCacheToHot();
    }
  }

  public String getHotVersion() {
    return preferences.a("hot_update_version", "default");
  }

  public void onUpgrade() {
    com.tormerio.app.framework.b_2.b_3 oldVersionInfo = com.tormerio.app.framework.b_2.e();
    int newVersion = com.tormerio.app.framework.b_2.d().b;
    int oldVersion = oldVersionInfo == null ? newVersion : oldVersionInfo.b;
    com.tormerio.commons.f.e.c(TAG, "Old version: " + oldVersion + ", new version: " + newVersion);
    if (oldVersion != newVersion) {
      boolean result = H5Utils.deleteRecursively(hotDir);
      com.tormerio.commons.f.e.c(TAG, "onUpgrade: hot update delete, result = " + result);
    }
  }
}
