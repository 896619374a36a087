/*
 * Starts a JDK HttpServer on a free local port before each test, stops it afterwards, and drives
 * HttpRequest against it. One test blocks on execute. The other calls executeAsync and pumps
 * Robolectric's main looper until a callback fires, covering a 200 echo, a 404 with a JSON body
 * and a refused connection.
 */
package com.tormerio.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.http.base.HttpMethods;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; it is read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /echo answers {"method":..., "got": <request body>}; /missing answers 404 with a JSON body
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // transferTo needs Java 9 or later.
            in.transferTo(body);
            String reply;
            try {
                reply = new JSONObject().put("method", exchange.getRequestMethod())
                        .put("type", exchange.getRequestHeaders().getFirst("Content-Type"))
                        .put("got", new JSONObject(body.toString("UTF-8"))).toString();
            } catch (Exception e) {
                // A body that isn't a JSON object gives "{}", so the test then fails on a missing
                // key.
                reply = "{}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The exact byte count is given as the length, so the reply isn't chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/missing", exchange -> {
            byte[] bytes = "{\"meta\":{\"code\":404}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void blockingPostSendsAndParsesJson() throws Exception {
        HttpRequest request = new HttpRequest(base + "/echo", HttpMethods.Method.POST, new JSONObject().put("mid", "m1"));
        request.setTimeout(5000);
        // Runs the request on the test thread and returns once the response has been read.
        request.execute();
        assertTrue(request.isSuccess());
        assertEquals(200, request.getResponseCode());
        JSONObject json = request.getJson();
        assertEquals("POST", json.getString("method"));
        // Uses startsWith because a charset parameter may follow the media type.
        assertTrue(json.getString("type").startsWith("application/json"));
        assertEquals("m1", json.getJSONObject("got").getString("mid"));
    }

    @Test
    public void asyncCallbacksOnMainThread() throws Exception {
        // Slot 0 holds the response, slot 1 the thread the callback ran on, and slot 2 the error;
        // await watches only slot 1.
        final Object[] result = new Object[3];
        HttpResponse.Callback callback = new HttpResponse.Callback() {
            @Override
            public void onResponse(HttpResponse response) {
                result[0] = response;
                result[1] = Thread.currentThread();
            }

            @Override
            public void onError(HttpResponse response, HttpError error) {
                result[2] = error;
                result[1] = Thread.currentThread();
            }
        };
        HttpRequest request = new HttpRequest(base + "/echo", HttpMethods.Method.POST, new JSONObject().put("a", 1));
        request.setCallback(callback);
        request.executeAsync();
        await(result);
        // onResponse gets the request object itself, so HttpRequest serves as its own
        // HttpResponse.
        assertSame(request, result[0]);
        assertSame(Looper.getMainLooper().getThread(), result[1]);
        assertEquals(1, ((HttpResponse) result[0]).getJson().getJSONObject("got").getInt("a"));

        // an HTTP error status still is a response, not a success
        result[0] = result[1] = null;
        HttpRequest missing = new HttpRequest(base + "/missing", HttpMethods.Method.POST, new JSONObject());
        missing.setCallback(callback);
        missing.executeAsync();
        await(result);
        // The 404 still arrives through onResponse, yet isSuccess is false and the JSON body is
        // parsed.
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.getResponseCode());
        assertNotNull(missing.getJson());

        // no server at all: onError
        result[0] = result[1] = null;
        // With the server stopped, the next connection is refused and onError fires.
        server.stop(0);
        HttpRequest refused = new HttpRequest(base + "/echo", HttpMethods.Method.POST, new JSONObject());
        refused.setCallback(callback);
        refused.executeAsync();
        await(result);
        // onResponse never ran, so slot 0 keeps the null set above.
        assertNull(result[0]);
        assertNotNull(result[2]);
        assertFalse(refused.isSuccess());
    }

    private static void await(Object[] result) throws InterruptedException {
        // Polls up to 500 times 10 ms, about 5 s. Each round idles the main looper so posted
        // callbacks run; on timeout it returns quietly and the assertions that follow fail.
        for (int i = 0; i < 500 && result[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
