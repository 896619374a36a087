/*
 * Runs ResourceManager against a local HttpServer that counts hits per path, answers 404 for
 * /missing.txt and holds /good.txt back until the release latch opens. A batch of four resources
 * and a second request for the good one alone are started together. The test then checks the
 * callbacks, the logged failures, the fetch count and the paths on disk. Last, it checks that
 * cached resources call back without a fetch, and that deleteResources and clear remove the file
 * and then the directory.
 */
package net.vallara.autopilot.core.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.vallara.autopilot.AutopilotSdk;
import net.vallara.autopilot.core.MainThread;
import net.vallara.autopilot.internal.DebugLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadsVerifiesSharesAndDeletes() throws Exception {
        final Map<String, Integer> hits = new ConcurrentHashMap<>();
        final CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool executor is needed because the /good.txt handler blocks on the latch; on the
        // default dispatcher thread the other requests would wait behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            if (path.equals("/missing.txt")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (path.equals("/good.txt")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // bad is built with the same checksum as good but gets a different body, so bad is the
            // only one that fails verification.
            byte[] body = path.equals("/good.txt") ? "hello".getBytes() : "tampered".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Logging is turned on because waitForLog looks for the manager's messages under the
        // Autopilot-Resource tag.
        DebugLog.setEnabled(true);
        AutopilotSdk.initialize(RuntimeEnvironment.getApplication());
        ResourceManager manager = ResourceManager.getInstance();
        Resource good = new Resource(base + "/good.txt", "5d41402abc4b2a76b9719d911017c592", 1);
        Resource bad = new Resource(base + "/bad.txt", "5d41402abc4b2a76b9719d911017c592", 1);
        Resource missing = new Resource(base + "/missing.txt", "", 1);
        Resource asset = new Resource("img/star.png", "", 2);

        CountDownLatch allDone = new CountDownLatch(1);
        CountDownLatch goodDone = new CountDownLatch(1);
        manager.download(Arrays.asList(good, bad, missing, asset), "dc1", allDone::countDown);
        // The second call asks for good while the server is still holding the first batch's
        // request for it; the single hit checked later shows both calls shared one fetch.
        manager.download(Collections.singletonList(good), "dc1", goodDone::countDown);
        // Lets what the two calls posted to the MainThread handler run before the server answers
        // /good.txt.
        flush();
        release.countDown();

        assertTrue(goodDone.await(10, TimeUnit.SECONDS));
        waitForLog("md5 != checksum");
        waitForLog("ErrorCode:[404]");
        // After both failures are logged and the handler has drained, the batch callback still has
        // not fired: one failed item keeps the batch from reporting done.
        flush();
        assertEquals(1, allDone.getCount());
        assertEquals(Integer.valueOf(1), hits.get("/good.txt"));

        String goodPath = manager.getResourcePath(good, "dc1");
        assertEquals("hello", new String(Files.readAllBytes(new File(goodPath).toPath())));
        assertTrue(goodPath.endsWith(".txt"));
        assertEquals("", manager.getResourcePath(bad, "dc1"));
        File dir = new File(goodPath).getParentFile();
        // good's file is the one entry in the directory, so the failed downloads left nothing
        // behind.
        assertEquals(1, dir.list().length);
        // A url without a scheme yields a relative path under autopilot/resource/, not a file in
        // the download directory.
        assertEquals("autopilot/resource/img/star.png", manager.getResourcePath(asset, "dc1"));

        // Cached already: nothing is fetched and the callback comes at once.
        CountDownLatch cachedDone = new CountDownLatch(1);
        manager.download(Arrays.asList(good, asset), "dc1", cachedDone::countDown);
        assertTrue(cachedDone.await(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(1), hits.get("/good.txt"));

        manager.deleteResources(Collections.singletonList(good), "dc1");
        flush();
        assertEquals("", manager.getResourcePath(good, "dc1"));
        assertTrue(dir.exists());
        manager.clear("dc1");
        flush();
        assertFalse(dir.exists());
    }

    /**
     * Returns once the MainThread handler has run everything posted before this call, since its
     * queue runs in posting order.
     */
    private static void flush() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        MainThread.getHandler().post(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    private static void waitForLog(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls the captured Autopilot-Resource log every 20 ms and fails once 10 seconds pass
        // without a message containing the text.
        while (ShadowLog.getLogsForTag("Autopilot-Resource").stream().noneMatch(l -> l.msg.contains(text))) {
            assertTrue("no log: " + text, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
