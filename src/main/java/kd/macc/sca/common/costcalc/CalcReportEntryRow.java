/*
 * Maps one step row of the calc report onto named entry fields through EntityDataBean. Each row's
 * id matches a task-record entry id, so callers set it with setEntryId. The parent id is
 * package-private and is filled by CalcReportHeader.addNewEntryRow from the header's id.
 */
package kd.macc.sca.common.costcalc;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 计算报告步骤分录，实体 sca_calcreport 的分录 entryentity
 * <p>
 * 与任务执行记录的分录一一对应（分录id相同），由任务记录全量回写。
 * </p>
 */
public class CalcReportEntryRow extends EntityDataBean {

    private static final String ENTRY_ID = "id";
    private static final String PARENT_ID = "parentid";
    private static final String SEQ = "seq";
    private static final String DETAIL_CONFIG = "detailconfig";
    private static final String DETAIL_STEP = "detailstep";
    private static final String SUB_NEXT_ENTITY = "subnextentity";
    private static final String DETAIL_STATUS = "detailstatus";
    private static final String SUB_TIME = "subtime";
    private static final String SUB_PARAM = "subparam";
    private static final String DETAIL = "detail";
    private static final String SUB_START_TIME = "substarttime";
    private static final String ERR_LOG = "errlog";

    public CalcReportEntryRow() {
        super(CalcReportEntryRow.class);
    }

    /**
     * 计算报告步骤分录的数据实体类型（sca_calcreport.entryentity）
     */
    public static IDataEntityType getDataEntityType() {
        // Resolved from this class's ORM mapping each time it is called, giving the step entry's
        // type rather than the report header's.
        return OrmUtils.getDataEntityType(CalcReportEntryRow.class);
    }

    public Long getEntryId() {
        return getLongValue(ENTRY_ID);
    }

    public void setEntryId(Long entryId) {
        setValue(ENTRY_ID, entryId);
    }

    /**
     * 所属计算报告id
     */
    void setParentId(Long reportId) {
        // Package-private, so only code in this package sets it. CalcReportHeader.addNewEntryRow
        // passes the header id as it stands when the row is created.
        setValue(PARENT_ID, reportId);
    }

    /**
     * Unlike over-range rows, step rows get no row number from the header, so callers set it.
     */
    public void setSeq(int seq) {
        setValue(SEQ, seq);
    }

    /**
     * 任务配置分录id
     */
    public void setDetailConfig(Long detailConfig) {
        setValue(DETAIL_CONFIG, detailConfig);
    }

    /**
     * 步骤名称
     */
    public void setDetailStep(String detailStep) {
        setValue(DETAIL_STEP, detailStep);
    }

    public void setSubNextEntity(String subNextEntity) {
        setValue(SUB_NEXT_ENTITY, subNextEntity);
    }

    /**
     * 步骤状态
     */
    public void setDetailStatus(String detailStatus) {
        setValue(DETAIL_STATUS, detailStatus);
    }

    /**
     * 步骤耗时（毫秒）
     */
    public void setSubTime(Long subTime) {
        // Stored in milliseconds, while the header's use time is in seconds.
        setValue(SUB_TIME, subTime);
    }

    public void setSubParam(String subParam) {
        setValue(SUB_PARAM, subParam);
    }

    public void setDetail(String detail) {
        setValue(DETAIL, detail);
    }

    public void setSubStartTime(Date subStartTime) {
        setValue(SUB_START_TIME, subStartTime);
    }

    /**
     * 错误信息
     */
    public void setErrLog(String errLog) {
        setValue(ERR_LOG, errLog);
    }
}
