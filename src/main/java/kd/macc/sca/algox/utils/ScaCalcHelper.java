/*
 * Gathers the inputs for standard cost calculation from stored records: groups of a main product
 * with its joint and by-products, per-object quantities, the WIP allocation standard and
 * equivalence coefficients. getMainJoinSideCalcResultInfo is the main flow. It resolves main
 * products, loads each group and builds one CalcResultObjectInfo per object. It then fills those
 * same objects with opening, planned and finished quantities and weights. Settings tables use 0 in
 * a dimension to mean "applies to all". The query helpers add 0 to their id lists, and lookups
 * fall back to 0.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CalcTaskType;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * 标准成本计算辅助类：主产品与联副产品、产量信息、在产品分配标准、约当系数等取数
 */
public class ScaCalcHelper {

    private static final Log logger = LogFactory.getLog(ScaCalcHelper.class);

    /** 主产品 */
    private static final String PRODUCT_TYPE_MAIN = "C";
    /** 联产品 */
    private static final String PRODUCT_TYPE_JOIN = "A";

    /** 完工结算：在产品分配标准为“全部留在期末在产” */
    private static final String PRO_ALLOC_STD_ALL_END = "5";

    /**
     * 从数据集中取出某个字段的全部非空长整型值
     *
     * @param ds    数据集
     * @param field 字段名
     * @param copy  为 true 时遍历数据集的副本，调用方之后仍可使用原数据集；为 false 时原数据集被读完
     * @return 值的集合
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String field, boolean copy) {
        Set<Long> ids = new HashSet<>(16);
        // When copy is true, a copy is consumed and then closed here, and the caller's data set
        // stays unread. When copy is false, the caller's data set is exhausted but not closed.
        DataSet iterDs = copy ? ds.copy() : ds;
        while (iterDs.hasNext()) {
            Row row = iterDs.next();
            Long id = row.getLong(field);
            if (id != null) {
                ids.add(id);
            }
        }
        if (copy) {
            iterDs.close();
        }
        return ids;
    }

    /**
     * 联副产品联产品成本对象列表：给定的成本核算对象，加上它们的主产品成本对象，以及同一主产品下的全部联产品、副产品成本对象
     *
     * @param orgId         核算组织
     * @param costObjectIds 成本核算对象
     * @return 成本核算对象id集合
     */
    public static Set<Long> getMainJoinSideCostObjectIds(Long orgId, Set<Long> costObjectIds) {
        Set<Long> result = new HashSet<>(16);
        if (costObjectIds == null || costObjectIds.isEmpty()) {
            return result;
        }
        result.addAll(costObjectIds);
        // Each input id is resolved to its main product, and the whole group of that main product
        // is added. A by-product therefore brings in its main product and every sibling in the
        // same org.
        for (DynamicObject costObject : loadGroupCostObjects(orgId, getMainCostObjectIds(costObjectIds))) {
            result.add(costObject.getLong("id"));
        }
        return result;
    }

