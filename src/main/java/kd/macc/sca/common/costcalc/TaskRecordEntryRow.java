/*
 * Represents one sub-task entry of the task execution record as a DynamicObject typed from the ORM
 * metadata bound to this class; each getter and setter reads or writes one entry field through the
 * string constants below. Callers mark changed properties with setDirtyFlag, which passes names
 * through unchanged except the misspelled start-time one.
 */
package kd.macc.sca.common.costcalc;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 任务执行记录分录（子任务），实体 sca_taskrecord 的分录 entryentity
 * <p>
 * 属性名与字段名不一致的：EntryId -> 分录主键 id，Id -> 上级单头 parentid（列 fid），
 * SubStartIime -> substarttime；{@link #setDirtyFlag(String)} 转换其中被标记的 SubStartIime。
 * </p>
 */
public class TaskRecordEntryRow extends DynamicObject {

    /**
     * The entry's own key; setId writes parentid instead, so getEntryId and setId never refer to
     * the same value.
     */
    private static final String ENTRY_ID = "id";
    private static final String PARENT_ID = "parentid";
    private static final String SEQ = "seq";
    private static final String DETAIL_CONFIG = "detailconfig";
    private static final String SUB_NAME = "subname";
    private static final String SUB_NEXT_ENTITY = "subnextentity";
    private static final String SUB_STATUS = "substatus";
    private static final String SUB_START_TIME = "substarttime";
    private static final String SUB_TIME = "subtime";
    private static final String SUB_PARAM = "subparam";
    private static final String SUB_PARAM_TAG = "subparam_tag";
    private static final String DETAIL = "detail";

    public TaskRecordEntryRow() {
        super((DynamicObjectType) OrmUtils.getDataEntityType(TaskRecordEntryRow.class));
    }

    public Long getEntryId() {
        return getLong(ENTRY_ID);
    }

    public void setEntryId(Long entryId) {
        set(ENTRY_ID, entryId);
    }

    /**
     * 所属任务执行记录id
     */
    public void setId(Long id) {
        set(PARENT_ID, id);
    }

    public int getSeq() {
        return getInt(SEQ);
    }

    public void setSeq(int seq) {
        set(SEQ, seq);
    }

    /**
     * 任务配置分录id；临时增加的子任务为0
     */
    public Long getDetailConfig() {
        return getLong(DETAIL_CONFIG);
    }

    public void setDetailConfig(Long detailConfig) {
        set(DETAIL_CONFIG, detailConfig);
    }

    /**
     * 子任务名称
     */
    public String getSubName() {
        return getString(SUB_NAME);
    }

    public void setSubName(String subName) {
        set(SUB_NAME, subName);
    }

    public String getSubNextEntity() {
        return getString(SUB_NEXT_ENTITY);
    }

    public void setSubNextEntity(String subNextEntity) {
        set(SUB_NEXT_ENTITY, subNextEntity);
    }

    /**
     * 子任务状态：1 未开始，2 计算中，3 异常，4 完成，6 异常，7 警告
     */
    public String getSubStatus() {
        // The status is kept as a string code, so callers compare it with codes such as "4", not
        // with numbers.
        return getString(SUB_STATUS);
    }

    public void setSubStatus(String subStatus) {
        set(SUB_STATUS, subStatus);
    }

    /**
     * 子任务开始时间
     */
    public Date getSubStartIime() {
        return getDate(SUB_START_TIME);
    }

    public void setSubStartIime(Date subStartTime) {
        set(SUB_START_TIME, subStartTime);
    }

    /**
     * 子任务耗时（毫秒），未设置时为0
     */
    public Long getSubTime() {
        return getLong(SUB_TIME);
    }

    public void setSubTime(Long subTime) {
        set(SUB_TIME, subTime);
    }

    /**
     * Short parameter text; the long text goes to subparam_tag through setSubParam_Tag, which has
     * no getter here.
     */
    public String getSubParam() {
        return getString(SUB_PARAM);
    }

    public void setSubParam(String subParam) {
        set(SUB_PARAM, subParam);
    }

    /**
     * 完整的错误信息（长文本）
     */
    public void setSubParam_Tag(String subParamTag) {
        set(SUB_PARAM_TAG, subParamTag);
    }

    public String getDetail() {
        return getString(DETAIL);
    }

    public void setDetail(String detail) {
        set(DETAIL, detail);
    }

    /**
     * 标记属性已修改（BusinessDataWriter.update 只写被标记的属性），SubStartIime 转换为字段名
     */
    @Override
    public void setDirtyFlag(String property) {
        // Only the exact spelling "SubStartIime" is mapped, to substarttime; every other name,
        // including "SubStartTime", reaches the base class as given, e.g.
        // setDirtyFlag("SubStatus") marks "SubStatus".
        super.setDirtyFlag("SubStartIime".equals(property) ? SUB_START_TIME : property);
    }
}
