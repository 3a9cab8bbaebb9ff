/*
 * Splits the unallocated entries of sca_matalloc bills across cost objects in proportion to
 * planned output quantities and marks each bill allocated. doAlloc loads the bills and passes each
 * to allocBill. allocBill gets its split basis from loadPlanQtyBasis and its amount precision from
 * getAmtScale, then hands each unallocated entry to splitEntry. splitEntry appends one new entry
 * per cost object, and the largest-basis object takes whatever rounding leaves over. Only bills
 * that were fully allocated are saved, in one batch.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * 材料分配：把未分配到成本核算对象的材料耗用分配单（sca_matalloc）按本期计划产量分配到成本核算对象
 */
public class MatAllocHelper {

    private static final Log logger = LogFactory.getLog(MatAllocHelper.class);

    private static final String ENTITY_MATALLOC = "sca_matalloc";

    /**
     * Amount scale used when the bill has no currency or the currency record cannot be loaded.
     */
    private static final int DEFAULT_AMT_SCALE = 10;
    private static final int QTY_SCALE = 10;

    /**
     * 分配材料耗用分配单：没有成本核算对象的分录，按同一核算组织（有生产组织时同一生产组织）本期已审核计划产量单的数量，
     * 把数量、金额（及实际分项）按比例拆分到各成本核算对象，尾差计入计划产量最大的成本核算对象；
     * 全部分录都有成本核算对象后，把分配状态置为指定状态。本期没有计划产量的分配单保持未分配。
     *
     * @param matAllocIds 材料耗用分配单id
     * @param allocStatus 分配后的分配状态（2 已分配）
     */
    public static void doAlloc(Set<Long> matAllocIds, String allocStatus) {
        // A null or empty id set returns before anything is loaded or saved.
        if (CadEmptyUtils.isEmpty(matAllocIds)) {
            return;
        }
        DynamicObject[] allocBills = BusinessDataServiceHelper.load(matAllocIds.toArray(),
                EntityMetadataCache.getDataEntityType(ENTITY_MATALLOC));
        // allocBill returns false only before it touches any entry, so the bills left out of this
        // list carry no partial changes and are not saved.
        List<DynamicObject> allocatedBills = new ArrayList<>(allocBills.length);
        for (DynamicObject allocBill : allocBills) {
            if (allocBill(allocBill, allocStatus)) {
                allocatedBills.add(allocBill);
            }
        }
        if (!allocatedBills.isEmpty()) {
            SaveServiceHelper.save(allocatedBills.toArray(new DynamicObject[0]));
        }
        logger.info(String.format("材料分配：待分配%s张，完成分配%s张", allocBills.length, allocatedBills.size()));
    }

