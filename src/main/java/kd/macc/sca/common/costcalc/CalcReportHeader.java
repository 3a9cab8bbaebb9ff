/*
 * Models the calc report header over EntityDataBean; calc reports and legality-check reports both
 * use it. Step rows and over-range rows live in two in-memory lists filled by addNewEntryRow and
 * addNewExpEntryRow. Each new row copies the header's current id as its parent, so setId must run
 * before any row is added. Saving the header does not write these lists, so callers save each
 * entry type separately.
 */
package kd.macc.sca.common.costcalc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.id.ID;

/**
 * 计算报告（成本计算单）单头，实体 sca_calcreport
 * <p>
 * 计算报告与合法性检查报告共用此类。步骤分录（{@link CalcReportEntryRow}）与超范围分录（{@link CalcReportExpEntryRow}）
 * 保存在本对象的内存列表中，由调用方按分录类型单独保存，保存单头时不写分录。
 * </p>
 */
public class CalcReportHeader extends EntityDataBean {

    private static final String KEY_ID = "id";
    private static final String TASK_NAME = "taskname";
    private static final String START_TIME = "starttime";
    private static final String USE_TIME = "usetime";
    private static final String STATUS = "status";
    private static final String PROGRESS = "progress";
    private static final String EXECUTOR = "executor";
    private static final String REPORT_TYPE = "reporttype";
    private static final String ORG = "org";
    private static final String COST_ACCOUNT = "costaccount";
    private static final String CURRENCY = "currency";
    private static final String PERIOD = "period";
    private static final String NEXT_PAGE_PARA = "nextpagepara";

    /** 步骤分录（内存，单独保存） */
    private final List<CalcReportEntryRow> entryRows = new ArrayList<>(16);
    /** 超范围分录（内存，单独保存） */
    private final List<CalcReportExpEntryRow> expEntryRows = new ArrayList<>(16);

    public CalcReportHeader() {
        super(CalcReportHeader.class);
    }

    /**
     * 计算报告的数据实体类型（sca_calcreport）
     */
    public static IDataEntityType getDataEntityType() {
        return OrmUtils.getDataEntityType(CalcReportHeader.class);
    }

    public Long getId() {
        return getLongValue(KEY_ID);
    }

    /**
     * Rows copy this id when they are created and are not updated later, so set it before adding
     * any row.
     */
    public void setId(Long id) {
        setValue(KEY_ID, id);
    }

    /**
     * 任务名称
     */
    public void setTaskName(String taskName) {
        setValue(TASK_NAME, taskName);
    }

    public void setStartTime(Date startTime) {
        setValue(START_TIME, startTime);
    }

    /**
     * 耗时（秒）
     */
    public void setUseTime(Long useTime) {
        // Stored in seconds, while step rows record milliseconds.
        setValue(USE_TIME, useTime);
    }

    /**
     * 进度 0~100
     */
    public void setProgress(int progress) {
        setValue(PROGRESS, progress);
    }

    /**
     * 执行人
     */
    public void setExecutor(Long executor) {
        setValue(EXECUTOR, executor);
    }

    /**
     * 报告类型：1 期末计算，2 完工计算，3 实时完工计算，4 期末计算（检查）
     */
    public void setReportType(String reportType) {
        setValue(REPORT_TYPE, reportType);
    }

    public void setOrg(Long org) {
        setValue(ORG, org);
    }

    public void setCostAccount(Long costAccount) {
        setValue(COST_ACCOUNT, costAccount);
    }

    public void setCurrency(Long currency) {
        setValue(CURRENCY, currency);
    }

    public void setPeriod(Long period) {
        setValue(PERIOD, period);
    }

    /**
     * 状态：1 未开始，2 计算中，3 异常，4 完成，5 完成（有警告）
     */
    public String getStatus() {
        return getStringValue(STATUS);
    }

    public void setStatus(String status) {
        setValue(STATUS, status);
    }

    /**
     * 下一页面参数（JSON）
     */
    public void setNextPagePara(String nextPagePara) {
        setValue(NEXT_PAGE_PARA, nextPagePara);
    }

    /**
     * 步骤分录（内存列表，可修改）
     */
    public List<CalcReportEntryRow> getEntryRows() {
        // Returns the live list, so adding, removing or reordering through it changes what the
        // header holds.
        return entryRows;
    }

    /**
     * 新增一行步骤分录：关联本单头，分录id由调用方设置
     */
    public CalcReportEntryRow addNewEntryRow() {
        CalcReportEntryRow row = new CalcReportEntryRow();
        // If setId has not run yet, getId() gives null and the row is created without a parent id.
        // The entry id and row number are left to the caller.
        row.setParentId(getId());
        entryRows.add(row);
        return row;
    }

    /**
     * 新增一行超范围分录（差异率超出容忍范围的成本核算对象）：关联本单头，分配分录id与行号
     */
    public CalcReportExpEntryRow addNewExpEntryRow() {
        CalcReportExpEntryRow row = new CalcReportExpEntryRow();
        row.setParentId(getId());
        // Each over-range row gets a freshly generated id when it is created.
        row.setEntryId(ID.genLongId());
        expEntryRows.add(row);
        // seq is read after the add, so numbering starts at 1 and the third row gets 3. The list
        // has no getter, so rows only enter it through this method and seq always equals position
        // plus one.
        row.setSeq(expEntryRows.size());
        return row;
    }
}
