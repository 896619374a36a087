/*
 * Singleton that stores downloaded resources under the cache directory, in
 * Autopilot/Resource/<dirName>. Each file is named by the MD5 of its URL plus the URL's extension.
 * download, deleteResources and clear post their work to the MainThread handler, so they run one
 * after another on that handler's thread. init must come first, because the dispatcher and
 * getResourceDir both depend on the context it stores. Resources of type 2 get no file and instead
 * map to a fixed relative path.
 */
package net.vallara.autopilot.core.resource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.autopilot.core.MainThread;
import net.vallara.autopilot.internal.DebugLog;
import net.vallara.autopilot.internal.ErrorResult;
import net.vallara.autopilot.internal.Md5Util;
import net.vallara.autopilot.task.TaskDispatcher;
import net.vallara.autopilot.task.TaskListener;

public class ResourceManager {
    @SuppressLint("StaticFieldLeak")
    private static final ResourceManager INSTANCE = new ResourceManager();
    public static ResourceManager getInstance() {
        return INSTANCE;
    }
    private TaskDispatcher dispatcher;
    private String resourceDir = null;
    private Context context = null;

    private ResourceManager() {

    }

    /**
     * Only the first call takes effect, and later calls with another context are ignored. Being
     * synchronized keeps two racing callers from both passing the null check.
     */
    public synchronized void init(Context context) {
        if (this.context != null) {
            return;
        }

        this.context = context;
        // At most four duplicate groups download at once, and tasks with the same URL and target
        // path share one download.
        this.dispatcher = new TaskDispatcher(4);
    }

    /**
     * Returns at once, and all validation and enqueueing happen later on the handler thread.
     */
    public void download(final List<Resource> resources, final String dirName, final Runnable onComplete) {
        MainThread.getHandler().post(new Runnable() { //投递到统一的Handler线程执行
            @Override
            public void run() {
                enqueueDownloads(resources, dirName, onComplete);
            }
        });
    }

    private void enqueueDownloads(final List<Resource> resources, final String dirName, final Runnable onComplete) {
        if (TextUtils.isEmpty(dirName)) {
            return; //dirName是必要参数
        }

        // If the directory cannot be created, the method returns silently and onComplete is never
        // run.
        File dir = new File(getResourceDir(), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }

        // onComplete runs when the last enqueued task succeeds. A failure or cancel leaves it
        // pending, and if nothing is enqueued it runs at once. Tasks report on a later handler turn,
        // so every task is in the set before any can leave.
        final Set<ResourceTask> uncompleted = new HashSet<ResourceTask>();
        for (final Resource resource : resources) {
            if (resource.getType() == 2) {
                continue;
            }
            final File targetFile = new File(resolveFilePath(resource.getUrl(), dirName));
            if (targetFile.exists()) { // 资源已经存在
                continue;
            }

            // Each ResourceTask gets its own listener even when the dispatcher merges it with a
            // duplicate, because the shared Job notifies every attached task.
            final ResourceTask task = new ResourceTask(resource, targetFile.getPath());
            task.setListener(new TaskListener() {
                @Override
                public void onSuccess() {
                    uncompleted.remove(task);
                    if (uncompleted.isEmpty() && onComplete != null) {
                        onComplete.run();
                    }

                    DebugLog.debug(
                            "Autopilot-Resource",
                            "Download resource(" + resource.getUrl() + ") to file(" + targetFile.getPath() + ") succeed");
                }

                @Override
                public void onFailure(ErrorResult errorResult) {
                    DebugLog.debug(
                            "Autopilot-Resource",
                            "Download resource(" + resource.getUrl() + ") to file(" + targetFile.getPath() + ") failed : " + errorResult);
                }
            });
            // The tag is the directory name, which lets clear cancel every pending or running
            // download for that directory.
            task.setTag(dirName);
            uncompleted.add(task);

            dispatcher.enqueue(task);
        }
        if (uncompleted.isEmpty() && onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Returns the absolute path only if the file already exists, and an empty string otherwise.
     * Type 2 resources return a relative path without any existence check.
     */
    public String getResourcePath(Resource resource, String dirName) {
        if (resource.getType() == 2) {
            return "autopilot/resource/" + resource.getUrl();
        }

        String path = resolveFilePath(resource.getUrl(), dirName);
        if (new File(path).exists()) {
            return path;
        }
        return "";
    }

    /**
     * Only deletes files and does not cancel downloads, so a running task can still write its file
     * afterwards.
     */
    public void deleteResources(final Collection<Resource> resources, final String dirName) {
        //投递到统一的Handler线程执行
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(dirName)) {
                    return;
                }
                for (Resource resource : resources) {
                    if (resource.getType() == 2) {
                        continue;
                    }
                    File file = new File(resolveFilePath(resource.getUrl(), dirName));
                    file.delete();
                }
            }
        });
    }

    public void clear(final String dirName) {
        //投递到统一的Handler线程执行
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(dirName)) {
                    return;
                }
                // 停止该目录相关的下载任务
                dispatcher.cancelByTag(dirName);
                // Cancelling the tasks first detaches them; when a job's last task leaves, the job
                // cancels its downloader before the directory is removed.
                deleteRecursively(new File(getResourceDir(), dirName));
            }
        });
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory.
     */
    private void deleteRecursively(File dirOrFile) {
        if (dirOrFile.isDirectory()) {
            File[] files = dirOrFile.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }
        dirOrFile.delete();
    }

    /**
     * Example: for url "a/b.png" the path is <resourceDir>/<dirName>/<md5 of url>.png. Two
     * different URLs only collide if their MD5 values match.
     */
    private String resolveFilePath(String url, String dirName) {
        String md5 = Md5Util.md5(url);
        String extension = getFileExtension(url);
        // An empty MD5 yields an empty path, which never exists, so that resource is downloaded
        // again or reported missing.
        if (TextUtils.isEmpty(md5)) {
            return "";
        }
        File dir = new File(getResourceDir(), dirName);
        File file = new File(dir, md5 + extension);
        return file.getAbsolutePath();
    }

    /**
     * Computed lazily once from the context's cache directory; synchronized so concurrent callers
     * see a single value.
     */
    private synchronized String getResourceDir() {
        if (this.resourceDir == null) {
            this.resourceDir = new File(
                    new File(this.context.getCacheDir().getAbsolutePath(), "Autopilot"), "Resource").getPath();
        }
        return this.resourceDir;
    }

    /**
     * The extension keeps its dot and comes from the last dot of the final path segment:
     * "x.tar.gz" gives ".gz", "x.png?v" gives ".png?v", and "readme" gives "".
     */
    public String getFileExtension(String url) {
        String filename = new File(url).getName();
        int pos = filename.lastIndexOf('.');
        if (pos == -1) {
            return "";
        }
        return filename.substring(pos);
    }
}
