/*
 * Downloads a resource's URL into a temporary file next to the target path. If the resource has a
 * checksum, the file is checked against it, and then it is renamed onto the target path. Results
 * go through the Job's onSuccess or onFailure, which pass them on to every attached task on a
 * later handler turn. cancel stops the active downloader before the base class marks the job
 * canceled.
 */
package net.vallara.autopilot.core.resource;

import android.text.TextUtils;

import java.io.File;

import net.vallara.autopilot.http.Downloader;
import net.vallara.autopilot.internal.ErrorResult;
import net.vallara.autopilot.internal.Md5Util;
import net.vallara.autopilot.task.Job;

public class DownloadTask
        extends Job
{
    private Resource resource;
    private String targetPath;
    private Downloader downloader;

    DownloadTask(Resource resource, String targetPath)
    {
        this.resource = resource;
        this.targetPath = targetPath;
    }

    Resource getResource() {
        return this.resource;
    }

    String getTargetPath() {
        return targetPath;
    }
    @Override
    protected void execute()
    {
        // An empty URL fails before any downloader is created, so a later cancel finds the
        // downloader null and only changes state.
        if (TextUtils.isEmpty(resource.getUrl()))
        {
            onFailure(new ErrorResult(-1, "Resource's url is empty"));
            return;
        }

        downloader = new Downloader(resource.getUrl());

        // Writing under a temporary name means the target path appears only once the content is
        // complete and verified. ResourceManager treats an existing target file as already
        // downloaded.
        final File tempFile = new File(targetPath + ".resource_download_tmp");

        downloader.setTargetFile(tempFile);

        downloader.setListener(new Downloader.DownloadListener()
        {
            @Override
            public void onSuccess(Downloader downloader)
            {
                ErrorResult error;
                // An empty checksum skips verification. Otherwise the MD5 of the temporary file
                // must equal the checksum string exactly, because TextUtils.equals is
                // case-sensitive.
                if (TextUtils.isEmpty(resource.getChecksum()) || TextUtils.equals(resource.getChecksum(), Md5Util.md5OfFile(tempFile.getAbsolutePath())))
                {
                    if (tempFile.renameTo(new File(targetPath)))
                    {
                        DownloadTask.this.onSuccess();
                        return;
                    }
                    else
                    {
                        error = new ErrorResult(-1, "Rename from (" + tempFile.getAbsolutePath() + ") to ("
                                                    + targetPath + ") failed");
                    }
                }
                else
                {
                    error = new ErrorResult(-1, "The download file's md5 != checksum(" + resource.getChecksum() + ")");
                }
                // Both the rename failure and the checksum failure reach this point, so a rejected
                // download never stays on disk under the temporary name.
                tempFile.delete();

                DownloadTask.this.onFailure(error);
            }

            @Override
            public void onFailure(Downloader downloader, ErrorResult error)
            {
                DownloadTask.this.onFailure(error);
            }
        });

        downloader.start(); // 开始下载
    }

    @Override
    protected void cancel()
    {
        if (downloader != null)
        {
            downloader.cancel();
        }
        // The base cancel also drops any pending result timer, so no queued success or failure is
        // delivered afterwards.
        super.cancel();
    }
}
