/*
 * Task that owns a new DownloadTask. Two ResourceTasks count as duplicates when their target path
 * and URL both match, which lets the dispatcher merge them onto one shared download.
 */
package net.vallara.autopilot.core.resource;

import android.text.TextUtils;

import net.vallara.autopilot.task.Task;

class ResourceTask
        extends Task
{
    ResourceTask(Resource resource, String targetPath)
    {
        super(new DownloadTask(resource, targetPath));
    }

    @Override
    public boolean isDuplicateOf(Task otherTask)
    {
        if (otherTask instanceof ResourceTask)
        {
            ResourceTask otherResourceTask = (ResourceTask) otherTask;
            return TextUtils.equals(getTargetPath(), otherResourceTask.getTargetPath())
                    && TextUtils.equals(getResource().getUrl(), otherResourceTask.getResource().getUrl());
        }
        return false;
    }

    // 返回下载目标路径
    private String getTargetPath()
    {
        // The cast holds because only ResourceTasks are merged with each other, so any group this
        // task joins is a DownloadTask.
        return ((DownloadTask) this.group).getTargetPath();
    }

    private Resource getResource()
    {
        return ((DownloadTask) this.group).getResource();
    }

}
