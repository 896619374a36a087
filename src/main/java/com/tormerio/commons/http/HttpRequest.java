/*
 * Sends one JSON request and fills the inherited response fields, so the same object serves as
 * request and response. execute blocks and records either the status, message and body, or an
 * HttpError; executeAsync runs execute on a shared thread pool and then calls the callback on the
 * main thread. The callback sees the object itself, so it reads the results through the
 * HttpResponse getters.
 */
package com.tormerio.commons.http;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.http.base.HttpMethods;
import com.tormerio.commons.utils.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A JSON request over HttpURLConnection. It is also the response handed to its callback.
 */
public class HttpRequest extends HttpResponse {
    private static final String TAG = "HttpRequest";
    /**
     * Cached pool shared by all requests: threads are created as needed and reused when idle.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final String url;
    private final HttpMethods.Method method;
    private final JSONObject content;
    /**
     * Milliseconds, applied to connecting and to reading alike.
     */
    private int timeout = 30000;
    private Callback callback;
    private HttpError error;

    public HttpRequest(String url, HttpMethods.Method method, JSONObject content) {
        this.url = url;
        this.method = method;
        this.content = content;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Blocks until the server answers or the request fails.
     */
    public void execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            // A GET never sends a body, even when content is given.
            if (content != null && method != HttpMethods.Method.GET) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(content.toString().getBytes("UTF-8"));
                out.close();
            }
            // Statuses of 400 and up do not throw here; they still count as an answer and reach
            // onResponse.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            // getInputStream throws for codes of 400 and up, so the error stream is read instead;
            // it can be null when the server sent no body.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? null : read(in);
        } catch (IOException e) {
            Logger.error(TAG, "request failed: " + url + ", " + e);
            // responseCode stays -1 when the failure came before any status, for example a connect
            // timeout.
            error = new HttpError(responseCode, e.toString());
        } finally {
            if (connection != null) {
                // Runs on success and failure alike.
                connection.disconnect();
            }
        }
    }

    /**
     * Runs the request on a worker thread; the callback hears the result on the main thread.
     */
    public void executeAsync() {
        // Bound to the main looper rather than the calling thread, so executeAsync works from any
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no callback the result is dropped; the fields still hold it.
                        if (callback == null) {
                            return;
                        }
                        // The error wins: an IOException after the status arrived, such as while
                        // reading the body, still goes to onError.
                        if (error != null) {
                            callback.onError(HttpRequest.this, error);
                        } else {
                            callback.onResponse(HttpRequest.this);
                        }
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        return out.toString("UTF-8");
    }
}
