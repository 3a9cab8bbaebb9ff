/*
 * Turns audited unabsorbed-overhead difference bills for one org, cost account and period into
 * audited standard-cost-difference adjustment bills, one adjustment bill per difference bill.
 * unabsorbFeeToCalNotCheck merges the two cost-object sets from the arguments. loadUnabsorbDiffs
 * then reads the matching entry rows that have no voucher, grouped by bill id, and
 * loadPushedDiffIds drops bills already cited as a source by an adjustment bill. The remaining
 * bills are built in memory with bill numbers fetched in advance and saved in one batch.
 * Zero-amount rows are left out, and a bill with no rows left is not saved.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.Diff2CostAdjust;

/**
 * 制造费用未吸收辅助类
 */
public class MfgUnAbsorbFeeHelper {

    private static final Log logger = LogFactory.getLog(MfgUnAbsorbFeeHelper.class);

    private static final String ENTITY_UNABSORBDIFF = "sca_unabsorbdiff";

    /** 未吸收费用差异 */
    private static final String DIFF_TYPE_UNABSORB = "4";
    /** 成本调整单生成方式：未吸收费用差异自动调整 */
    private static final String CREATE_TYPE_UNABSORB = "R";

    /**
     * 把本期本批成本核算对象的未吸收费用差异单（sca_unabsorbdiff，差异类型4，已审核、未出凭证）
     * 直接下推为已审核的标准成本差异单（成本调整单 cal_stdcostdiffbill，生成方式 R），不做提交前的检查。
     * 每张差异单生成一张成本调整单，分录按差异单分录逐行生成，来源单据为差异单；已下推过的差异单不再下推。
     *
     * @param args 计算参数：核算组织、成本账簿、期间、币别，成本核算对象（costObjects、unAbCostObjects）
     */
    public static void unabsorbFeeToCalNotCheck(CalcDataArgs args) {
        // Org, cost account and period are each a filter in the difference-bill query, so if any
        // of them is empty nothing is read or saved.
        if (CadEmptyUtils.isEmpty(args.getOrgId()) || CadEmptyUtils.isEmpty(args.getCostAcctId())
                || CadEmptyUtils.isEmpty(args.getPeriodId())) {
            return;
        }
        // The calc-object set is copied before the unabsorbed set is added, so neither argument
        // set changes and duplicates collapse. Both getters must return non-null sets here.
        Set<Long> costObjectIds = new HashSet<>(args.getCostObjects());
        costObjectIds.addAll(args.getUnAbCostObjects());
        if (costObjectIds.isEmpty()) {
            logger.info("未吸收费用自动调整：没有成本核算对象，不处理");
            return;
        }
        Map<Long, List<DiffEntry>> diffBillRows = loadUnabsorbDiffs(args, costObjectIds);
        if (diffBillRows.isEmpty()) {
            logger.info("未吸收费用自动调整：没有需要调整的未吸收费用差异单");
            return;
        }
        // Removing through keySet() also deletes the map entries. Only bills that no adjustment
        // bill cites as a source are kept, so a rerun does not push the same difference bill
        // twice.
        diffBillRows.keySet().removeAll(loadPushedDiffIds(diffBillRows.keySet()));
        if (diffBillRows.isEmpty()) {
            logger.info("未吸收费用自动调整：未吸收费用差异单均已生成成本调整单");
            return;
        }
        // 业务日期：期间结束日期，没有时取当前时间
        Date bizDate = args.getEndDate() == null ? TimeServiceHelper.now() : args.getEndDate();
        // One number is reserved per remaining difference bill, in the map's id order. index
        // advances for every bill, including those skipped below for having only zero rows.
        String[] billNos = Diff2CostAdjust.getAdjustBillNos(diffBillRows.size());
        List<DynamicObject> costAdjustBills = new ArrayList<>(diffBillRows.size());
        int index = 0;
        for (Map.Entry<Long, List<DiffEntry>> entry : diffBillRows.entrySet()) {
            Long diffBillId = entry.getKey();
            List<DiffEntry> rows = entry.getValue();
            // Every list holds at least one row, because a list is only created when a row is
            // added. The first row supplies the currency when the arguments have none.
            DiffEntry head = rows.get(0);
            DynamicObject bill = Diff2CostAdjust.newAuditedAdjustBill(args.getOrgId(), args.getCostAcctId(),
                    args.getPeriodId(), CadEmptyUtils.isEmpty(args.getCurrencyId()) ? head.currencyId : args.getCurrencyId(),
                    bizDate, CREATE_TYPE_UNABSORB);
            bill.set("billno", billNos[index++]);
            DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("entryentity");
            BigDecimal totalAmount = BigDecimal.ZERO;
            for (DiffEntry row : rows) {
                BigDecimal amount = row.amount;
                // compareTo treats 0 and 0.00 as equal, whereas equals() would not, so both count
                // as zero and are skipped.
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                DynamicObject billEntry = billEntries.addNew();
                // loadPushedDiffIds reads this same source field to find bills that were already
                // pushed.
                billEntry.set("srcbillid", diffBillId);
                billEntry.set("invbillid", 0L);
                billEntry.set("difftype", DIFF_TYPE_UNABSORB);
                billEntry.set("costcenter", row.costCenterId);
                billEntry.set("costobject", row.costObjectId);
                billEntry.set("element", row.elementId);
                billEntry.set("subelement", row.subElementId);
                billEntry.set("amount", amount);
                totalAmount = totalAmount.add(amount);
            }
            if (billEntries.isEmpty()) {
                continue;
            }
            // The header amount is the sum of the kept rows. For example, rows of 120.50, 0 and
            // -20.50 give two entries and a header amount of 100.00.
            bill.set("amount", totalAmount);
            costAdjustBills.add(bill);
        }
        if (!costAdjustBills.isEmpty()) {
            // When every bill was dropped, no save is made and the log below reports 0.
            SaveServiceHelper.save(costAdjustBills.toArray(new DynamicObject[0]));
        }
        logger.info(String.format("未吸收费用自动调整：核算组织 %s，成本账簿 %s，期间 %s，生成成本调整单 %s 张", args.getOrgId(),
                args.getCostAcctId(), args.getPeriodId(), costAdjustBills.size()));
    }

