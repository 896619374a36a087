/*
 * Starts a local HTTP server that records the method and body of every request to /hook, then
 * checks that SlackNotifier.sendWarning posts nothing while no webhook is configured and exactly
 * one POST once the "adsConfig" section names the app and the webhook url. The posted JSON carries
 * one attachment whose title joins the app name with a fixed suffix and whose text is the warning.
 */
package net.vallara.ads.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.SdkManager;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.goldeneye.config.RemoteConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlackNotifierTest {

    @Test
    public void warningIsPostedToTheConfiguredWebhookOnly() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the webhook url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posts.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            SdkManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
            // placements of other tests stay live in the managers: each test starts from its own config
            ConfigManager.setProvider(new RemoteConfig(new HashMap<String, Object>()));
            SlackNotifier.sendWarning("nothing configured");

            ConfigManager.setValue("adsConfig", Map.of("appName", "Jewel Breaker",
                    "slackUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook"));
            SlackNotifier.sendWarning("fill rate low");
            // The post arrives asynchronously, so the test polls for up to 5 s in 10 ms steps,
            // then waits 200 ms more so that any second post, such as a late one from the
            // unconfigured call, would still be counted.
            long end = System.currentTimeMillis() + 5000;
            while (posts.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            assertEquals(1, posts.size());
            assertTrue(posts.get(0).startsWith("POST "));
            // substring(5) skips the "POST " prefix (four letters and a space) to reach the JSON
            // body.
            JSONObject warning = new JSONObject(posts.get(0).substring(5)).getJSONArray("attachments").getJSONObject(0);
            assertEquals("Jewel Breaker - GoldenEye ad chance warning", warning.getString("title"));
            assertEquals("fill rate low", warning.getString("text"));
        } finally {
            server.stop(0);
        }
    }
}
