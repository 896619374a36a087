/*
 * Runs one HTTP request on a new background thread and reports back on the caller's Handler.
 * Callers build it with a URL and a method, set the body, timeouts and listener, then call
 * startAsync. execute fills responseCode, responseMessage and bodyString, which the listener reads
 * from the connection that onConnectionFinished passes it. Any exception during the request
 * becomes an AdError and goes to onConnectionFailed instead. An HTTP error status is not an
 * exception, so 4xx and 5xx responses still finish normally and carry the error body.
 */
package net.vallara.ads.common.http;

import android.os.Handler;

import com.tormerio.commons.http.base.HttpMethods;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.vallara.ads.base.AdErrors;
import net.vallara.ads.common.util.AdError;

/**
 * One HTTP request run on its own thread; the listener hears the result on the given Handler.
 */
public class HttpConnection {
    private final String url;
    private final HttpMethods.Method method;
    private String requestBody;
    /**
     * Milliseconds, passed straight to HttpURLConnection, where the default 0 means no timeout;
     * readTimeout works the same way.
     */
    private int connectTimeout;
    private int readTimeout;
    private Listener listener;
    /**
     * Stays -1 when the request fails before a status is read.
     */
    private int responseCode = -1;
    private String responseMessage;
    private String bodyString;

    public HttpConnection(String url, HttpMethods.Method method) {
        this.url = url;
        this.method = method;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startAsync(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdError error = null;
                try {
                    execute();
                } catch (Exception e) {
                    // Every failure, from a bad URL to a timeout or I/O error, gets code 9 and the
                    // exception's text.
                    error = AdErrors.of(9, e.toString());
                }
                final AdError result = error;
                // The result is delivered on the Handler's thread, not on this worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read at delivery time, so one set or cleared after
                        // startAsync is the one used.
                        if (listener == null) {
                            return;
                        }
                        if (result == null) {
                            listener.onConnectionFinished(HttpConnection.this);
                        } else {
                            listener.onConnectionFailed(HttpConnection.this, result);
                        }
                    }
                });
            }
        }, "HttpConnection").start();
    }

    private void execute() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // With a body the request is sent as UTF-8 JSON; without one, no output stream is
            // opened.
            if (requestBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            // HttpURLConnection throws from getInputStream for status 400 and above, so the error
            // stream is read instead; it may be null when there is no body.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    byte[] buffer = new byte[4096];
                    // Copies the stream in 4 KB chunks until it ends.
                    for (int n; (n = input.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            // An empty or absent body gives "".
            bodyString = body.toString("UTF-8");
        } finally {
            // Runs even when the request throws, so the connection is released before the
            // exception reaches startAsync.
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getBodyString() {
        return bodyString;
    }

    public interface Listener {
        void onConnectionFinished(HttpConnection connection);

        void onConnectionFailed(HttpConnection connection, AdError error);
    }
}