    /**
     * 本期本批成本核算对象已审核、未出凭证的未吸收费用差异单分录，按差异单分组
     */
    private static Map<Long, List<DiffEntry>> loadUnabsorbDiffs(CalcDataArgs args, Set<Long> costObjectIds) {
        Map<Long, List<DiffEntry>> diffBillRows = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAcctId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("difftype", "=", DIFF_TYPE_UNABSORB);
        filter.and("billstatus", "=", Diff2CostAdjust.BILL_STATUS_AUDITED);
        filter.and("costobject", "in", costObjectIds);
        String selectFields = "id,currency,costcenter,costobject,vouchernum,"
                + "entryentity.element element,entryentity.subelement subelement,entryentity.amount amount";
        try (DataSet ds = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeHelper.loadUnabsorbDiffs",
                ENTITY_UNABSORBDIFF, selectFields, filter.toArray(), "id")) {
            for (Row row : ds) {
                String voucherNum = row.getString("vouchernum");
                // A non-blank voucher number marks a bill that already has a voucher, so its rows
                // are skipped. A null or whitespace-only number keeps the row.
                if (voucherNum != null && !voucherNum.trim().isEmpty()) {
                    continue;
                }
                DiffEntry diffEntry = new DiffEntry();
                diffEntry.currencyId = row.getLong("currency");
                diffEntry.costCenterId = row.getLong("costcenter");
                diffEntry.costObjectId = row.getLong("costobject");
                diffEntry.elementId = row.getLong("element");
                diffEntry.subElementId = row.getLong("subelement");
                diffEntry.amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("amount"));
                // Rows are grouped by the header id taken from the flat header-plus-entry query. A
                // LinkedHashMap keeps the query's id order, and that order fixes which reserved
                // number each bill gets.
                diffBillRows.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(diffEntry);
            }
        }
        return diffBillRows;
    }

    /**
     * 已生成成本调整单的未吸收费用差异单
     */
    private static Set<Long> loadPushedDiffIds(Set<Long> diffBillIds) {
        // Any adjustment bill whose entries cite one of these ids as a source makes that
        // difference bill count as pushed.
        QFilter filter = new QFilter("entryentity.srcbillid", "in", diffBillIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeHelper.loadPushedDiffIds",
                Diff2CostAdjust.ENTITY_STDCOSTDIFFBILL, "entryentity.srcbillid srcbillid", filter.toArray(), null)) {
            return ScaCalcHelper.getLongIdSetFromDs(ds, "srcbillid", false);
        }
    }

    /**
     * 未吸收费用差异单的一行分录
     */
    private static class DiffEntry {
        private Long currencyId;
        private Long costCenterId;
        private Long costObjectId;
        private Long elementId;
        private Long subElementId;
        private BigDecimal amount;
    }
}
