/*
 * Throttles when queued placement controllers start loading, based on this process's CPU use.
 * addTask starts a watcher if the queue was empty and keeps the queue ranked. On each run the
 * RepeatingTimer samples CPU jiffies from /proc and turns the change into a load percentage; when
 * the gates allow, it moves at most one controller from waitingTasks to loadingTasks and calls
 * startLoad. Heavy load blocks the next start, and if it keeps following recent starts it widens
 * the gap between starts from 1000 to 3000 ms. Once the queue empties, the timer cancels itself
 * and resets this state.
 */
package net.vallara.ads.placement;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.vallara.ads.common.timer.RepeatingTimer;
import net.vallara.ads.common.util.LoadTask;
import net.vallara.ads.common.util.Logger;

public class LoadWatcher {
    /**
     * Controllers already started; the size is compared with maxConcurrentLoads before each new
     * start, and entries leave through onLoadFinished.
     */
    private static final ArrayList<PlacementController> loadingTasks;

    /**
     * Last positive load percentage measured by the timer; it is not capped at 100, because
     * jiffies from several busy threads add up.
     */
    private static float currentCpuLoad = 0;
    private static int maxConcurrentLoads = Integer.MAX_VALUE;

    /**
     * Load percentage at or above which no start happens; also the divisor that turns load into
     * recentOverloadTimes.
     */
    private static int maxCpuLoad = 60;
    /**
     * Recomputed on every run as how many whole times the load exceeds maxCpuLoad; a value of 3 or
     * more blocks the next start.
     */
    private static int recentOverloadTimes = 0;

    /**
     * Milliseconds per clock tick; 10 stays in place if the lookup in the static block fails.
     */
    private static long msPerJiffy = 10;
    private static float lastTotalJiffies;
    private static long lastSampleTime;

    /**
     * Time of the last start; 0 after a reset, so the first start is not held back by the
     * interval.
     */
    private static long lastLoadTime;
    /**
     * Minimum gap between two starts; raised to 3000 by repeated heavy load and put back to 1000
     * only when the queue empties.
     */
    private static int loadIntervalMillis = 1000;
    private static int overloadWithLoadIntervals = 0;
    private static final ArrayList<PlacementController> waitingTasks;
    private static RepeatingTimer runningTimer;

