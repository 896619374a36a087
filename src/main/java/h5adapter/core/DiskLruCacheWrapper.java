/*
 * Implements Glide's DiskCache on top of a lazily opened DiskLruCache, storing each entry as one
 * file named by the SHA-256 hex digest of its Key. One process-wide instance is kept per directory
 * and size, and asking for different arguments replaces it. Writes for the same Key are serialized
 * by a reference-counted per-key lock so two writers never edit one entry at once, while reads and
 * deletes go straight to the cache. clear deletes the cache and drops the handle so the next call
 * reopens it.
 */
package h5adapter.core;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;
import com.tormerio.commons.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DiskLruCacheWrapper implements DiskCache {

    /**
     * Only one wrapper is remembered, and the most recent directory and size win.
     */
    private static DiskLruCacheWrapper instance;

    private final File directory;
    private final int maxSize;
    private final SafeKeyGenerator safeKeyGenerator;
    private DiskLruCache diskLruCache;

    private final KeyLocker keyLocker = new KeyLocker();

    public static synchronized DiskCache getInstance(File directory, int maxSize) {
        if (directory == null || maxSize <= 0) {
            throw new IllegalArgumentException("Error directory: " + directory + " or maxSize: " + maxSize);
        }
        // Example: two calls with the same directory and 250 MB return the same object, but a
        // later call with 100 MB builds a new wrapper and the earlier one is no longer returned.
        if (instance == null || !instance.directory.equals(directory) || instance.maxSize != maxSize) {
            instance = new DiskLruCacheWrapper(directory, maxSize);
        }
        return instance;
    }

    protected DiskLruCacheWrapper(File directory, int maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
        this.safeKeyGenerator = new SafeKeyGenerator();
    }

    private synchronized DiskLruCache getDiskLruCache() throws IOException {
        if (diskLruCache == null) {
            // Opened on first use with app version 1 and one file per entry, which is why every
            // get and edit uses file index 0. This method is synchronized on the same instance as
            // clear, so a reopen cannot interleave with a delete.
            diskLruCache = DiskLruCache.open(directory, 1, 1, maxSize);
        }
        return diskLruCache;
    }

    @Override
    public File get(Key key) {
        String safeKey = safeKeyGenerator.getSafeKey(key);
        File result = null;
        try {
            // A null Value means there is no entry for the key, so result stays null. I/O failures
            // are logged and also return null.
            DiskLruCache.Value cacheFile = getDiskLruCache().get(safeKey);
            if (cacheFile != null) {
                result = cacheFile.getFile(0);
            }
        } catch (IOException e) {
            Logger.log("DiskLruCacheWrapperFixed", "Unable to get from disk cache" + e.getMessage());
        }
        return result;
    }

    @Override
    public void put(Key key, DiskCache.Writer writer) {
        String safeKey = safeKeyGenerator.getSafeKey(key);
        // Acquired before editing and released in the finally block, so the per-key count always
        // goes back down even when opening the cache or writing throws.
        keyLocker.acquire(key);
        try {
            DiskLruCache.Editor editor = getDiskLruCache().edit(safeKey);
            // edit can return null, for example while another editor holds the entry, and then
            // nothing is written.
            if (editor != null) {
                try {
                    // The entry is committed only when the writer reports success.
                    if (writer.write(editor.getFile(0))) {
                        editor.commit();
                    }
                } finally {
                    // After a commit this does nothing. Otherwise it discards the partly written
                    // file, including when write throws.
                    editor.abortUnlessCommitted();
                }
            }
        } catch (IOException e) {
            Logger.log("DiskLruCacheWrapperFixed", "Unable to put to disk cache" + e.getMessage());
        } finally {
            keyLocker.release(key);
        }
    }

    @Override
    public void delete(Key key) {
        try {
            // Removes the entry without taking the per-key lock, so it can run alongside a put for
            // the same key.
            getDiskLruCache().remove(safeKeyGenerator.getSafeKey(key));
        } catch (IOException e) {
            Logger.log("DiskLruCacheWrapperFixed", "Unable to delete from disk cache" + e.getMessage());
        }
    }

    @Override
    public synchronized void clear() {
        try {
            getDiskLruCache().delete();
        } catch (IOException e) {
            Logger.log("DiskLruCacheWrapperFixed", "Unable to clear disk cache" + e.getMessage());
        } finally {
            // Nulled even on failure, so the next access opens a fresh cache instead of reusing a
            // deleted one.
            diskLruCache = null;
        }
    }

    private class SafeKeyGenerator {
        /**
         * Remembers up to 1000 digests so repeated keys skip rehashing.
         */
        private final LruCache<Key, String> safeKeyCache = new LruCache<>(1000);

        public String getSafeKey(Key key) {
            String safeKey;
            synchronized (safeKeyCache) {
                safeKey = safeKeyCache.get(key);
            }
            // Lookup and store are locked separately, so two threads may both compute the digest
            // for the same new key. Both produce the same string, so the later put just overwrites
            // it.
            if (safeKey == null) {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    // The key writes its identifying bytes into the digest, and the 32-byte result
                    // becomes a 64-character hex string that can be used as a file name.
                    key.updateDiskCacheKey(messageDigest);
                    safeKey = Util.sha256BytesToHex(messageDigest.digest());
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                synchronized (safeKeyCache) {
                    safeKeyCache.put(key, safeKey);
                }
            }
            return safeKey;
        }
    }

    private class KeyLocker {
        /**
         * Maps each key that is being written or waited on to its lock entry. Entries leave the
         * map once no thread is interested in them.
         */
        private final Map<Key, LockEntry> locks = new HashMap<>();
        private final LockPool lockPool = new LockPool();

        void acquire(Key key) {
            LockEntry entry;
            synchronized (this) {
                entry = locks.get(key);
                if (entry == null) {
                    entry = lockPool.obtain();
                    locks.put(key, entry);
                }
                // The count is raised inside the monitor and before blocking, so a concurrent
                // release cannot remove and recycle the entry this thread is about to lock.
                entry.interestedThreads++;
            }

            // Blocks outside the monitor, so a thread waiting on one key does not stop other
            // threads from acquiring or releasing different keys.
            entry.lock.lock();
        }

        void release(Key key) {
            LockEntry entry;
            synchronized (this) {
                entry = locks.get(key);
                // A release without a matching acquire is rejected rather than allowed to drive
                // the count negative.
                if (entry == null || entry.interestedThreads <= 0) {
                    throw new IllegalArgumentException(
                            "Cannot release a lock that is not held"
                                    + ", key: " + key
                                    + ", interestedThreads: " + (entry == null ? 0 : entry.interestedThreads));
                }

                --entry.interestedThreads;
                if (entry.interestedThreads == 0) {
                    LockEntry removed = locks.remove(key);
                    if (!removed.equals(entry)) {
                        throw new IllegalStateException("Removed the wrong lock, expected to remove: "
                                + entry + ", but actually removed: " + removed + ", key: " + key);
                    }
                    // The entry is recycled while this thread still holds its lock. A thread that
                    // obtains it from the pool simply waits at lock() until the unlock below.
                    lockPool.recycle(removed);
                }
            }

            // Unlocking outside the monitor mirrors acquire: the count is changed under the
            // monitor, and the lock state is changed outside it.
            entry.lock.unlock();
        }

        private class LockPool {
            private final Queue<LockEntry> pool = new ArrayDeque<>();

            LockEntry obtain() {
                LockEntry result;
                synchronized (pool) {
                    result = pool.poll();
                }
                if (result == null) {
                    result = new LockEntry();
                }
                return result;
            }

            void recycle(LockEntry entry) {
                synchronized (pool) {
                    // At most 10 idle entries are kept, and any extra ones are left to the garbage
                    // collector.
                    if (pool.size() < 10) {
                        pool.offer(entry);
                    }
                }
            }
        }

        private class LockEntry {
            final Lock lock = new ReentrantLock();
            /**
             * Number of threads holding or waiting for this lock. It is guarded by the KeyLocker
             * monitor, not by the lock itself.
             */
            int interestedThreads;
        }
    }
}
