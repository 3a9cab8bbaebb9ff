/*
 * Resolves the in-process allocation standard for a cost account, cost center and sub-element from
 * settings held in a string-keyed map. getUnAbsorbAllocStdMap fills that map for one org with keys
 * from buildKey, and getProAllocStd probes it with keys built the same way. The org is not part of
 * the key, so one map serves one org.
 */
package kd.macc.sca.common.helper;

import static kd.macc.sca.common.costcalc.CalcResultEntryRow.nvl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品分配标准工具
 * <p>
 * 在产品分配标准设置（实体 sca_proallocstd）按 核算组织 + 成本账簿 + 成本中心 + 成本子要素 设置分配标准：
 * 0 不分配在产品，1 按数量分配，2 约当产量法，5 全部留在期末在产。
 * 成本账簿、成本中心、成本子要素为空（0）表示适用于全部。
 * </p>
 * <p>
 * 分配标准Map的键为 "成本账簿id@成本中心id@成本子要素id"（为空的维度取0），
 * 值为分配标准。查找时从最具体的设置向通用设置回退。
 * </p>
 */
public class ProAllocStdHelper {

    private static final Log logger = LogFactory.getLog(ProAllocStdHelper.class);

    /** 在产品分配标准设置实体 */
    private static final String ENTITY_PROALLOCSTD = "sca_proallocstd";

    private static final String KEY_SEPARATOR = "@";

    /**
     * 取成本账簿、成本中心、成本子要素适用的在产品分配标准
     * <p>
     * 查找顺序：成本中心+子要素 → 成本中心（全部子要素）→ 子要素（全部成本中心）→ 全部；
     * 每一步先按本账簿的设置，再按适用全部账簿的设置。
     * </p>
     *
     * @param stdMap        分配标准Map（键见类说明）
     * @param costAccountId 成本账簿
     * @param costCenterId  成本中心
     * @param subElementId  成本子要素
     * @return 分配标准（0/1/2/5）；未设置时返回空串
     */
    public static String getProAllocStd(Map<String, String> stdMap, Long costAccountId, Long costCenterId,
            Long subElementId) {
        Long costCenter = nvl(costCenterId);
        Long subElement = nvl(subElementId);
        // 从具体到通用的（成本中心，子要素）组合
        Long[][] scopes = {{costCenter, subElement}, {costCenter, 0L}, {0L, subElement}, {0L, 0L}};
        // A set, so a null or zero account yields only 0 and each key is probed once; insertion
        // order puts the given account ahead of 0.
        Set<Long> costAccounts = new LinkedHashSet<>(2);
        costAccounts.add(nvl(costAccountId));
        costAccounts.add(0L);
        // The outer loop runs over scopes and the inner over accounts, so the cost center scope
        // outranks the account: for account 5, center 7, sub-element 9 the probes are 5@7@9,
        // 0@7@9, 5@7@0, 0@7@0, 5@0@9, 0@0@9, 5@0@0, 0@0@0.
        for (Long[] scope : scopes) {
            for (Long costAccount : costAccounts) {
                String std = stdMap.get(buildKey(costAccount, scope[0], scope[1]));
                if (std != null) {
                    return std;
                }
            }
        }
        return "";
    }

    /**
     * 加载核算组织、成本账簿适用的在产品分配标准（期末计算、制费未吸收在产分摊用）
     * <p>
     * 读取该组织下本账簿及适用全部账簿（账簿为空）的设置；分配标准为空的设置忽略。
     * </p>
     *
     * @param orgId         核算组织
     * @param costAccountId 成本账簿
     * @return 分配标准Map（键见类说明）；没有设置时为空Map
     */
    public static Map<String, String> getUnAbsorbAllocStdMap(Long orgId, Long costAccountId) {
        Map<String, String> stdMap = new HashMap<>(16);
        // A missing org returns the empty map without querying.
        if (orgId == null || orgId == 0L) {
            return stdMap;
        }
        List<Long> costAccountIds = new ArrayList<>(2);
        // 0 is always loaded, so settings for all accounts serve as fallback; the given account is
        // added only when it is nonzero.
        costAccountIds.add(0L);
        if (costAccountId != null && costAccountId != 0L) {
            costAccountIds.add(costAccountId);
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "in", costAccountIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_PROALLOCSTD,
                "costaccount,costcenter,subelement,allocstd", filter.toArray());
        for (DynamicObject row : rows) {
            String allocStd = row.getString("allocstd");
            // Blank standards are not put into the map, so getProAllocStd falls through them to a
            // more general setting.
            if (allocStd == null || allocStd.trim().isEmpty()) {
                continue;
            }
            String key = buildKey(row.getLong("costaccount"), row.getLong("costcenter"), row.getLong("subelement"));
            // When two rows have the same key, the one read later from the query wins.
            stdMap.put(key, allocStd.trim());
        }
        logger.info(String.format("加载在产品分配标准：核算组织 %s，成本账簿 %s，共 %s 条", orgId, costAccountId, stdMap.size()));
        return stdMap;
    }

    /**
     * 设置Map的键：各维度id以@连接，为空的维度取0。
     * 分配标准Map为 成本账簿id@成本中心id@成本子要素id；约当系数Map见 ScaCalcHelper.getEquivalentMap
     */
    public static String buildKey(Long... ids) {
        StringBuilder key = new StringBuilder();
        // Example: buildKey(5L, 7L, 9L) gives "5@7@9"; no arguments give "".
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                key.append(KEY_SEPARATOR);
            }
            key.append(nvl(ids[i]));
        }
        return key.toString();
    }
}