    static {
        try {
            int sysConfigId = Class.forName("android.system.OsConstants")
                    .getField("_SC_CLK_TCK")
                    .getInt(null);
            Object os = Class.forName("libcore.io.Libcore")
                    .getField("os")
                    .get(null);
            // Clock ticks per second come from sysconf through reflection; for example, 100 ticks
            // give 1000 / 100 = 10 ms per jiffy.
            msPerJiffy = 1000 / (Long) os.getClass().getMethod("sysconf", int.class).invoke(os, sysConfigId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        waitingTasks = new ArrayList<>();
        loadingTasks = new ArrayList<>();
    }

    static synchronized void addTask(PlacementController controller) {
        // Must run before the add, since startWatcher only starts a timer while the queue is still
        // empty.
        startWatcher();
        if (!waitingTasks.contains(controller)) {
            waitingTasks.add(controller);
        }
        // Higher priority goes first, and the doubled priority term outweighs the load order term:
        // with priorities 5 and 3 the first term is -2, so 5 leads whatever the load orders are.
        // On equal priority the smaller load order leads.
        Collections.sort(waitingTasks, new Comparator<PlacementController>() {
            @Override
            public int compare(PlacementController o1, PlacementController o2) {
                return 2 * Float.compare(o2.getPriority(), o1.getPriority()) + Float.compare(o1.getLoadOrder(), o2.getLoadOrder());
            }
        });
    }

    static synchronized void onLoadFinished(LoadTask tag) {
        loadingTasks.remove(tag);
    }

    static synchronized void removeTask(PlacementController loader) {
        waitingTasks.remove(loader);
    }


    /**
     * This runs before the task is added. A non-empty queue means a timer is already ticking,
     * because the timer cancels itself once the queue empties. A timer still ticking on a queue
     * that removeTask emptied is cancelled here, so only one ticks.
     */
    private static void startWatcher() {
        if (!waitingTasks.isEmpty()) {
            return;
        }

        // Baseline sample, so the first run measures the CPU used since the watcher started.
        lastTotalJiffies = readCpuJiffies();
        lastSampleTime = System.currentTimeMillis();

        final RepeatingTimer timer = new RepeatingTimer();
        if (runningTimer != null) {
            runningTimer.cancel();
        }
        runningTimer = timer;
        timer.start(1000, new Runnable() {

            @Override
            public void run() {
                if (waitingTasks.isEmpty()) {
                    timer.cancel();
                    recentOverloadTimes = 0;
                    loadIntervalMillis = 1000;
                    overloadWithLoadIntervals = 0;
                    lastLoadTime = 0;
                    return;
                }

                float currentJiffies = readCpuJiffies();
                long now = System.currentTimeMillis();
                // Example: 30 more jiffies at 10 ms each over a 1000 ms sample give 300 ms of CPU,
                // and 100 * 300 / 1000 = 30 percent.
                float cpuTime = (currentJiffies - lastTotalJiffies) * msPerJiffy;
                float sampleTime = now - lastSampleTime;
                float newLoad = 100 * cpuTime / sampleTime;
                lastSampleTime = now;
                lastTotalJiffies = currentJiffies;
                // A zero result keeps the previous reading instead of reporting an idle process.
                if (newLoad > 0) {
                    currentCpuLoad = newLoad;
                }
                boolean loadedAds = false;
                Logger.log("LoadWatcher", "currentCPULoad" + currentCpuLoad + ",recent OverLoad Times:"
                        + recentOverloadTimes + ",CurrentAdsLoadIntervals:" + loadIntervalMillis
                        + ",OverLoadWithLoadIntervals:" + overloadWithLoadIntervals);
                // recentOverloadTimes here is still the value from the previous run, since it is
                // recomputed below.
                if (loadingTasks.size() <= maxConcurrentLoads && currentCpuLoad < maxCpuLoad
                        && recentOverloadTimes < 3 && now - lastLoadTime > loadIntervalMillis) {
                    Logger.log("LoadWatcher", "load ads,recent OverLoad Times:" + recentOverloadTimes);
                    // The list head is the highest-ranked controller, because addTask keeps the
                    // list sorted.
                    PlacementController loader = waitingTasks.get(0);
                    waitingTasks.remove(0);
                    loadingTasks.add(loader);
                    loader.startLoad();
                    loadedAds = true;
                }
                if (now - lastLoadTime > 5000) {
                    overloadWithLoadIntervals = 0;
                }
                recentOverloadTimes = 0;
                if (currentCpuLoad > maxCpuLoad) {
                    try {
                        // Example with maxCpuLoad 60: a load of 190 gives (int) 3.16 = 3, which
                        // blocks the next start; a load of 130 gives 2, which does not.
                        recentOverloadTimes += (int) (currentCpuLoad / maxCpuLoad);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (now - lastLoadTime <= 5000 && currentCpuLoad > maxCpuLoad * 2) {
                        overloadWithLoadIntervals++;
                        if (overloadWithLoadIntervals > 2) {
                            loadIntervalMillis = 3000;
                            overloadWithLoadIntervals = 0;
                        }
                    }
                }
                // This is set after the overload checks, so those checks still measure from the
                // previous start.
                if (loadedAds) {
                    lastLoadTime = now;
                }
                if (waitingTasks.isEmpty()) {
                    timer.cancel();
                    recentOverloadTimes = 0;
                    loadIntervalMillis = 1000;
                    overloadWithLoadIntervals = 0;
                    lastLoadTime = 0;
                }
            }
        }, net.vallara.ads.common.util.ThreadManager.getInstance().getWorkHandler(), 1000);
    }

    //current process cpu jiffies
    private static long readCpuJiffies() {

        FileInputStream pidStatInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        String[] statParams = null;
        try {
            int pid = android.os.Process.myPid();
            String pidStatPath = "/proc/" + pid + "/stat";
            pidStatInputStream = new FileInputStream(pidStatPath);
            inputStreamReader = new InputStreamReader(pidStatInputStream);
            reader = new BufferedReader(inputStreamReader, 1000);

            String statLine = reader.readLine();
            statParams = statLine.split(" ");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (pidStatInputStream != null) {
                    pidStatInputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
        // Zero-based fields 13 to 16 of the stat line are utime, stime, cutime and cstime in clock
        // ticks, covering this process and its waited-for children.
        long utime = Long.parseLong(statParams[13]);
        long stime = Long.parseLong(statParams[14]);
        long cutime = Long.parseLong(statParams[15]);
        long cstime = Long.parseLong(statParams[16]);

        return utime + stime + cutime + cstime;
    }

}
