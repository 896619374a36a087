/*
 * Static helpers built on the application context from BaseApplication: they resolve and create
 * app directories, copy, unzip and delete files, hash strings to hex MD5, report Wi-Fi and network
 * state, compare the stored and current config codes, check the time since first launch, and
 * launch view intents. The file helpers work together: unzip calls createDirectoryPath to build
 * parent folders, and copyFileOrDirectory recurses down to copyFile for each file. Most methods
 * report failure through a boolean or null return and a log line rather than an exception, though
 * copyFile and copyFileOrDirectory can still throw IOException when opening a stream fails.
 */
package h5adapter.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tormerio.app.framework.BaseApplication;
import com.tormerio.app.framework.LaunchStats;
import com.tormerio.commons.utils.Logger;
import com.spear.jewelbreaker.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class H5Utils {
    public static boolean isWifiEnabled() {
        // Reads the Wi-Fi switch through the application context's WifiManager, so it reports
        // whether Wi-Fi is turned on, not whether a connection exists.
        return ((WifiManager) BaseApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, or an empty string if MD5 is unavailable.
     */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b: digest) {
                // Masking with 0xff turns a signed byte such as -1 into 255, so toHexString gives
                // "ff" rather than "ffffffff".
                String hex = Integer.toHexString(b & 0xff);
                // Single-digit values are left-padded, so 10 becomes "a" and then "0a", which
                // keeps every byte at two characters.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Walks the subpath one segment at a time under the internal files directory and creates each
     * missing level, so "a/b" makes files/a and then files/a/b. It returns null at the first level
     * that cannot be created and leaves any levels already made in place.
     */
    public static File getFilesSubDir(String subpath) {
        Context context = BaseApplication.getContext();
        File file = context.getFilesDir();
        String[] pathParts = subpath.split(File.separator);
        for (String part: pathParts) {
            file = new File(file, part);
            if (!file.exists() && !file.mkdir()) {
                Logger.warn("Launcher.Utils", "Error making directory");
                return null;
            }
        }
        return file;
    }

    private static int lastState = -1;
    private static final Rect scratchRect = new Rect();
    private static final DrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG);
    private static int pendingCount = 0;
    private static final Pattern trimPattern = Pattern.compile("^[\\s|\\p{javaSpaceChar}]*(.*)[\\s|\\p{javaSpaceChar}]*$");
    private static int[] debugColors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
    private static final int[] pointBuffer = new int[2];
    private static final int[] locationBuffer = new int[2];
    private static Random random = new Random();



    public static File getCacheDir(String dirName) {
        return getCacheDir(dirName, false);
    }

    /**
     * Uses external cache storage unless isInternalDir is true, and falls back to the internal
     * cache when the external directory is null or its lookup throws. The subdirectory is created
     * with all parents if missing, but a failed mkdirs is only logged, so callers still get a File
     * that may not exist.
     */
    public static File getCacheDir(String dirName, boolean isInternalDir) {
        Context context = BaseApplication.getContext();
        File cacheDirFile = null;
        File cacheDir;
        if (!isInternalDir) {
            try {
                cacheDirFile = context.getExternalCacheDir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cacheDirFile != null) {
            cacheDir = new File(cacheDirFile.getAbsolutePath() + File.separator + dirName + File.separator);
        } else {
            cacheDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + dirName + File.separator);
        }
        if (!cacheDir.exists()) {
            if (cacheDir.mkdirs()) {
                Logger.debug("Utils.Cache", "Created cache directory: " + cacheDir.getAbsolutePath());
            } else {
                Logger.error("Utils.Cache", "Failed to create cache directory: " + cacheDir.getAbsolutePath());
            }
        }
        return cacheDir;
    }

    /**
     * Resolves dirName under the internal files directory and creates it with any parents. Like
     * getCacheDir, it returns the path even when creation fails and only logs the error.
     */
    public static File getFilesDirPath(String dirName) {
        Context context = BaseApplication.getContext();
        File filesDirFile = null;
        try {
            filesDirFile = context.getFilesDir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        File filesDir;
        if (filesDirFile != null) {
            filesDir = new File(filesDirFile.getAbsolutePath() + File.separator + dirName + File.separator);
        } else {
            filesDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + dirName + File.separator);
        }
        if (!filesDir.exists()) {
            if (filesDir.mkdirs()) {
                Logger.debug("Utils.Files", "Files cache directory: " + filesDir.getAbsolutePath());
            } else {
                Logger.error("Utils.Files", "Failed to create files directory: " + filesDir.getAbsolutePath());
            }
        }
        return filesDir;
    }

    /**
     * 将某个文件或目录拷贝到一个目标处
     */
    public static boolean copyFileOrDirectory(File srcFile, File dstFile) throws IOException {
        // A directory maps to a directory of the same name under dstFile, and its children are
        // copied in list order. The first failing child stops the walk and returns false, leaving
        // entries already copied in place, while plain files go through copyFile.
        if (srcFile.isDirectory()) {  // 目录？
            if (!dstFile.exists()) { //如果目标目录里面不存在相同的目录，则创建
                if (!dstFile.mkdirs()) {
                    Logger.debug("Utils.copyDirectory",
                            "target mkdir failed: " + dstFile.getAbsolutePath());
                    return false;
                }
            }
            // list() returns null on an I/O error, and that is treated as a failure.
            String[] filePaths = srcFile.list();
            if (filePaths == null) {
                return false;
            }

            for (int i=0; i < filePaths.length; i++) {
                File srcChild = new File(srcFile, filePaths[i]);
                File dstChild = new File(dstFile, filePaths[i]);
                if (!copyFileOrDirectory(srcChild, dstChild)) {
                    return false;
                }
            }
        } else {
            if (!copyFile(srcFile, dstFile)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Copies with FileChannel.transferTo and returns false if the source is missing or the
     * transfer throws. An existing destination is deleted first, and if that delete fails,
     * FileOutputStream still truncates the file when it opens it.
     */
    public static boolean copyFile(File srcFile, File dstFile ) throws IOException {
        if ( !srcFile.exists() ) {
            return false;
        }
        if ( dstFile.exists() ) {
            if ( dstFile.delete() ) {
                Logger.debug("Launcher.Utils", "Replacing file " + dstFile);
            }
        }
        // The source is opened first, so if opening the destination throws, the source channel is
        // closed before the exception is rethrown.
        FileChannel source = new FileInputStream(srcFile).getChannel();
        FileChannel destination;
        try {
            destination = new FileOutputStream(dstFile).getChannel();
        } catch (IOException e) {
            source.close();
            throw e;
        }
        try {
            source.transferTo(0, source.size(), destination);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (source != null) {
                source.close();
            }
            destination.close();
        }
    }

    /**
     * Creates directories segment by segment like getFilesSubDir but rooted at dir. It returns the
     * deepest directory, or null at the first level that cannot be made.
     */
    public static File createDirectoryPath(File dir, String filePath) {
        String[] paths = filePath.split(File.separator);
        File file = dir;
        for (String path: paths) {
            file = new File(file, path);
            if (!file.exists() && !file.mkdir()) {
                Logger.warn("Launcher.Utils", "Error making directory");
                return null;
            }
        }
        return file;
    }

    /**
     * Extracts every entry of zipFile into outPutDir and returns false on any IOException or on an
     * entry whose resolved path lies outside the target.
     */
    public static boolean unzip(File zipFile, File outPutDir) {
        try {
            ZipFile zf = new ZipFile(zipFile);
            // Canonical paths resolve ".." segments and symlinks, so the containment check below
            // compares real locations.
            String outPutDirPath = outPutDir.getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zf.entries();
            byte[] buf = new byte[4096];
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                Log.d("Launcher.Utils", "ze.getName() = " + ze.getName());
                File innerFile = new File(outPutDir, ze.getName());
                String innerPath = innerFile.getCanonicalPath();
                // An entry such as "../x" resolves outside outPutDirPath and aborts the whole
                // extraction. Appending the separator stops a sibling such as "/out2" from passing
                // as a match for the prefix "/out".
                if (!innerPath.equals(outPutDirPath)
                        && !innerPath.startsWith(outPutDirPath + File.separator)) {
                    Logger.warn("Launcher.Utils", "Zip entry outside target directory: " + ze.getName());
                    zf.close();
                    return false;
                }
                if (ze.isDirectory()) {
                    if (!innerFile.exists()) {
                        innerFile.mkdir();
                    }
                } else {
                    // Parent folders are built for file entries because an archive need not
                    // contain separate directory entries. For "a/b/c.txt" the index is 3 and "a/b"
                    // is created, while a name with no separator gives -1 and is skipped.
                    int index = ze.getName().lastIndexOf(File.separator);
                    if (index > 0) {
                        String dir = ze.getName().substring(0, index);
                        createDirectoryPath(outPutDir, dir);
                    }
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(innerFile));
                    InputStream is = new BufferedInputStream(zf.getInputStream(ze));
                    int readLen = 0;
                    // Copies in 4096-byte chunks, reusing one buffer across all entries.
                    while ((readLen = is.read(buf, 0, 4096)) != -1) {
                        out.write(buf, 0, readLen);
                    }
                    is.close();
                    out.close();
                }
            }
            zf.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes depth-first, removing children before their directory, since File.delete fails on a
     * non-empty directory.
     */
    public static boolean deleteRecursively(File file) {
        boolean allSuccess = true;
        boolean isDirectory = file.isDirectory();
        if (isDirectory) {
            File[] subFiles = file.listFiles();
            if (subFiles != null) {
                for (File subFile: subFiles) {
                    // The non-short-circuit & keeps deleting the remaining entries after one
                    // fails, while the overall result stays false.
                    allSuccess = allSuccess & deleteRecursively(subFile);
                }
            }
        }
        boolean success = file.delete();
        Logger.verbose("H5.Files", "Delete " + (isDirectory ? "directory " : "file ") + file.getName() + ", success: " + success);
        allSuccess = allSuccess & success;
        return allSuccess;
    }

    public static boolean isSameConfig() {
        // True when the current info's code equals the stored info's code; both values come from
        // BaseApplication.
        return BaseApplication.getCurrentInfo().code == BaseApplication.getStoredInfo().code;
    }

    public static boolean isWithinFirstPeriod(int day) {
        long curTimeMS = System.currentTimeMillis();
        long firstTimeMS = LaunchStats.getFirstLaunchTimeMillis();
        Logger.debug("Launcher.Utils", "current = " + curTimeMS + "; first = " + firstTimeMS);
        // Compares the milliseconds elapsed since first launch with the given number of whole
        // days. For example, day 3 returns true only while less than 3 * ONE_DAY_MILLIS has
        // passed.
        return (curTimeMS - firstTimeMS) < day * TimeUtils.ONE_DAY_MILLIS;
    }

    public static boolean isExistingFile(File file) {
        return (file != null) && (file.exists());
    }

    /**
     * Returns "connected" only when a context is given, the connectivity service exists and the
     * active network reports connected. Every other case, including a null context or no active
     * network, gives "no_network".
     */
    public static String getNetworkStatus(Context context) {
        ConnectivityManager connectionManager;
        NetworkInfo activeNetworkInfo = null;
        NetworkInfo.State networkState = null;
        if (context == null) {
            connectionManager = null;
        } else {
            connectionManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);
        }
        if (connectionManager != null) {
            activeNetworkInfo = connectionManager.getActiveNetworkInfo();
        }
        if (activeNetworkInfo != null) {
            networkState = activeNetworkInfo.isConnected() ? NetworkInfo.State.CONNECTED: null;
        }
        if (networkState == NetworkInfo.State.CONNECTED) {
            return "connected";
        } else {
            return "no_network";
        }
    }

    public static void openUrl(Context context, String url) {
        // Builds an ACTION_VIEW intent from the URL so the system picks a matching handler, then
        // launches it through startActivitySafely.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivitySafely(context, intent);
    }

    /**
     * Starts the intent, adding {@link Intent#FLAG_ACTIVITY_NEW_TASK} when the context is not an
     * Activity. If the activity cannot be started, a "not supported" toast is shown.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            // Android rejects starting an activity from a non-Activity context, such as the
            // application, unless FLAG_ACTIVITY_NEW_TASK is set.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (RuntimeException e) {
            ToastUtils.showToast(R.string.setting_device_not_support_message);
            Logger.error("StartActivity", "Cannot start activity: " + intent);
        }
    }

}