    /**
     * 分配一张材料耗用分配单
     *
     * @return 分配完成时为 true
     */
    private static boolean allocBill(DynamicObject allocBill, String allocStatus) {
        // costobejctentry is the cost-object reference on each entry. A value of null or 0 counts
        // as not yet allocated.
        DynamicObjectCollection entries = allocBill.getDynamicObjectCollection("entryentity");
        List<DynamicObject> unAllocEntries = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            if (CadEmptyUtils.isEmpty(entry.getLong("costobejctentry"))) {
                unAllocEntries.add(entry);
            }
        }
        if (!unAllocEntries.isEmpty()) {
            // One basis is loaded per bill and shared by all of its unallocated entries, so they
            // all split in the same proportions.
            Map<Long, BigDecimal> basis = loadPlanQtyBasis(allocBill);
            if (basis.isEmpty()) {
                logger.info(String.format("材料分配：分配单%s所属期间没有可分配的计划产量，不分配", allocBill.getPkValue()));
                return false;
            }
            int amtScale = getAmtScale(allocBill.getLong("currency"));
            // The source rows are removed before splitting because splitEntry appends its new rows
            // to this same collection. Otherwise the unallocated rows would remain next to their
            // split copies.
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                if (unAllocEntries.contains(iterator.next())) {
                    iterator.remove();
                }
            }
            for (DynamicObject unAllocEntry : unAllocEntries) {
                splitEntry(entries, unAllocEntry, basis, amtScale);
            }
        }
        // The set is built after splitting. Only when every entry points to the same cost object
        // is that object copied to the header. With two or more objects, the header cost object is
        // left as it was.
        Set<Long> costObjectIds = new HashSet<>(4);
        for (DynamicObject entry : entries) {
            costObjectIds.add(entry.getLong("costobejctentry"));
        }
        if (costObjectIds.size() == 1) {
            allocBill.set("costobject", costObjectIds.iterator().next());
        }
        // Status is also set when the bill had no unallocated entries at all, so such bills return
        // true and are saved.
        allocBill.set("allocstatus", allocStatus);
        return true;
    }

    /**
     * 按计划产量比例拆分一行未分配的分录：每个成本核算对象一行，尾差计入计划产量最大的一行
     */
    private static void splitEntry(DynamicObjectCollection entries, DynamicObject srcEntry, Map<Long, BigDecimal> basis,
                                   int amtScale) {
        // Example with basis A=1, B=1, C=1 and an entry amount of 100 at scale 2. The total is 3
        // and A becomes the max object. B and C each get ratio 0.3333333333, which gives 33.33
        // each, and A takes the remainder 33.34.
        BigDecimal totalBasis = BigDecimal.ZERO;
        Long maxCostObjectId = null;
        for (Map.Entry<Long, BigDecimal> basisEntry : basis.entrySet()) {
            totalBasis = totalBasis.add(basisEntry.getValue());
            // The comparison is strictly greater-than, so on a tie the first key in map order
            // keeps the remainder.
            if (maxCostObjectId == null || basisEntry.getValue().compareTo(basis.get(maxCostObjectId)) > 0) {
                maxCostObjectId = basisEntry.getKey();
            }
        }
        BigDecimal qty = srcEntry.getBigDecimal("qty");
        BigDecimal amount = srcEntry.getBigDecimal("amount");
        DynamicObjectCollection srcSubEntries = srcEntry.getDynamicObjectCollection("subentryentity");
        // The remainders start at the full source values. Each share given to a non-max object is
        // subtracted from them, so the sum across all split rows equals the source exactly.
        BigDecimal restQty = qty;
        BigDecimal restAmount = amount;
        BigDecimal[] restSubQty = new BigDecimal[srcSubEntries.size()];
        BigDecimal[] restSubAmt = new BigDecimal[srcSubEntries.size()];
        for (int i = 0; i < srcSubEntries.size(); i++) {
            restSubQty[i] = srcSubEntries.get(i).getBigDecimal("subqty");
            restSubAmt[i] = srcSubEntries.get(i).getBigDecimal("standardamt");
        }
        for (Map.Entry<Long, BigDecimal> basisEntry : basis.entrySet()) {
            if (basisEntry.getKey().equals(maxCostObjectId)) {
                continue;
            }
            // The ratio itself is rounded to 10 places before it is applied to quantity and
            // amount.
            BigDecimal ratio = basisEntry.getValue().divide(totalBasis, QTY_SCALE, RoundingMode.HALF_UP);
            DynamicObject newEntry = newEntry(entries, srcEntry, basisEntry.getKey());
            BigDecimal allocQty = qty.multiply(ratio).setScale(QTY_SCALE, RoundingMode.HALF_UP);
            BigDecimal allocAmount = amount.multiply(ratio).setScale(amtScale, RoundingMode.HALF_UP);
            newEntry.set("qty", allocQty);
            newEntry.set("amount", allocAmount);
            restQty = restQty.subtract(allocQty);
            restAmount = restAmount.subtract(allocAmount);
            DynamicObjectCollection newSubEntries = newEntry.getDynamicObjectCollection("subentryentity");
            for (int i = 0; i < srcSubEntries.size(); i++) {
                DynamicObject srcSub = srcSubEntries.get(i);
                BigDecimal subQty = srcSub.getBigDecimal("subqty").multiply(ratio).setScale(QTY_SCALE,
                        RoundingMode.HALF_UP);
                BigDecimal subAmt = srcSub.getBigDecimal("standardamt").multiply(ratio).setScale(amtScale,
                        RoundingMode.HALF_UP);
                copySubEntry(newSubEntries.addNew(), srcSub, subQty, subAmt);
                restSubQty[i] = restSubQty[i].subtract(subQty);
                restSubAmt[i] = restSubAmt[i].subtract(subAmt);
            }
        }
        // 计划产量最大的成本核算对象承担尾差
        DynamicObject maxEntry = newEntry(entries, srcEntry, maxCostObjectId);
        // With only one cost object in the basis, the loop above does nothing and this row
        // receives the whole quantity, amount and sub-entry values.
        maxEntry.set("qty", restQty);
        maxEntry.set("amount", restAmount);
        DynamicObjectCollection maxSubEntries = maxEntry.getDynamicObjectCollection("subentryentity");
        for (int i = 0; i < srcSubEntries.size(); i++) {
            copySubEntry(maxSubEntries.addNew(), srcSubEntries.get(i), restSubQty[i], restSubAmt[i]);
        }
        logger.info(String.format("材料分配：分录%s数量%s、金额%s拆分到%s个成本核算对象", srcEntry.getPkValue(), qty, amount,
                basis.size()));
    }

    private static DynamicObject newEntry(DynamicObjectCollection entries, DynamicObject srcEntry, Long costObjectId) {
        DynamicObject newEntry = entries.addNew();
        newEntry.set("costobejctentry", costObjectId);
        newEntry.set("elemententry", srcEntry.getLong("elemententry"));
        newEntry.set("subelemententry", srcEntry.getLong("subelemententry"));
        return newEntry;
    }

    private static void copySubEntry(DynamicObject target, DynamicObject src, BigDecimal subQty, BigDecimal subAmt) {
        target.set("submaterial", src.getLong("submaterial"));
        target.set("element", src.getLong("element"));
        target.set("subelement", src.getLong("subelement"));
        target.set("submatverison", src.getLong("submatverison"));
        target.set("subauxpty", src.getLong("subauxpty"));
        target.set("resource", src.getLong("resource"));
        target.set("calcbasis", src.getString("calcbasis"));
        target.set("subentrykeycol", src.getString("subentrykeycol"));
        target.set("subentrykeycolid", src.getLong("subentrykeycolid"));
        target.set("subqty", subQty);
        target.set("standardamt", subAmt);
    }

    /**
     * 分配依据：分配单所属核算组织（及生产组织）本期已审核计划产量单的数量，按成本核算对象汇总，只取数量大于0的
     */
    private static Map<Long, BigDecimal> loadPlanQtyBasis(DynamicObject allocBill) {
        // LinkedHashMap keeps the query's costobject ordering, and that order decides the
        // tie-break in splitEntry.
        Map<Long, BigDecimal> basis = new LinkedHashMap<>(16);
        Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(allocBill.getLong("period"));
        // Without a resolvable start and end date, an empty basis is returned, which leaves the
        // bill unallocated.
        if (periodDates == null || periodDates[0] == null || periodDates[1] == null) {
            return basis;
        }
        // Only plan bills of the same accounting org with bill status C whose bizdate lies inside
        // the period, inclusive of both ends, are used.
        QFilter filter = new QFilter("accountorg", "=", allocBill.getLong("org"));
        filter.and("billstatus", "=", "C");
        filter.and("bizdate", ">=", periodDates[0]);
        filter.and("bizdate", "<=", periodDates[1]);
        // The production org narrows the filter only when the bill has one. The app number is
        // added only when it is non-blank.
        if (!CadEmptyUtils.isEmpty(allocBill.getLong("manuorg"))) {
            filter.and("manuorg", "=", allocBill.getLong("manuorg"));
        }
        String appNum = allocBill.getString("appnum");
        if (appNum != null && !appNum.trim().isEmpty()) {
            filter.and("appnum", "=", appNum);
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("MatAllocHelper.loadPlanQtyBasis", "cad_plannedoutputbill",
                "costobject,qty", filter.toArray(), "costobject")) {
            for (Row row : ds) {
                Long costObjectId = row.getLong("costobject");
                // Rows without a cost object are ignored rather than merged under an empty key.
                if (CadEmptyUtils.isEmpty(costObjectId)) {
                    continue;
                }
                // Several plan bills for the same cost object are summed, and a null qty counts as
                // 0.
                basis.merge(costObjectId, BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty")),
                        BigDecimal::add);
            }
        }
        // Non-positive totals are dropped after summing, so a cost object whose rows net to 0 or
        // below gets no share. This also keeps totalBasis in splitEntry above zero.
        basis.values().removeIf(qty -> qty.compareTo(BigDecimal.ZERO) <= 0);
        return basis;
    }

    private static int getAmtScale(Long currencyId) {
        if (CadEmptyUtils.isEmpty(currencyId)) {
            return DEFAULT_AMT_SCALE;
        }
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency",
                "amtprecision");
        // Uses the currency's amtprecision when the record exists. Otherwise it falls back to the
        // default of 10.
        return currency == null ? DEFAULT_AMT_SCALE : currency.getInt("amtprecision");
    }
}
