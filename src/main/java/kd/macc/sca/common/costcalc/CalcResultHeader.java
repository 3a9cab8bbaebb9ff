/*
 * Represents a calculation result bill header whose fields are read and written through
 * EntityDataBean by property name. Result entries and unabsorbed overhead entries are kept in two
 * in-memory lists. The add methods create rows with fresh ids, link them to the current header id
 * and give them sequence numbers. setId later relinks every existing row. The total row is found
 * among the entries by type "5" and cached. Amount getters read it and give 0 when there is none.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.id.ID;

/**
 * 计算结果单单头，实体 sca_calcresult（表 t_sca_calcresult）
 * <p>
 * 单头经ORM保存；分录（{@link CalcResultEntryRow}，entryentity）与制费未吸收分录（{@link CalcResultMfgEntryRow}，unabsorbentry）
 * 保存在本对象的内存列表中，由计算动作以SQL批量写入，保存单头时不写分录。
 * </p>
 */
public class CalcResultHeader extends EntityDataBean {

    private static final String KEY_ID = "id";
    private static final String BILL_NO = "billno";
    private static final String ORG = "org";
    private static final String COST_ACCOUNT = "costaccount";
    private static final String COST_CENTER = "costcenter";
    private static final String CURRENCY = "currency";
    private static final String PERIOD = "period";
    private static final String COST_OBJECT = "costobject";
    private static final String BIZ_DATE = "bizdate";
    private static final String BILL_STATUS = "billstatus";
    private static final String BIZ_STATUS = "bizstatus";
    private static final String MODIFIER = "modifier";
    private static final String MODIFY_TIME = "modifytime";

    /** 计算类型：合计行 */
    private static final String CAL_TYPE_TOTAL = "5";

    /** 计算结果分录（内存，SQL写入） */
    private final List<CalcResultEntryRow> entryRows = new ArrayList<>(32);
    /** 制费未吸收分录（内存，SQL写入） */
    private final List<CalcResultMfgEntryRow> mfgEntryRows = new ArrayList<>(16);
    /** 合计行 */
    private CalcResultEntryRow totalRow;

    public CalcResultHeader() {
        super(CalcResultHeader.class);
    }

    /**
     * 计算结果单的数据实体类型（sca_calcresult）
     */
    public static IDataEntityType getDataEntityType() {
        return OrmUtils.getDataEntityType(CalcResultHeader.class);
    }

    public Long getId() {
        return getLongValue(KEY_ID);
    }

    /**
     * 设置单头id，已有分录的表头id随之更新
     */
    public void setId(Long id) {
        // Rows already added are relinked to the new header id. Rows added afterwards pick up
        // getId() at creation, so setting the id before or after adding rows gives the same links.
        setValue(KEY_ID, id);
        for (CalcResultEntryRow row : entryRows) {
            row.setId(id);
        }
        for (CalcResultMfgEntryRow row : mfgEntryRows) {
            row.setId(id);
        }
    }

    public void setBillNo(String billNo) {
        setValue(BILL_NO, billNo);
    }

    /**
     * 核算组织
     */
    public Long getOrg() {
        return getLongValue(ORG);
    }

    public void setOrg(Long org) {
        setValue(ORG, org);
    }

    /**
     * 成本账簿
     */
    public Long getCostAccount() {
        return getLongValue(COST_ACCOUNT);
    }

    public void setCostAccount(Long costAccount) {
        setValue(COST_ACCOUNT, costAccount);
    }

    /**
     * 成本中心
     */
    public Long getCostCenter() {
        return getLongValue(COST_CENTER);
    }

    public void setCostCenter(Long costCenter) {
        setValue(COST_CENTER, costCenter);
    }

    /**
     * 币别
     */
    public void setCurrency(Long currency) {
        setValue(CURRENCY, currency);
    }

    /**
     * 会计期间
     */
    public Long getPeriod() {
        return getLongValue(PERIOD);
    }

    public void setPeriod(Long period) {
        setValue(PERIOD, period);
    }

    /**
     * 成本核算对象
     */
    public Long getCostObject() {
        return getLongValue(COST_OBJECT);
    }

    public void setCostObject(Long costObject) {
        setValue(COST_OBJECT, costObject);
    }

    /**
     * 业务日期
     */
    public void setBizDate(Date bizDate) {
        setValue(BIZ_DATE, bizDate);
    }

    /**
     * 单据状态：A 暂存，C 已审核
     */
    public void setBillStatus(String billStatus) {
        setValue(BILL_STATUS, billStatus);
    }

