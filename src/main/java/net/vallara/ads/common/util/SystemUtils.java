/*
 * Process-level helpers: extracting a local path from a file URL, reading a system property
 * through the getprop command, running code with errors contained, and resolving the current
 * process name. getProcessName caches its answer in a static field that isMainProcess reuses.
 * runSafely keeps a static set of tags whose code hit a missing class or field. Failures are
 * swallowed and, where possible, reported to Crashlytics, and the caller gets null or a default
 * instead.
 */
package net.vallara.ads.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemUtils {
    private static String fileProtocol = "file";

    public static String getFilePath(String url){
        try {
            URL urlCheck = new URL(url);
            String protocol = urlCheck.getProtocol();
            if (fileProtocol.equalsIgnoreCase(protocol)) {
                return urlCheck.getFile(); // file system path
            }
        }catch (Exception e) {
            e.printStackTrace();
            // Reporting is wrapped in its own catch so that an absent or unready Crashlytics
            // cannot let a second error escape.
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        }
        return null;
    }

    /**
     * 获取系统属性
     *
     * @param property 属性名，如“ro.miui.region”
     * @param defaultValue 默认返回字符串
     * @return 返回值
     */
    public static String getSystemProperty(String property, String defaultValue) {
        // Runs "getprop <property>" and returns the first non-empty line of its output. An unset
        // property prints nothing, so the loop ends and defaultValue is returned; any exec or read
        // error also returns defaultValue.
        try {
            Process process = Runtime.getRuntime().exec("getprop " + property);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        return line;
                    }
                }
            } finally {
                bufferedReader.close();
                process.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
    
    /**
     * Tags whose runnable threw NoClassDefFoundError or NoSuchFieldError. A plain HashSet with no
     * synchronization.
     */
    private static Set<String> failedRunnableTags = new HashSet<>();

    /**
     * Once a runnable fails with a missing class or field, every later call with the same tag
     * returns without running anything. Any other throwable, including other Errors, is reported
     * and swallowed, and the tag stays eligible to run again.
     */
    public static void runSafely(Runnable runnable, String tag) {
        if (failedRunnableTags.contains(tag)) {
            return;
        }
        
        try {
            runnable.run();
        } catch (NoClassDefFoundError | NoSuchFieldError e) {
            failedRunnableTags.add(tag);
        } catch (Throwable throwable){
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(throwable);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * An empty string means not yet resolved. A null result is also stored, and TextUtils treats
     * it as empty, so a failed lookup is retried on the next call.
     */
    private static String cachedProcessName = "";

    /**
     * A null process name gives false. A secondary process such as "pkg:remote" differs from the
     * package name and also gives false.
     */
    public static boolean isMainProcess (Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }
        String processName = null;
        try {
            // cmdline holds the process name padded with NUL bytes; trim strips those along with
            // whitespace, since it removes every char up to ' '.
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            processName = reader.readLine().trim();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        }
        try {
            // Runs only when reading the file failed or produced empty text. It then scans
            // ActivityManager's running-process list for the entry whose pid matches this process.
            if (TextUtils.isEmpty(processName)) {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = manager.getRunningAppProcesses();
                if (runningAppProcessInfoList != null) {
                    int pid = android.os.Process.myPid();
                    for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
                        if (appProcess.pid == pid) {
                            processName = appProcess.processName;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            try{
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        }
        cachedProcessName = processName;
        return processName;
    }
}