    /**
     * 获取含配套主产品和联动范围主产品在内的成本计算结果在账簿、期间内每个成本对象的成本数据
     * &lt;主产品成本对象id, Map&lt;成本对象id, 产量信息&gt;&gt;。
     * <p>
     * 期初在产数量取上期计算结果汇总行的期末在产数量；本期投入取本期已审核的计划产量单数量；
     * 本期完工取本期已审核的完工入库归集单数量；联产品权重取联产品权重设置（sca_jointweight），未设置时按1。
     *
     * @param orgId         核算组织
     * @param costAccountId 成本账簿
     * @param periodId      期间
     * @param prePeriodId   上一期间
     * @param costObjectIds 成本核算对象
     * @return 按主产品分组的产量信息；每组含主产品自身
     */
    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId,
            Long costAccountId, Long periodId, Long prePeriodId, Set<Long> costObjectIds) {
        Map<Long, Map<Long, CalcResultObjectInfo>> result = new HashMap<>(16);
        if (costObjectIds == null || costObjectIds.isEmpty()) {
            return result;
        }
        // Ids not found in cad_costobject produce no main id. If none are found, the result is
        // empty.
        Set<Long> mainIds = getMainCostObjectIds(costObjectIds);
        if (mainIds.isEmpty()) {
            return result;
        }
        // 组内成本对象：主产品id -> (成本对象id -> 产量信息)，主产品排在最前
        Map<Long, CalcResultObjectInfo> allInfos = new HashMap<>(16);
        Map<Long, Long> objMainMap = new HashMap<>(16);
        List<DynamicObject> groupObjects = loadGroupCostObjects(orgId, mainIds);
        for (DynamicObject costObject : groupObjects) {
            Long id = costObject.getLong("id");
            Long mainId = costObject.getLong("mainproobj");
            // An object is treated as the main product when it has no main product reference or
            // references itself.
            boolean isMain = CadEmptyUtils.isEmpty(mainId) || mainId.equals(id);
            CalcResultObjectInfo info = new CalcResultObjectInfo();
            info.setCostObjectId(id);
            String productType = costObject.getString("producttype");
            if (productType == null || productType.trim().isEmpty()) {
                // A blank product type defaults to main ("C") for main objects and to joint ("A")
                // for the rest.
                productType = isMain ? PRODUCT_TYPE_MAIN : PRODUCT_TYPE_JOIN;
            }
            info.setProductType(productType.trim());
            allInfos.put(id, info);
            objMainMap.put(id, isMain ? id : mainId);
        }
        // Only main products that were actually loaded get a group. Their LinkedHashMap is seeded
        // with the main product first, so iteration order is main, then members.
        for (Long mainId : mainIds) {
            if (allInfos.containsKey(mainId)) {
                result.put(mainId, new LinkedHashMap<>(4));
            }
        }
        for (Long mainId : result.keySet()) {
            result.get(mainId).put(mainId, allInfos.get(mainId));
        }
        // Each remaining member is appended to its main product's group. Members whose main
        // product has no group are dropped, and containsKey keeps the main product from being
        // added twice.
        for (Map.Entry<Long, Long> entry : objMainMap.entrySet()) {
            Map<Long, CalcResultObjectInfo> group = result.get(entry.getValue());
            if (group != null && !group.containsKey(entry.getKey())) {
                group.put(entry.getKey(), allInfos.get(entry.getKey()));
            }
        }
        Set<Long> groupIds = new HashSet<>(allInfos.keySet());
        if (groupIds.isEmpty()) {
            return result;
        }
        // The info objects in allInfos are the same instances held in the result groups. Filling
        // quantities and weights through allInfos therefore updates the returned map.
        addStartQty(allInfos, orgId, costAccountId, prePeriodId, groupIds);
        Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // If the period has no dates, only plan and finish quantities are skipped. Opening
        // quantities and weights are still filled.
        if (periodDates != null && periodDates[0] != null && periodDates[1] != null) {
            addPlanQty(allInfos, orgId, periodDates, groupIds);
            addFinishQty(allInfos, orgId, periodDates, groupIds);
        } else {
            logger.info(String.format("期间%s不存在，本期投入与完工数量按0处理", periodId));
        }
        setWeight(allInfos, orgId, costAccountId, groupIds);
        return result;
    }

    /**
     * 加载在产品分配标准，键为“成本账簿id@成本中心id@成本子要素id”（为空的维度取0），值为分配标准：
     * 0 不分配在产品，1 按数量，2 约当产量，5 全部留在期末在产。
     * <p>
     * 完工结算（含实时完工）不分配在产品，全部留在期末在产；期末计算取在产品分配标准设置（sca_proallocstd）中
     * 本核算组织下本账簿及适用全部账簿的设置（{@link ProAllocStdHelper#getUnAbsorbAllocStdMap(Long, Long)}）。
     *
     * @param orgId         核算组织
     * @param costAccountId 成本账簿
     * @param taskType      核算任务类型
     * @return 分配标准Map；没有设置时为空Map
     */
    public static Map<String, String> getProAllocStd(Long orgId, Long costAccountId, CalcTaskType taskType) {
        // Finish calculation, finish check and real-time finish all return one account-level entry
        // with manufacturing org and cost center set to 0, mapped to "5". The table is not read in
        // these cases.
        if (taskType == CalcTaskType.FinishCalc || taskType == CalcTaskType.FinishCalcCheck
                || taskType == CalcTaskType.RealtimeFinishCalc) {
            Map<String, String> stdMap = new HashMap<>(16);
            stdMap.put(ProAllocStdHelper.buildKey(costAccountId, 0L, 0L), PRO_ALLOC_STD_ALL_END);
            return stdMap;
        }
        return ProAllocStdHelper.getUnAbsorbAllocStdMap(orgId, costAccountId);
    }

    /**
     * 加载适用于本批成本核算对象的约当系数（sca_equivalent），
     * 键为“成本账簿id@生产组织id@成本中心id@成本核算对象id@成本子要素id”（为空的维度取0），值为约当系数。
     *
     * @param orgId         核算组织
     * @param costAccountId 成本账簿
     * @param manuOrgIds    生产组织，为空时不限
     * @param costObjectIds 本批成本核算对象
     * @return 约当系数Map；没有设置时为空Map
     */
    public static Map<String, BigDecimal> getEquivalentMap(Long orgId, Long costAccountId, Set<Long> manuOrgIds,
            List<Object> costObjectIds) {
        Map<String, BigDecimal> equivalentMap = new HashMap<>(16);
        // Without an org, nothing is queried and the map stays empty.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return equivalentMap;
        }
        Set<Long> objectIds = new HashSet<>(16);
        if (costObjectIds != null) {
            for (Object costObjectId : costObjectIds) {
                if (costObjectId != null) {
                    // Ids arrive as Object and are parsed from their string form. Nulls are
                    // skipped, and a non-numeric value would throw NumberFormatException.
                    objectIds.add(Long.valueOf(costObjectId.toString()));
                }
            }
        }
        // The filter is widened to the whole main/joint/by-product group, and 0 is added so that
        // settings for all cost objects are loaded too.
        List<Long> filterObjectIds = new ArrayList<>(getMainJoinSideCostObjectIds(orgId, objectIds));
        filterObjectIds.add(0L);
        QFilter filter = new QFilter("org", "=", orgId);
        // toIdList always holds 0, so settings shared by all cost accounts are loaded along with
        // the given account.
        filter.and("costaccount", "in", toIdList(costAccountId));
        filter.and("costobject", "in", filterObjectIds);
        // With no manufacturing orgs given, the manufacturing org is not filtered at all.
        // Otherwise rows for those orgs and for org 0 are loaded.
        if (manuOrgIds != null && !manuOrgIds.isEmpty()) {
            List<Long> filterManuOrgIds = new ArrayList<>(manuOrgIds);
            filterManuOrgIds.add(0L);
            filter.and("manuorg", "in", filterManuOrgIds);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_equivalent",
                "costaccount,manuorg,costcenter,costobject,subelement,equivalent", filter.toArray());
        for (DynamicObject row : rows) {
            String key = ProAllocStdHelper.buildKey(row.getLong("costaccount"), row.getLong("manuorg"),
                    row.getLong("costcenter"), row.getLong("costobject"), row.getLong("subelement"));
            // A later row with the same five-part key overwrites an earlier one.
            equivalentMap.put(key, row.getBigDecimal("equivalent"));
        }
        return equivalentMap;
    }

    /**
     * 取成本核算对象子要素的约当系数：从最具体的设置向通用设置回退
     * （成本核算对象 → 成本子要素 → 成本中心 → 生产组织 → 成本账簿，为空表示适用全部）。
     *
     * @return 约当系数；未设置时为 null
     */
    public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> eqMap, Long costAccountId,
            Long manuOrgId, Long costCenterId, Long costObjectId, Long subElementId) {
        // The nesting sets the fallback order. The innermost loop relaxes the cost account first,
        // then the manufacturing org, then the cost center, then the sub-element, and the cost
        // object last. With every id set, up to 2^5 = 32 keys are tried. The first try is all
        // specific and the last is all 0.
        for (Long costObject : distinct(costObjectId)) {
            for (Long subElement : distinct(subElementId)) {
                for (Long costCenter : distinct(costCenterId)) {
                    for (Long manuOrg : distinct(manuOrgId)) {
                        for (Long costAccount : distinct(costAccountId)) {
                            BigDecimal equivalent = eqMap.get(
                                    ProAllocStdHelper.buildKey(costAccount, manuOrg, costCenter, costObject, subElement));
                            if (equivalent != null) {
                                return equivalent;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 组内是否有指定产品类别的成本核算对象本期有完工数量
     *
     * @param infos       组内产量信息
     * @param productType 产品类别
     * @return 有完工数量不为0的该类成本核算对象时为 true
     */
    public static boolean isContainsProductFacted(Map<Long, CalcResultObjectInfo> infos, String productType) {
        for (CalcResultObjectInfo info : infos.values()) {
            // compareTo is used rather than equals, so a finished quantity of 0.00 also counts as
            // zero.
            if (productType.equals(info.getProductType()) && info.getFinishQty().compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 主产品成本对象：联副产品取其主产品，主产品取自身
     */
    private static Set<Long> getMainCostObjectIds(Collection<Long> costObjectIds) {
        Set<Long> mainIds = new HashSet<>(16);
        QFilter filter = new QFilter("id", "in", costObjectIds);
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "id,mainproobj",
                filter.toArray());
        for (DynamicObject costObject : costObjects) {
            Long mainId = costObject.getLong("mainproobj");
            // An object whose main product reference is empty stands for itself as the main
            // product.
            mainIds.add(CadEmptyUtils.isEmpty(mainId) ? costObject.getLong("id") : mainId);
        }
        return mainIds;
    }

    /**
     * 主产品及其联副产品成本对象
     */
    private static List<DynamicObject> loadGroupCostObjects(Long orgId, Set<Long> mainIds) {
        List<DynamicObject> groupObjects = new ArrayList<>(16);
        if (mainIds.isEmpty()) {
            return groupObjects;
        }
        Set<Long> loaded = new HashSet<>(16);
        // The main product query is not limited to the org. Only the member query below is.
        QFilter mainFilter = new QFilter("id", "in", mainIds);
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,mainproobj,producttype",
                mainFilter.toArray())) {
            // The loaded set keeps an object that matches both queries, such as a main product
            // that references itself, from appearing twice. Main products come first in the list.
            if (loaded.add(costObject.getLong("id"))) {
                groupObjects.add(costObject);
            }
        }
        QFilter joinFilter = new QFilter("mainproobj", "in", mainIds);
        if (!CadEmptyUtils.isEmpty(orgId)) {
            joinFilter.and("org", "=", orgId);
        }
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,mainproobj,producttype",
                joinFilter.toArray())) {
            if (loaded.add(costObject.getLong("id"))) {
                groupObjects.add(costObject);
            }
        }
        return groupObjects;
    }

    /**
     * 期初在产数量：上期计算结果汇总行（计算类型5）的期末在产数量
     */
    private static void addStartQty(Map<Long, CalcResultObjectInfo> infos, Long orgId, Long costAccountId,
            Long prePeriodId, Set<Long> groupIds) {
        // Without a previous period, opening quantities are left at whatever CalcResultObjectInfo
        // holds by default.
        if (CadEmptyUtils.isEmpty(prePeriodId)) {
            return;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", prePeriodId);
        // Only the total row ("5") of the previous period's result is read, and its period-end WIP
        // quantity becomes this period's opening quantity.
        filter.and("entryentity.caltype", "=", "5");
        filter.and("entryentity.obj", "in", groupIds);
        addQty(infos, "sca_calcresult", "entryentity.obj costobject,entryentity.pdendqty qty", filter,
                CalcResultObjectInfo::addStartQty);
    }

    /**
     * 本期投入数量：本期已审核的计划产量单数量
     */
    private static void addPlanQty(Map<Long, CalcResultObjectInfo> infos, Long orgId, Date[] periodDates,
            Set<Long> groupIds) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", "sca");
        filter.and("bizdate", ">=", periodDates[0]);
        // Both ends are inclusive here, unlike the half-open range used when selecting finished
        // cost objects.
        filter.and("bizdate", "<=", periodDates[1]);
        filter.and("costobject", "in", groupIds);
        // Only audited bills ("C") of this application within the period count. Several bills for
        // one object are all passed to addPlanQty.
        addQty(infos, "cad_plannedoutputbill", "costobject,qty", filter, CalcResultObjectInfo::addPlanQty);
    }

    /**
     * 本期完工数量：本期已审核的完工入库归集单数量
     */
    private static void addFinishQty(Map<Long, CalcResultObjectInfo> infos, Long orgId, Date[] periodDates,
            Set<Long> groupIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", "sca");
        filter.and("bookdate", ">=", periodDates[0]);
        filter.and("bookdate", "<=", periodDates[1]);
        filter.and("entryentity.costobject", "in", groupIds);
        // Finished quantity is read per entry row by booking date. Entries on one bill for the
        // same object are each passed on.
        addQty(infos, "cad_factnedoutputbill", "entryentity.costobject costobject,entryentity.qty qty", filter,
                CalcResultObjectInfo::addFinishQty);
    }

    /**
     * 查询成本对象（costobject）与数量（qty），把数量累加到组内该成本对象的产量信息上
     */
    private static void addQty(Map<Long, CalcResultObjectInfo> infos, String entity, String selectFields,
            QFilter filter, BiConsumer<CalcResultObjectInfo, BigDecimal> adder) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("ScaCalcHelper.addQty", entity, selectFields,
                filter.toArray(), null)) {
            for (Row row : ds) {
                // Rows whose cost object is outside the group have no info and are ignored.
                CalcResultObjectInfo info = infos.get(row.getLong("costobject"));
                if (info != null) {
                    adder.accept(info, row.getBigDecimal("qty"));
                }
            }
        }
    }

    /**
     * 联产品权重：本账簿的设置优先于适用全部账簿的设置，未设置时按1
     */
    private static void setWeight(Map<Long, CalcResultObjectInfo> infos, Long orgId, Long costAccountId,
            Set<Long> groupIds) {
        Map<Long, BigDecimal> accountWeights = new HashMap<>(16);
        Map<Long, BigDecimal> commonWeights = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "in", toIdList(costAccountId));
        filter.and("costobject", "in", groupIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_jointweight", "costaccount,costobject,weight",
                filter.toArray());
        for (DynamicObject row : rows) {
            // Rows with an empty cost account are shared settings. The others belong to this
            // account. Duplicates within either kind keep the last row read.
            if (CadEmptyUtils.isEmpty(row.getLong("costaccount"))) {
                commonWeights.put(row.getLong("costobject"), row.getBigDecimal("weight"));
            } else {
                accountWeights.put(row.getLong("costobject"), row.getBigDecimal("weight"));
            }
        }
        for (Map.Entry<Long, CalcResultObjectInfo> entry : infos.entrySet()) {
            // For example, with an account weight of 2 and a shared weight of 3, the weight is 2.
            // With only the shared weight, it is 3. With neither, it is 1.
            BigDecimal weight = accountWeights.get(entry.getKey());
            if (weight == null) {
                weight = commonWeights.get(entry.getKey());
            }
            entry.getValue().setWeight(weight == null ? BigDecimal.ONE : weight);
        }
    }

    private static List<Long> toIdList(Long id) {
        List<Long> ids = new ArrayList<>(2);
        // 0 always comes first, so settings "for all cost accounts" are matched even when the id
        // is empty.
        ids.add(0L);
        if (!CadEmptyUtils.isEmpty(id)) {
            ids.add(id);
        }
        return ids;
    }

    /**
     * 回退顺序：先具体值，再0（适用全部）
     */
    private static List<Long> distinct(Long id) {
        List<Long> ids = new ArrayList<>(2);
        // An empty id yields only [0], so the lookup goes straight to the "all" setting for that
        // dimension.
        if (!CadEmptyUtils.isEmpty(id)) {
            ids.add(id);
        }
        ids.add(0L);
        return ids;
    }
}
