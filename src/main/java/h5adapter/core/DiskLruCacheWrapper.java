package h5adapter.core;

import com.tormerio.commons.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DiskLruCacheWrapper implements com.b.a.b.a.a.a_2 {

    private static DiskLruCacheWrapper instance;

    private final File directory;
    private final int maxSize;
    private final SafeKeyGenerator safeKeyGenerator;
    private com.b.a.a.a_2 diskLruCache;

    private final KeyLocker keyLocker = new KeyLocker();

    public static synchronized com.b.a.b.a.a.a_2 getInstance(File directory, int maxSize) {
        if (directory == null || maxSize <= 0) {
            throw new IllegalArgumentException("Error directory: " + directory + " or maxSize: " + maxSize);
        }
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

    private synchronized com.b.a.a.a_2 getDiskLruCache() throws IOException {
        if (diskLruCache == null) {
            diskLruCache = com.b.a.a.a_2.a(directory, 1, 1, maxSize);
        }
        return diskLruCache;
    }

    @Override
    public File a(com.b.a.b.a_2 key) {
        String safeKey = safeKeyGenerator.getSafeKey(key);
        File result = null;
        try {
            com.b.a.a.a_2.d cacheFile = getDiskLruCache().a(safeKey);
            if (cacheFile != null) {
                result = cacheFile.a(0);
            }
        } catch (IOException e) {
            Logger.log("DiskLruCacheWrapperFixed", "Unable to get from disk cache" + e.getMessage());
        }
        return result;
    }

    @Override
    public void a(com.b.a.b.a_2 key, com.b.a.b.a.a.a_2.a_3 writer) {
        String safeKey = safeKeyGenerator.getSafeKey(key);
        keyLocker.acquire(key);
        try {
            com.b.a.a.a_2.b_2 editor = getDiskLruCache().b(safeKey);
            if (editor != null) {
                try {
                    if (writer.a(editor.a(0))) {
                        editor.a();
                    }
                } finally {
                    editor.c();
                }
            }
        } catch (IOException e) {
            Logger.log("DiskLruCacheWrapperFixed", "Unable to put to disk cache" + e.getMessage());
        } finally {
            keyLocker.release(key);
        }
    }

    private class SafeKeyGenerator {
        private final com.b.a.c.a_2<com.b.a.b.a_2, String> safeKeyCache = new com.b.a.c.a_2<>(1000);

        public String getSafeKey(com.b.a.b.a_2 key) {
            String safeKey;
            synchronized (safeKeyCache) {
                safeKey = safeKeyCache.b(key);
            }
            if (safeKey == null) {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    key.a(messageDigest);
                    safeKey = com.b.a.c.c_2.a(messageDigest.digest());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                synchronized (safeKeyCache) {
                    safeKeyCache.b(key, safeKey);
                }
            }
            return safeKey;
        }
    }

    private class KeyLocker {
        private final Map<com.b.a.b.a_2, LockEntry> locks = new HashMap<>();
        private final LockPool lockPool = new LockPool();

        void acquire(com.b.a.b.a_2 key) {
            LockEntry entry;
            synchronized (this) {
                entry = locks.get(key);
                if (entry == null) {
                    entry = lockPool.obtain();
                    locks.put(key, entry);
                }
                entry.interestedThreads++;
            }

            entry.lock.lock();
        }

        void release(com.b.a.b.a_2 key) {
            LockEntry entry;
            synchronized (this) {
                entry = locks.get(key);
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
                    lockPool.recycle(removed);
                }
            }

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
                    if (pool.size() < 10) {
                        pool.offer(entry);
                    }
                }
            }
        }

        private class LockEntry {
            final Lock lock = new ReentrantLock();
            int interestedThreads;
        }
    }
}
