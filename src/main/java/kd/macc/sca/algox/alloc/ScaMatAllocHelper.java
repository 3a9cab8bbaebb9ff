/*
 * Turns material-use collection entries into allocated sca_matalloc bills, one bill per usable
 * entry, for each cost account in turn. allocCostAccount reads the entries and fills in any
 * missing material cost info. It then loads a standard unit cost and cost element per cost info,
 * deletes earlier bills built from the same entries in that account and period, and builds and
 * saves the new bills. Each bill's amount is the use quantity times the standard unit cost.
 * toAlloc adds up the bills built per account and reports the total as a string.
 */
package kd.macc.sca.algox.alloc;

import static kd.macc.sca.common.costcalc.CalcResultEntryRow.nvl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 材料耗用自动分配：把材料耗用归集单（sca_matusecollect）的分录分配到成本核算对象，生成已分配的材料耗用分配单（sca_matalloc）。
 * <p>
 * 每行耗用归集分录生成一张分配单：表头为耗用的物料及其物料成本信息，分录为成本核算对象及其耗用数量、按标准单位成本计算的金额。
 * 分配单分录记录来源耗用归集分录（srcentryid）；同一账簿同一期间重新分配时，先删除这些耗用分录以前生成的分配单。
 */
public class ScaMatAllocHelper {

    private static final Log logger = LogFactory.getLog(ScaMatAllocHelper.class);

    private static final String ENTITY_MATUSECOLLECT = "sca_matusecollect";
    private static final String ENTITY_MATALLOC = "sca_matalloc";

    /** 分配状态：已分配 */
    private static final String ALLOC_STATUS_ALLOCATED = "2";

    /**
     * Key in the result's reason map under which the total count of created bills is stored.
     */
    private static final String KEY_SUCCESS_QTY = "successQty";

    /**
     * 按成本账簿分配材料耗用
     *
     * @param costAccounts 每个成本账簿一组参数：matUseBillIds（耗用归集分录id）、org、costaccountId、costaccountnum、
     *                     currencyId、amtprecision、costtypeId、useMatVer、currentperiodId、appnum、autoFinishCalc
     * @param appNum       应用编码
     * @return 分配结果，原因表 successQty 为成功分配的耗用分录数（字符串）
     */
    public static AllocResult toAlloc(List<Map<String, Object>> costAccounts, String appNum) {
        AllocResult result = new AllocResult();
        int successQty = 0;
        // Cost accounts are handled one after another, and each one saves its own bills
        // independently of the others.
        for (Map<String, Object> costAccount : costAccounts) {
            successQty += allocCostAccount(costAccount, appNum);
        }
        result.getReasonMap().put(KEY_SUCCESS_QTY, String.valueOf(successQty));
        return result;
    }

