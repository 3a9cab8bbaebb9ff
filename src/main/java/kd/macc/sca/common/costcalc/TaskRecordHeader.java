/*
 * Represents the header of a task execution record as a DynamicObject typed from the ORM metadata
 * bound to this class, with getters and setters over its fields through the constants below.
 * Sub-task rows live apart in a plain map keyed by task configuration entry id; they are not
 * fields of the entity, and nothing here loads or saves them.
 */
package kd.macc.sca.common.costcalc;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 任务执行记录单头，实体 sca_taskrecord
 * <p>
 * 记录一次计算任务的进度、耗时与状态。子任务（{@link TaskRecordEntryRow}）按任务配置分录id保存在内存Map中，
 * 由调用方按分录类型单独保存；保存单头时不写分录。
 * </p>
 */
public class TaskRecordHeader extends DynamicObject {

    /**
     * This header id is what TaskRecordEntryRow.setId writes into a row's parentid.
     */
    private static final String KEY_ID = "id";
    private static final String TASK_NAME = "taskname";
    private static final String START_TIME = "starttime";
    private static final String TIME = "time";
    private static final String STATUS = "status";
    private static final String PROGRESS = "progress";
    private static final String EXECUTOR = "executor";
    private static final String NEXT_PAGE = "nextpage";
    private static final String TASK_CONFIG = "taskconfig";
    private static final String NEXT_PAGE_PARA = "nextpagepara";

    /** 子任务：任务配置分录id -> 子任务，按行号（加入）顺序 */
    private final Map<Long, TaskRecordEntryRow> entryRows = new LinkedHashMap<>(16);

    public TaskRecordHeader() {
        super((DynamicObjectType) OrmUtils.getDataEntityType(TaskRecordHeader.class));
    }

    public Long getId() {
        return getLong(KEY_ID);
    }

    public void setId(Long id) {
        set(KEY_ID, id);
    }

    /**
     * 任务名称（取自任务配置）
     */
    public void setTaskName(String taskName) {
        set(TASK_NAME, taskName);
    }

    public Date getStartTime() {
        return getDate(START_TIME);
    }

    public void setStartTime(Date startTime) {
        set(START_TIME, startTime);
    }

    /**
     * 耗时（秒）
     */
    public Long getTime() {
        return getLong(TIME);
    }

    public void setTime(Long time) {
        set(TIME, time);
    }

    /**
     * 状态：1 未开始，2 计算中，3 异常，4 完成，5 完成（有警告）
     */
    public String getStatus() {
        return getString(STATUS);
    }

    public void setStatus(String status) {
        set(STATUS, status);
    }

    /**
     * 进度 0~100
     */
    public int getProgress() {
        // Nothing here keeps the value within 0 to 100; setProgress stores whatever int it is
        // given.
        return getInt(PROGRESS);
    }

    public void setProgress(int progress) {
        set(PROGRESS, progress);
    }

    /**
     * 执行人
     */
    public void setExecutor(Long executor) {
        set(EXECUTOR, executor);
    }

    /**
     * 完成后打开的页面（取自任务配置）
     */
    public void setNextPage(String nextPage) {
        set(NEXT_PAGE, nextPage);
    }

    /**
     * 任务配置（sca_taskconfig）
     */
    public void setTaskConfig(Long taskConfig) {
        set(TASK_CONFIG, taskConfig);
    }

    /**
     * 下一页面参数（JSON）
     */
    public String getNextPagePara() {
        return getString(NEXT_PAGE_PARA);
    }

    public void setNextPagePara(String nextPagePara) {
        set(NEXT_PAGE_PARA, nextPagePara);
    }

    /**
     * 子任务：任务配置分录id -> 子任务（内存Map，按加入顺序，可修改）
     */
    public Map<Long, TaskRecordEntryRow> getEntryRows() {
        // The live map is returned, not a copy, so callers add and replace rows through it; as a
        // LinkedHashMap it iterates in insertion order, and putting an existing key replaces the
        // row while keeping its first position.
        return entryRows;
    }
}
