/*
 * Streams one HTTP GET body into targetFile on a new background thread, then posts the outcome to
 * MainThread's handler, where the listener is chosen. cancel sets a shared flag and disconnects
 * the live connection so a blocked read fails at once, and the posted runnable checks the same
 * flag before calling back.
 */
package net.vallara.autopilot.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.vallara.autopilot.core.MainThread;
import net.vallara.autopilot.internal.ErrorResult;

/**
 * HTTP GET of a url into the target file on a thread of its own. The listener is called on
 * MainThread's handler, and not at all after cancel.
 */
public class Downloader {

    public interface DownloadListener {
        void onSuccess(Downloader downloader);

        void onFailure(Downloader downloader, ErrorResult error);
    }

    private final String url;
    private File targetFile;
    private DownloadListener listener;
    /**
     * Written by cancel on the caller's thread and read by the copy loop and the posted report, so
     * it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set by the worker thread so that cancel, from another thread, can disconnect it.
     */
    private volatile HttpURLConnection connection;

    public Downloader(String url) {
        this.url = url;
    }

    public void setTargetFile(File targetFile) {
        this.targetFile = targetFile;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a fresh thread and request. targetFile and listener must be set first,
     * because the worker and the posted report read them.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(download());
            }
        }, "Autopilot-Downloader").start();
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private ErrorResult download() {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200, even another 2xx, returns here with the status as the
            // error code, before targetFile is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                return new ErrorResult(code, "HTTP " + code + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[8192];
                int len;
                // A read of -1 ends the loop at end of stream. A cancel ends it early, and
                // download still returns null, but report then drops the result.
                while (!cancelled && (len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return null;
        } catch (IOException e) {
            // Network failures, including one caused by a cancel's disconnect during a read,
            // become code -1 with the exception text.
            return new ErrorResult(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void report(final ErrorResult error) {
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // This is checked when the runnable runs, so a cancel that arrives after the post
                // still suppresses the callback.
                if (cancelled || listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onSuccess(Downloader.this);
                } else {
                    listener.onFailure(Downloader.this, error);
                }
            }
        });
    }
}