    /**
     * 分配一个成本账簿的材料耗用
     *
     * @return 成功分配的耗用分录数
     */
    @SuppressWarnings("unchecked")
    private static int allocCostAccount(Map<String, Object> param, String appNum) {
        // Each value is cast directly. amtprecision and useMatVer are unboxed, so they must be
        // present, or a NullPointerException is thrown.
        Set<Long> matUseEntryIds = (Set<Long>) param.get("matUseBillIds");
        Long orgId = (Long) param.get("org");
        Long costAccountId = (Long) param.get("costaccountId");
        Long periodId = (Long) param.get("currentperiodId");
        Long currencyId = (Long) param.get("currencyId");
        int amtPrecision = (Integer) param.get("amtprecision");
        boolean useMatVer = (Boolean) param.get("useMatVer");

        // The steps must run in this order. Cost info must be filled before standard costs are
        // looked up, because loadStdCosts keys on matCostInfoId.
        List<MatUseEntry> useEntries = loadMatUseEntries(matUseEntryIds);
        // 没有物料成本信息的耗用，按物料（辅助属性、版本）取最新的物料成本信息
        fillMatCostInfo(useEntries, useMatVer);
        Map<Long, MatStdCost> stdCosts = loadStdCosts(useEntries);

        // Old bills for all requested entries are deleted before the skip check below. An entry
        // that is now skipped therefore loses its earlier bill and gets no new one.
        deleteOldAlloc(costAccountId, periodId, matUseEntryIds);

        List<DynamicObject> allocBills = new ArrayList<>(useEntries.size());
        int failQty = 0;
        for (MatUseEntry useEntry : useEntries) {
            // Entries without a cost object or material, or with zero quantity, are only counted
            // and logged.
            if (CadEmptyUtils.isEmpty(useEntry.costObjectId) || CadEmptyUtils.isEmpty(useEntry.materialId)
                    || useEntry.qty.compareTo(BigDecimal.ZERO) == 0) {
                failQty++;
                logger.info(String.format("材料耗用分配：耗用分录%s没有成本核算对象、物料或数量，不分配", useEntry.entryId));
                continue;
            }
            MatStdCost stdCost = stdCosts.get(useEntry.matCostInfoId);
            // Without a standard cost, the unit cost is 0. The bill is still created, with zero
            // amount and zero element ids.
            BigDecimal unitCost = stdCost == null ? BigDecimal.ZERO : stdCost.unitCost;
            // For example, qty 3 × unit cost 1.2345 = 3.7035, which rounds HALF_UP to 3.70 at
            // precision 2.
            BigDecimal amount = useEntry.qty.multiply(unitCost).setScale(amtPrecision, RoundingMode.HALF_UP);

            DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject(ENTITY_MATALLOC);
            // The id is generated up front, so the bill has its key before it is saved.
            allocBill.set("id", DBServiceHelper.genGlobalLongId());
            allocBill.set("org", orgId);
            allocBill.set("manuorg", useEntry.manuOrgId);
            allocBill.set("costaccount", costAccountId);
            allocBill.set("currency", currencyId);
            allocBill.set("period", periodId);
            allocBill.set("bizdate", useEntry.bookDate);
            allocBill.set("appnum", appNum);
            allocBill.set("allocstatus", ALLOC_STATUS_ALLOCATED);
            allocBill.set("costobject", useEntry.costObjectId);
            allocBill.set("material", useEntry.materialId);
            // The material version is stored only when material versions are enabled for the
            // account. Otherwise it is 0.
            allocBill.set("matversion", useMatVer ? useEntry.matVersionId : Long.valueOf(0L));
            allocBill.set("auxpty", useEntry.auxptyId);
            allocBill.set("matcostinfo", useEntry.matCostInfoId);
            // Falls back to an empty string and 0 when no standard cost was found.
            allocBill.set("keycol", stdCost == null ? "" : stdCost.keycol);
            allocBill.set("keycolid", stdCost == null ? Long.valueOf(0L) : stdCost.keycolId);
            allocBill.set("calckeycol", 0L);

            DynamicObjectCollection allocEntries = allocBill.getDynamicObjectCollection("entryentity");
            DynamicObject allocEntry = allocEntries.addNew();
            allocEntry.set("costobejctentry", useEntry.costObjectId);
            allocEntry.set("qty", useEntry.qty);
            allocEntry.set("amount", amount);
            allocEntry.set("elemententry", stdCost == null ? Long.valueOf(0L) : stdCost.elementId);
            allocEntry.set("subelemententry", stdCost == null ? Long.valueOf(0L) : stdCost.subElementId);
            // srcentryid links the bill back to its source entry. deleteOldAlloc uses it on the
            // next run to find the bills to replace.
            allocEntry.set("srcentryid", useEntry.entryId);
            allocBills.add(allocBill);
        }
        if (!allocBills.isEmpty()) {
            SaveServiceHelper.save(allocBills.toArray(new DynamicObject[0]));
        }
        logger.info(String.format("材料耗用分配：成本账簿%s（%s），期间%s，耗用分录%s行，生成分配单%s张，未分配%s行", costAccountId,
                param.get("costaccountnum"), periodId, useEntries.size(), allocBills.size(), failQty));
        // The returned count is the number of bills created, not the number of entries read.
        return allocBills.size();
    }

