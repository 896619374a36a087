/*
 * Checks the disk cache that DiskLruCacheWrapper.getInstance builds over a temporary folder: a key
 * starts absent, a writer that stores bytes and returns true makes the entry readable, a later
 * writer that returns false leaves that entry unchanged, and an unrelated key stays absent.
 */
package h5adapter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.signature.StringSignature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheWrapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void putThenGet() throws Exception {
        // The size limit is 1024 * 1024 = 1048576 bytes, far above the six bytes written, so
        // eviction plays no part here.
        DiskCache cache = DiskLruCacheWrapper.getInstance(folder.getRoot(), 1024 * 1024);
        StringSignature key = new StringSignature("http://127.0.0.1/a.png");
        assertNull(cache.get(key));

        // The writer gets the file to fill and reports success through its return value; any
        // exception while writing is turned into false.
        cache.put(key, file -> {
            try {
                Files.write(file.toPath(), "pixels".getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // a writer that fails leaves the entry as it was
        cache.put(key, file -> false);

        // The entry still holds the first writer's bytes after the failed second put.
        File cached = cache.get(key);
        assertEquals("pixels", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        assertNull(cache.get(new StringSignature("other")));
    }
}
