/*
 * Turns finish-settlement difference bills into audited standard cost difference bills, one per
 * source bill, where each source entry with a nonzero amount becomes one adjustment entry carrying
 * the source bill id in srcbillid. calCostBillService drives a batch: it gives unsaved source
 * bills an id and calls buildAdjustBill, which takes its header from newAuditedAdjustBill and its
 * business date from getPeriodEndDate. It then draws all bill numbers in one getAdjustBillNos call
 * and saves each adjustment bill on its own.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 完工结算差异推送成本调整
 * <p>
 * 把完工结算差异单（sca_finishdiffbill）推送为标准成本差异单（成本调整单，cal_stdcostdiffbill）：
 * 每张完工结算差异单生成一张已审核的标准成本差异单，差异单的每行分录生成一行调整分录，
 * 调整分录的来源单据（srcbillid）为完工结算差异单id，据此可以反查、删除关联的调整单。
 * </p>
 */
public class Diff2CostAdjust {

    private static final Log logger = LogFactory.getLog(Diff2CostAdjust.class);

    /** 标准成本差异单（成本调整单） */
    public static final String ENTITY_STDCOSTDIFFBILL = "cal_stdcostdiffbill";
    private static final String ENTRY_ENTITY = "entryentity";
    /** 单据状态：已审核 */
    public static final String BILL_STATUS_AUDITED = "C";
    /** 是否已生成凭证：否 */
    private static final String NOT_VOUCHER = "0";
    /** 凭证号为空 */
    private static final String EMPTY_VOUCHER_NUM = " ";

    /** 期间id -> 期间结束日期 */
    private final Map<Long, Date> periodEndDates = new HashMap<>(4);

    /**
     * 批量推送完工结算差异单，生成标准成本差异单并保存
     * <p>
     * 完工结算差异单还没有保存：没有id的（新单、已生成凭证单据的反向单）先分配id，
     * 调用方保存返回的差异单时沿用该id。没有分录或分录金额全为0的差异单不推送。
     * </p>
     *
     * @param finishDiffBills 待推送的完工结算差异单
     * @param createType      标准成本差异单的生成方式（来源类型），完工结算差异为 "Z"
     * @return 推送成功（已生成标准成本差异单）的完工结算差异单；没有时为空数组
     */
    public DynamicObject[] calCostBillService(DynamicObject[] finishDiffBills, String createType) {
        // srcBills and adjustBills are parallel: the bill at index i of one was built from the
        // bill at index i of the other, which the save loop and the bill number array rely on.
        List<DynamicObject> srcBills = new ArrayList<>(finishDiffBills.length);
        List<DynamicObject> adjustBills = new ArrayList<>(finishDiffBills.length);
        for (DynamicObject finishDiffBill : finishDiffBills) {
            // The id must exist before buildAdjustBill runs, since it is copied into every entry's
            // srcbillid; with 0 there the adjustment could not be traced back to its source. The
            // caller must save the source bill with this same id.
            if (finishDiffBill.getLong("id") == 0L) {
                finishDiffBill.set("id", ID.genLongId());
            }
            DynamicObject adjustBill = buildAdjustBill(finishDiffBill, createType);
            // null means no entries or only zero amounts; such a bill is left out of the result
            // but keeps the id assigned above.
            if (adjustBill == null) {
                logger.info(String.format("完工结算差异单 %s 没有差异金额，不生成标准成本差异单", finishDiffBill.getString("billno")));
                continue;
            }
            srcBills.add(finishDiffBill);
            adjustBills.add(adjustBill);
        }
        if (adjustBills.isEmpty()) {
            return new DynamicObject[0];
        }

        // Numbers are drawn only for bills that will be saved, and billNos[i] goes to the
        // adjustment bill at index i; a number whose save then fails is not reused here.
        String[] billNos = getAdjustBillNos(adjustBills.size());
        List<DynamicObject> successBills = new ArrayList<>(adjustBills.size());
        for (int i = 0; i < adjustBills.size(); i++) {
            DynamicObject adjustBill = adjustBills.get(i);
            DynamicObject srcBill = srcBills.get(i);
            adjustBill.set("billno", billNos[i]);
            try {
                // Saving one bill per call means a failure drops only that bill's source from the
                // result; e.g. with three bills where the second save throws, the first and third
                // sources are returned.
                SaveServiceHelper.save(new DynamicObject[] {adjustBill});
                successBills.add(srcBill);
            } catch (RuntimeException e) {
                logger.error(String.format("完工结算差异单 %s 生成标准成本差异单失败：%s", srcBill.getString("billno"), e.getMessage()));
                logger.error(e);
            }
        }
        logger.info(String.format("完工结算差异推送成本调整：待推送 %s 张，生成标准成本差异单 %s 张", finishDiffBills.length,
                successBills.size()));
        return successBills.toArray(new DynamicObject[0]);
    }