    /**
     * 业务状态：A 未结算，B 已结算
     */
    public void setBizStatus(String bizStatus) {
        setValue(BIZ_STATUS, bizStatus);
    }

    public void setModifier(Long modifier) {
        setValue(MODIFIER, modifier);
    }

    public void setModifyTime(Date modifyTime) {
        setValue(MODIFY_TIME, modifyTime);
    }

    /**
     * 计算结果分录（内存列表，可修改）
     */
    public List<CalcResultEntryRow> getEntryRows() {
        return entryRows;
    }

    /**
     * 新增一行计算结果分录：分配分录id，行号接在已有分录的最大行号之后，关联本单头
     */
    public CalcResultEntryRow addNew() {
        CalcResultEntryRow row = new CalcResultEntryRow();
        row.setEntryId(ID.genLongId());
        row.setId(getId());
        entryRows.add(row);
        // The sequence is one more than the highest sequence already in the list, so gaps left by
        // removed rows are not refilled.
        row.setSeq(entryRows.stream().mapToInt(CalcResultEntryRow::getSeq).max().orElse(0) + 1);
        return row;
    }

    /**
     * 制费未吸收分录（内存列表，可修改）
     */
    public List<CalcResultMfgEntryRow> getMfgEntryRows() {
        return mfgEntryRows;
    }

    /**
     * 新增一行制费未吸收分录：分配分录id与行号，关联本单头
     *
     * @param type 类型：1 子要素明细，5 产品汇总
     */
    public CalcResultMfgEntryRow addMfgFeeEntry(String type) {
        CalcResultMfgEntryRow row = new CalcResultMfgEntryRow();
        row.setEntryId(ID.genLongId());
        row.setId(getId());
        row.setType(type);
        mfgEntryRows.add(row);
        // The sequence is the list size after adding, so the third row added gets 3.
        row.setSeq(mfgEntryRows.size());
        return row;
    }

    /**
     * 清除指定计算类型的分录，用于重新生成该类分录
     *
     * @param calType  计算类型
     * @param dataType 数据类型：调用方只传空（不限）
     */
    public void clearSpecialEntry(String calType, String dataType) {
        // Only the calculation type is compared. Objects.equals also matches rows with a null type
        // when calType is null.
        entryRows.removeIf(row -> Objects.equals(calType, row.getCalType()));
    }

    /**
     * 合计行（计算类型 5）：优先取本单成本核算对象（主产品）的合计行
     */
    public CalcResultEntryRow getTotalRow() {
        // A cached total row that was removed from the entries, for example by
        // clearSpecialEntry("5", ...), is dropped before the lookup.
        if (totalRow != null && !entryRows.contains(totalRow)) {
            // 合计行已被移除
            totalRow = null;
        }
        Long costObject = getCostObject();
        // A cached row is returned directly only when it belongs to the header's cost object.
        // Otherwise the entries are searched again.
        if (totalRow != null && Objects.equals(totalRow.getCostObject(), costObject)) {
            return totalRow;
        }
        CalcResultEntryRow firstTotalRow = null;
        for (CalcResultEntryRow row : entryRows) {
            if (!CAL_TYPE_TOTAL.equals(row.getCalType())) {
                continue;
            }
            // A total row for the header's own cost object wins and replaces the cache.
            if (Objects.equals(row.getCostObject(), costObject)) {
                totalRow = row;
                return row;
            }
            if (firstTotalRow == null) {
                firstTotalRow = row;
            }
        }
        // A cached row for another cost object is kept over the first total row found. The first
        // total row is used only when nothing is cached. With no total rows at all, null is
        // returned.
        if (totalRow == null) {
            totalRow = firstTotalRow;
        }
        return totalRow;
    }

    public void setTotalRow(CalcResultEntryRow totalRow) {
        this.totalRow = totalRow;
    }

    /**
     * 实际总金额：合计行的累计完工金额，没有合计行时为0
     */
    public BigDecimal getTotalRowTotalAmt() {
        CalcResultEntryRow row = getTotalRow();
        // A missing total row gives 0 rather than null, so callers can add the result without a
        // null check.
        return row == null ? BigDecimal.ZERO : row.getTotalAmount();
    }

    /**
     * 计划（标准）总金额：合计行的累计标准金额，没有合计行时为0
     */
    public BigDecimal getTotalRowStdTotalAmt() {
        CalcResultEntryRow row = getTotalRow();
        return row == null ? BigDecimal.ZERO : row.getStdAmount();
    }
}
