/*
 * Adapts a single download record and an optional Callback to the group form inherited from
 * DownloadGroup, by filling the inherited tasks list and progress listener. The listener forwards
 * the start event, ignores progress values, and turns each completion into either onSuccess or
 * onFailure depending on its success flag.
 */
package h5adapter.callback;

import java.util.ArrayList;
import java.util.List;

public class CallbackHolder extends DownloadGroup {

    public interface Callback {
        void onStart();

        void onSuccess(DownloadManager.DownloadRecord record);

        void onFailure(DownloadManager.DownloadRecord record);
    }

    public CallbackHolder(DownloadManager.DownloadRecord record, Callback callback) {
        tasks = new ArrayList<>(1);
        tasks.add(record);
        listener = new DownloadManager.ProgressListener() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onProgress(int progress) { }

            @Override
            public void onComplete(int finished, int total, boolean success, DownloadManager.DownloadRecord record) {
                // The finished and total counts are ignored, and a null callback makes every event
                // a no-op.
                if (success && callback != null) {
                    callback.onSuccess(record);
                } else if (callback != null) {
                    callback.onFailure(record);
                }
            }

        };
    }

    @Override
    public boolean isEmpty() {
        // Always non-empty, because the constructor always adds exactly one record.
        return false;
    }

    @Override
    public List<DownloadManager.DownloadRecord> getTasks() {
        return tasks;
    }

}