    /**
     * 按一张完工结算差异单构建标准成本差异单（未保存）
     *
     * @return 标准成本差异单；差异单没有非0金额的分录时返回 null
     */
    private DynamicObject buildAdjustBill(DynamicObject finishDiffBill, String createType) {
        DynamicObjectCollection srcEntries = finishDiffBill.getDynamicObjectCollection(ENTRY_ENTITY);
        if (srcEntries.isEmpty()) {
            return null;
        }
        long srcBillId = finishDiffBill.getLong("id");
        long periodId = finishDiffBill.getLong("period");
        // All adjustment bills of one period share the period end as business date; the current
        // time is used only when the period cannot be loaded.
        DynamicObject adjustBill = newAuditedAdjustBill(finishDiffBill.getLong("org"), finishDiffBill.getLong("costaccount"),
                periodId, finishDiffBill.getLong("currency"), getPeriodEndDate(periodId, TimeServiceHelper.now()), createType);

        BigDecimal totalAmount = BigDecimal.ZERO;
        DynamicObjectCollection entries = adjustBill.getDynamicObjectCollection(ENTRY_ENTITY);
        for (DynamicObject srcEntry : srcEntries) {
            BigDecimal amount = srcEntry.getBigDecimal("amount");
            // compareTo, not equals, so 0, 0.00 and any other zero scale count as zero;
            // BigDecimal.equals would treat 0.00 as different from ZERO.
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            entry.set("srcbillid", srcBillId);
            entry.set("invbillid", 0L);
            // Cost object, cost center, material and aux property come from the source header and
            // repeat on every entry; difference type, element, sub-element and amount come from
            // each source entry.
            entry.set("costobject", finishDiffBill.getLong("costobject"));
            entry.set("costcenter", finishDiffBill.getLong("costcenter"));
            entry.set("material", finishDiffBill.getLong("material"));
            entry.set("auxpty", finishDiffBill.getLong("auxpty"));
            entry.set("difftype", srcEntry.getString("difftype"));
            entry.set("element", srcEntry.getLong("element"));
            entry.set("subelement", srcEntry.getLong("subelement"));
            entry.set("amount", amount);
            // Example: source amounts 100, 0 and -30 give two entries and a header amount of 70.
            totalAmount = totalAmount.add(amount);
        }
        // Reached when every source amount was zero; the bill built above is dropped unsaved.
        if (entries.isEmpty()) {
            return null;
        }
        adjustBill.set("amount", totalAmount);
        return adjustBill;
    }

    /**
     * 新建已审核、未生成凭证的标准成本差异单（未保存，没有单据编号和分录）
     *
     * @param createType 生成方式（来源类型）
     */
    public static DynamicObject newAuditedAdjustBill(Long orgId, Long costAccountId, Long periodId, Long currencyId,
            Date bizDate, String createType) {
        DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject(ENTITY_STDCOSTDIFFBILL);
        adjustBill.set("id", ID.genLongId());
        adjustBill.set("org", orgId);
        adjustBill.set("costaccount", costAccountId);
        adjustBill.set("period", periodId);
        adjustBill.set("currency", currencyId);
        adjustBill.set("bizdate", bizDate);
        adjustBill.set("createtype", createType);
        adjustBill.set("billstatus", BILL_STATUS_AUDITED);
        adjustBill.set("isvoucher", NOT_VOUCHER);
        adjustBill.set("vouchernum", EMPTY_VOUCHER_NUM);
        return adjustBill;
    }

    /**
     * 一批标准成本差异单的单据编号
     */
    public static String[] getAdjustBillNos(int count) {
        return CodeRuleServiceHelper.getBatchNumber(ENTITY_STDCOSTDIFFBILL,
                BusinessDataServiceHelper.newDynamicObject(ENTITY_STDCOSTDIFFBILL), "", count);
    }

    /**
     * 期间结束日期（标准成本差异单的业务日期），取不到时用当前日期
     */
    private Date getPeriodEndDate(long periodId, Date defaultDate) {
        // HashMap.computeIfAbsent stores nothing when the function returns null, so a period that
        // cannot be loaded is queried again on every call, while a found period is loaded once per
        // instance.
        Date endDate = periodEndDates.computeIfAbsent(periodId, id -> {
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_period", "enddate");
            return period == null ? null : period.getDate("enddate");
        });
        return endDate == null ? defaultDate : endDate;
    }
}
