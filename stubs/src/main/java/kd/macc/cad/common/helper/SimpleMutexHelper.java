/*
 * 成本数据应用（cad）公共库的替代：简单互斥锁（本进程内）。
 * 锁按 类型 + 成本账簿 加；启用多工厂且给出生产组织时，按 类型 + 成本账簿 + 每个生产组织 加。
 * 已被占用时返回提示信息并退回本次已加的锁；释放时去掉这些锁。
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

public final class SimpleMutexHelper {

    /** 锁键 -> 加锁时间 */
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    /**
     * 加锁
     * @return 锁已被占用时的提示，否则 null
     */
    public static String checkMutexAndLock(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        List<String> taken = new ArrayList<>();
        for (String key : lockKeys(type, enableMulFactory, costAccountId, manuOrgIds)) {
            if (LOCKS.putIfAbsent(key, System.currentTimeMillis()) != null) {
                for (String k : taken) {
                    LOCKS.remove(k);
                }
                return String.format(ResManager.loadKDString("成本账簿%1$s正在执行%2$s，请稍后再试。",
                    "SimpleMutexHelper_0", "macc-cad-common", new Object[0]), costAccountId, type);
            }
            taken.add(key);
        }
        return null;
    }

    /** 释放 checkMutexAndLock 加的锁 */
    public static void releaseMuteFromSet(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        for (String key : lockKeys(type, enableMulFactory, costAccountId, manuOrgIds)) {
            LOCKS.remove(key);
        }
    }

    private static Collection<String> lockKeys(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        List<String> keys = new ArrayList<>();
        String base = type + "_" + costAccountId;
        if (enableMulFactory && !manuOrgIds.isEmpty()) {
            for (Long manuOrgId : manuOrgIds) {
                keys.add(base + "_" + manuOrgId);
            }
        } else {
            keys.add(base);
        }
        return keys;
    }
}