    /**
     * 读取耗用归集分录
     */
    private static List<MatUseEntry> loadMatUseEntries(Set<Long> matUseEntryIds) {
        List<MatUseEntry> useEntries = new ArrayList<>(matUseEntryIds.size());
        // Filters on the entry id, so each row is one collection entry together with its header's
        // production org and book date.
        QFilter filter = new QFilter("entryentity.id", "in", matUseEntryIds);
        String selectFields = "id,manuorg,bookdate,entryentity.id entryid,entryentity.costobject costobject,"
                + "entryentity.material material,entryentity.matversion matversion,entryentity.auxpty auxpty,"
                + "entryentity.qty qty,entryentity.matcostinfo matcostinfo";
        try (DataSet ds = QueryServiceHelper.queryDataSet("ScaMatAllocHelper.loadMatUseEntries", ENTITY_MATUSECOLLECT,
                selectFields, filter.toArray(), null)) {
            for (Row row : ds) {
                MatUseEntry useEntry = new MatUseEntry();
                useEntry.entryId = row.getLong("entryid");
                useEntry.manuOrgId = row.getLong("manuorg");
                useEntry.bookDate = row.getDate("bookdate");
                useEntry.costObjectId = row.getLong("costobject");
                useEntry.materialId = row.getLong("material");
                useEntry.matVersionId = row.getLong("matversion");
                useEntry.auxptyId = row.getLong("auxpty");
                // A null quantity becomes 0, which the zero-qty check in allocCostAccount then
                // skips.
                useEntry.qty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty"));
                useEntry.matCostInfoId = row.getLong("matcostinfo");
                useEntries.add(useEntry);
            }
        }
        return useEntries;
    }

    /**
     * 为没有物料成本信息的耗用取物料成本信息：同物料、辅助属性（启用物料版本时还要同版本）中创建时间最新的一条
     */
    private static void fillMatCostInfo(List<MatUseEntry> useEntries, boolean useMatVer) {
        Set<Long> materialIds = new HashSet<>(16);
        for (MatUseEntry useEntry : useEntries) {
            // Only entries that have a material but no cost info trigger the lookup. The query
            // covers all of their materials at once.
            if (CadEmptyUtils.isEmpty(useEntry.matCostInfoId) && !CadEmptyUtils.isEmpty(useEntry.materialId)) {
                materialIds.add(useEntry.materialId);
            }
        }
        if (materialIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("material", "in", materialIds);
        DynamicObjectCollection matCostInfos = QueryServiceHelper.query("cad_matcostinfo",
                "id,material,matversion,auxpty,createtime", filter.toArray(), "createtime desc");
        for (MatUseEntry useEntry : useEntries) {
            if (!CadEmptyUtils.isEmpty(useEntry.matCostInfoId) || CadEmptyUtils.isEmpty(useEntry.materialId)) {
                continue;
            }
            for (DynamicObject matCostInfo : matCostInfos) {
                // The auxiliary property must match, with nvl applied to the entry's value. The
                // version is compared only when material versions are in use.
                if (useEntry.materialId.longValue() != matCostInfo.getLong("material")
                        || nvl(useEntry.auxptyId) != matCostInfo.getLong("auxpty")) {
                    continue;
                }
                if (useMatVer && nvl(useEntry.matVersionId) != matCostInfo.getLong("matversion")) {
                    continue;
                }
                useEntry.matCostInfoId = matCostInfo.getLong("id");
                // The search stops at the first match. An entry with no match keeps an empty
                // matCostInfoId and gets no standard cost.
                break;
            }
        }
    }

    /**
     * 物料成本信息的标准单位成本与成本要素：优先取有效的卷算结果（主数据、分项类型2/3，∑单价×单位用量），
     * 没有时取物料成本信息的标准成本之和；成本要素取金额最大的一项
     */
    private static Map<Long, MatStdCost> loadStdCosts(List<MatUseEntry> useEntries) {
        Map<Long, MatStdCost> stdCosts = new HashMap<>(16);
        Set<Long> matCostIds = new HashSet<>(16);
        for (MatUseEntry useEntry : useEntries) {
            if (!CadEmptyUtils.isEmpty(useEntry.matCostInfoId)) {
                matCostIds.add(useEntry.matCostInfoId);
            }
        }
        if (matCostIds.isEmpty()) {
            return stdCosts;
        }
        // Effective results are restricted to main-data rows whose entry data type is 2 or 3.
        QFilter effFilter = new QFilter("matcostid", "in", matCostIds);
        effFilter.and("entryentity.datatype", "in", new String[]{"2", "3"});
        effFilter.and("ismaindata", "=", 1);
        try (DataSet effDs = QueryServiceHelper.queryDataSet("ScaMatAllocHelper.loadEffectiveResult",
                "cad_calceffectiveresult", "matcostid,keycol,keycolid,entryentity.element element,"
                        + "entryentity.subelement subelement,entryentity.stdprice stdprice,entryentity.qty qty",
                effFilter.toArray(), null)) {
            for (Row row : effDs) {
                // Each row contributes stdprice × qty. For example, rows of 2.00 × 1 under element
                // E1 and 1.00 × 5 under E2 give unit cost 7.00 and element E2.
                BigDecimal itemCost = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("stdprice"))
                        .multiply(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty")));
                // keycol and keycolid come from the first row seen for each cost info id. Later
                // rows only add items.
                stdCosts.computeIfAbsent(row.getLong("matcostid"),
                        k -> new MatStdCost(row.getString("keycol"), row.getLong("keycolid")))
                        .addItem(itemCost, row.getLong("element"), row.getLong("subelement"));
            }
        }
        // Only ids with no effective result fall back to the cost info's own standard costs, so
        // the two sources are never mixed for one id.
        Set<Long> noEffIds = new HashSet<>(matCostIds);
        noEffIds.removeAll(stdCosts.keySet());
        if (noEffIds.isEmpty()) {
            return stdCosts;
        }
        QFilter infoFilter = new QFilter("id", "in", noEffIds);
        try (DataSet infoDs = QueryServiceHelper.queryDataSet("ScaMatAllocHelper.loadMatCostInfo", "cad_matcostinfo",
                "id,keycol,keycolid,entryentity.element element,entryentity.subelement subelement,"
                        + "entryentity.standardcost standardcost",
                infoFilter.toArray(), null)) {
            for (Row row : infoDs) {
                stdCosts.computeIfAbsent(row.getLong("id"),
                        k -> new MatStdCost(row.getString("keycol"), row.getLong("keycolid")))
                        .addItem(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("standardcost")),
                                row.getLong("element"), row.getLong("subelement"));
            }
        }
        return stdCosts;
    }

