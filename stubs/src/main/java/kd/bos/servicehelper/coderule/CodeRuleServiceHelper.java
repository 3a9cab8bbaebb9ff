/*
 * 平台替身：编码规则。单据编号 = 实体标识大写 + "-" + 6 位流水号，流水号是每个实体在本进程内的计数。
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        // Numbers ignore dataEntity and orgId, and each counter starts again at 1 when the process
        // restarts. Configured code rules do not behave this way.
        AtomicLong counter = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = entityNumber.toUpperCase() + "-" + String.format("%06d", counter.incrementAndGet());
        }
        return numbers;
    }
}
