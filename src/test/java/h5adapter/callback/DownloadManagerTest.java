/*
 * Tests DownloadManager against a local HttpServer. The download helper wraps a DownloadRecord and
 * a callback in a CallbackHolder, waits on a latch until onSuccess or onFailure, and returns the
 * callbacks in the order they came. A second test checks that DownloadQueue takes QueuedTask
 * entries by their priority flag rather than by insertion order.
 */
package h5adapter.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadsRecordToItsPath() throws Exception {
        // Binds loopback on a port the system chooses; only /res.txt has a handler.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/res.txt", exchange -> {
            byte[] bytes = "hot update".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            File ok = new File(folder.getRoot(), "res.txt");
            List<String> okEvents = download(base + "/res.txt", ok);
            // onStart comes before the result, and the file holds exactly the served body.
            assertEquals("[start, success]", okEvents.toString());
            assertEquals("hot update", new String(Files.readAllBytes(ok.toPath()), StandardCharsets.UTF_8));

            File missing = new File(folder.getRoot(), "missing.txt");
            // /none matches no context, so HttpServer answers 404; the failure must leave no file
            // at the target path.
            assertEquals("[start, failure]", download(base + "/none", missing).toString());
            assertTrue(!missing.exists());
        } finally {
            // Stopped in finally so a failed assertion still frees the port.
            server.stop(0);
        }
    }

    private static List<String> download(String url, File file) throws InterruptedException {
        final List<String> events = new ArrayList<>();
        // Counted down by either result, so a download that never reports fails the assertion
        // after 10 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        final DownloadManager.DownloadRecord record = new DownloadManager.DownloadRecord(url, file.getAbsolutePath());
        DownloadManager.getInstance().download(new CallbackHolder(record, new CallbackHolder.Callback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onSuccess(DownloadManager.DownloadRecord r) {
                // The record handed back must be the very object passed in.
                assertSame(record, r);
                events.add("success");
                done.countDown();
            }

            @Override
            public void onFailure(DownloadManager.DownloadRecord r) {
                events.add("failure");
                done.countDown();
            }
        }), null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return events;
    }

    @Test
    public void queueRunsPriorityTasksFirst() throws Exception {
        DownloadQueue queue = new DownloadQueue();
        // The run bodies are empty because only the order is checked; "a" is made with false and
        // "b" with true.
        Runnable plain = new DownloadManager.QueuedTask("a", false, -1) {
            @Override
            public void run() {
            }
        };
        Runnable urgent = new DownloadManager.QueuedTask("b", true, -1) {
            @Override
            public void run() {
            }
        };
        queue.put(plain);
        queue.put(urgent);
        // "b" was put second yet comes out first, and "a" follows it.
        assertSame(urgent, queue.take());
        assertSame(plain, queue.take());
    }
}