    /**
     * 删除本账簿本期由这些耗用分录生成过的分配单
     */
    private static void deleteOldAlloc(Long costAccountId, Long periodId, Set<Long> matUseEntryIds) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        // Matches any bill with at least one entry whose srcentryid is among the requested
        // entries, within this cost account and period.
        filter.and("entryentity.srcentryid", "in", matUseEntryIds);
        Set<Long> oldAllocIds;
        try (DataSet ds = QueryServiceHelper.queryDataSet("ScaMatAllocHelper.deleteOldAlloc", ENTITY_MATALLOC, "id",
                filter.toArray(), null)) {
            oldAllocIds = ScaCalcHelper.getLongIdSetFromDs(ds, "id", false);
        }
        if (!oldAllocIds.isEmpty()) {
            // The delete goes through the entity's metadata, the same type the new bills are saved
            // under afterwards.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_MATALLOC), oldAllocIds.toArray());
            logger.info(String.format("材料耗用分配：删除重新分配前的分配单%s张", oldAllocIds.size()));
        }
    }

    /**
     * 一行材料耗用归集分录
     */
    private static class MatUseEntry {
        private Long entryId;
        private Long manuOrgId;
        private Date bookDate;
        private Long costObjectId;
        private Long materialId;
        private Long matVersionId;
        private Long auxptyId;
        /**
         * Defaults to zero for entries that were never loaded from a row.
         */
        private BigDecimal qty = BigDecimal.ZERO;
        private Long matCostInfoId;
    }

    /**
     * 物料成本信息的标准单位成本
     */
    private static class MatStdCost {
        private final String keycol;
        private final Long keycolId;
        private BigDecimal unitCost = BigDecimal.ZERO;
        /**
         * Holds the largest item seen so far. It is null until the first item, so the first item
         * always sets the element.
         */
        private BigDecimal maxItemCost;
        private Long elementId = 0L;
        private Long subElementId = 0L;

        MatStdCost(String keycol, Long keycolId) {
            this.keycol = keycol;
            // A null keycolId is stored as 0, so it can be written to the bill without a null
            // check.
            this.keycolId = keycolId == null ? Long.valueOf(0L) : keycolId;
        }

        void addItem(BigDecimal itemCost, Long elementId, Long subElementId) {
            unitCost = unitCost.add(itemCost);
            // The comparison is strictly greater-than, so on equal item costs the element of the
            // earlier item is kept.
            if (maxItemCost == null || itemCost.compareTo(maxItemCost) > 0) {
                maxItemCost = itemCost;
                this.elementId = elementId == null ? Long.valueOf(0L) : elementId;
                this.subElementId = subElementId == null ? Long.valueOf(0L) : subElementId;
            }
        }
    }
}
