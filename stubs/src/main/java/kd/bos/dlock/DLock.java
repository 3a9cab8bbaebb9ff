/*
 * 平台替身：分布式锁，这里是进程内的命名锁。同名的锁同时只有一个持有者，不可重入；close 释放自己持有的锁。
 */
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    /**
     * HELD exists only in this JVM, so separate processes never exclude each other, unlike the
     * platform's distributed lock.
     */
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String lockKey, String description) {
        return new DLock(lockKey);
    }

    public synchronized boolean tryLock() {
        if (!locked) {
            locked = HELD.add(key);
        }
        return locked;
    }

    @Override
    public synchronized void close() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
