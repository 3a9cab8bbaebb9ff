/*
 * Maps one over-range row of the calc report onto named entry fields. Such a row is a cost object
 * whose difference ratio exceeds tolerance, and setters hold its actual and standard cost,
 * difference amount and ratio.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 计算报告超范围分录（差异率超出容忍范围的成本核算对象），实体 sca_calcreport 的分录 expentryentity
 */
public class CalcReportExpEntryRow extends EntityDataBean {

    private static final String ENTRY_ID = "id";
    private static final String PARENT_ID = "parentid";
    private static final String SEQ = "seq";
    private static final String COST_OBJECT = "costobject";
    private static final String ACTUAL_COST = "actualcost";
    private static final String STANDARD_COST = "standardcost";
    private static final String DIFFERENT_MONEY = "differentmoney";
    private static final String DIFFERENT_RATIO = "differentratio";

    public CalcReportExpEntryRow() {
        super(CalcReportExpEntryRow.class);
    }

    /**
     * 超范围分录的数据实体类型（sca_calcreport.expentryentity）
     */
    public static IDataEntityType getDataEntityType() {
        return OrmUtils.getDataEntityType(CalcReportExpEntryRow.class);
    }

    /**
     * Entry id, parent id and row number are package-private and filled by
     * CalcReportHeader.addNewExpEntryRow. A row built any other way outside this package has none
     * of them.
     */
    void setEntryId(Long entryId) {
        setValue(ENTRY_ID, entryId);
    }

    /**
     * 所属计算报告id
     */
    void setParentId(Long reportId) {
        setValue(PARENT_ID, reportId);
    }

    void setSeq(int seq) {
        setValue(SEQ, seq);
    }

    public void setCostObject(Long costObject) {
        setValue(COST_OBJECT, costObject);
    }

    /**
     * 实际成本
     */
    public void setActualCost(BigDecimal actualCost) {
        // Values are stored as given. Difference amount and ratio are not derived here from actual
        // and standard cost, so callers must pass matching figures.
        setValue(ACTUAL_COST, actualCost);
    }

    /**
     * 标准成本
     */
    public void setStandardCost(BigDecimal standardCost) {
        setValue(STANDARD_COST, standardCost);
    }

    /**
     * 差异金额
     */
    public void setDifferentMoney(BigDecimal differentMoney) {
        setValue(DIFFERENT_MONEY, differentMoney);
    }

    /**
     * 差异率
     */
    public void setDifferentRatio(BigDecimal differentRatio) {
        setValue(DIFFERENT_RATIO, differentRatio);
    }
}
