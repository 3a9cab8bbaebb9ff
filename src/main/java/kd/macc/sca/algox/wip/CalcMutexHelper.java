/*
 * Provides mutual exclusion for cost calculation through distributed DLock locks keyed by
 * calculation type and cost account. Every method is synchronized, and locks taken here are
 * remembered in a process-wide map. A release call can run later, for example in a finally block,
 * and close the same lock. Releasing a key that is not held does nothing. Acquisition is
 * non-blocking, and failure is reported as a localized message instead of an exception.
 */
package kd.macc.sca.algox.wip;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成本计算互斥锁：基于分布式锁 DLock。
 * <p>
 * 锁分两级：按“类型 + 成本账簿”加的账簿级锁，以及启用多工厂时按“类型 + 成本账簿 + 生产组织”加的组织级锁。
 * 本类记录本进程持有的锁，以便在另一个方法（或 finally）中释放。
 */
public class CalcMutexHelper {

    private static final Log logger = LogFactory.getLog(CalcMutexHelper.class);

    private static final String LOCK_PREFIX = "sca_costcalc_";

    /**
     * 本进程持有的锁：锁键 -> 锁
     */
    private static final Map<String, DLock> HELD_LOCKS = new ConcurrentHashMap<>();

    /**
     * 获取整个成本账簿的排他锁（X锁）。账簿已被锁定时加锁失败。
     *
     * @param type          计算类型，如 finish、pdend
     * @param costAccountId 成本账簿
     * @return 加锁失败时的提示信息；成功时为 null
     */
    public static synchronized String checkAndRequireXMutex(String type, Long costAccountId) {
        // Synchronization makes the held-map check and the put one step within this JVM. The DLock
        // covers other processes.
        String accountKey = getAccountLockKey(type, costAccountId);
        // A key already held by this process is refused without asking DLock. A second request for
        // the same account therefore fails, even from the same caller.
        if (HELD_LOCKS.containsKey(accountKey)) {
            return getLockedMessage(costAccountId);
        }
        DLock lock = DLock.create(accountKey, ResManager.loadKDString("成本计算账簿互斥锁", "CalcMutexHelper_0",
                "macc-sca-mservice", new Object[0]));
        // tryLock does not wait. The unused lock handle is closed before the failure message is
        // returned.
        if (!lock.tryLock()) {
            lock.close();
            return getLockedMessage(costAccountId);
        }
        HELD_LOCKS.put(accountKey, lock);
        logger.info(String.format("成本计算加锁成功：%s", accountKey));
        return null;
    }

    /**
     * 释放 {@link #checkAndRequireXMutex(String, Long)} 加的账簿级锁（本进程只加账簿级锁）。没有持有锁时不做处理。
     *
     * @param type          计算类型
     * @param costAccountId 成本账簿
     */
    public static synchronized void releaseXMutex(String type, Long costAccountId) {
        release(getAccountLockKey(type, costAccountId));
    }

    /**
     * 释放按成本账簿加的锁（启用多工厂时连同按成本账簿 + 各生产组织加的锁），确保锁必定释放。没有持有锁时不做处理。
     *
     * @param type             计算类型
     * @param enableMulFactory 是否启用多工厂
     * @param costAccountId    成本账簿
     * @param manuOrgIds       生产组织，可为空
     */
    public static synchronized void releaseMuteFromSet(String type, boolean enableMulFactory, Long costAccountId,
                                                       Set<Long> manuOrgIds) {
        String accountKey = getAccountLockKey(type, costAccountId);
        // Both branches release the account-level key. The per-org keys, formed as accountKey +
        // "_" + orgId, are tried first and simply skipped when not held.
        if (enableMulFactory && manuOrgIds != null && !manuOrgIds.isEmpty()) {
            for (Long manuOrgId : manuOrgIds) {
                release(accountKey + "_" + manuOrgId);
            }
            release(accountKey);
        } else {
            release(accountKey);
        }
    }

    private static void release(String key) {
        // The key is removed from the map before the lock is closed, so it no longer counts as
        // held.
        DLock lock = HELD_LOCKS.remove(key);
        if (lock != null) {
            lock.close();
            logger.info(String.format("成本计算释放锁：%s", key));
        }
    }

    private static String getAccountLockKey(String type, Long costAccountId) {
        // For example, type "finish" and account 42 give "sca_costcalc_finish_42". Different types
        // for the same account use different locks.
        return LOCK_PREFIX + type + "_" + costAccountId;
    }

    private static String getLockedMessage(Long costAccountId) {
        return String.format(ResManager.loadKDString("成本账簿%s正在进行成本计算，请稍后再试。", "CalcMutexHelper_1",
                "macc-sca-mservice", new Object[0]), costAccountId);
    }
}
