/*
 * Finalizes the check report, the task record and the calc report after a calculation, in that
 * order, and swallows any failure into the log. The task record goes first because the time it
 * returns becomes the calc report's usetime. The check report is set from the check counts when a
 * check time is supplied. The task record and calc report share finishStatus: a record still
 * running is forced to error with progress 100, and a successful one with reminders drops to warn.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算报告辅助类：一次计算（或检查）结束后，对合法性检查报告、计算报告和任务记录做最后的收尾更新。
 * <p>
 * 状态：2 计算中，3 异常，4 完成，5 完成（有警告）。
 */
public class CalcReportHelper {

    private static final Log logger = LogFactory.getLog(CalcReportHelper.class);

    private static final String ENTITY_CALCREPORT = "sca_calcreport";
    private static final String ENTITY_TASKRECORD = "sca_taskrecord";

    /**
     * Status codes written by this class: 2 running, 3 error, 4 success, 5 warning.
     */
    private static final String STATUS_RUNNING = "2";
    private static final String STATUS_ERROR = "3";
    private static final String STATUS_SUCCESS = "4";
    private static final String STATUS_WARN = "5";

    private static final int PROGRESS_FINISH = 100;

    /**
     * 计算结束后的报告收尾（无论计算成功与否都会调用，任何id都可能为空）
     * <ul>
     * <li>合法性检查报告：检查已执行时按检查结果定状态（有不通过项为异常，有待确认项为警告，否则完成），
     * 耗时取检查耗时，进度100；检查未执行完而报告仍在计算中时置为异常。</li>
     * <li>计算报告和任务记录：仍在计算中的（计算被中断）置为异常并补齐耗时、进度；
     * 已完成但计算后数据检查有提醒项的，降为警告。</li>
     * </ul>
     *
     * @param taskRecordId          任务记录
     * @param calcReportId          计算报告
     * @param checkReportId         合法性检查报告
     * @param checkNoPassCount      检查不通过数
     * @param checkRemaindCount     检查待确认数
     * @param calcCheckRemaindCount 计算后数据检查的提醒数
     * @param cusmTimeForCheck      检查耗时（秒），检查未执行时为空
     */
    public static void updateReport(Long taskRecordId, Long calcReportId, Long checkReportId, int checkNoPassCount,
                                    int checkRemaindCount, int calcCheckRemaindCount, Long cusmTimeForCheck) {
        try {
            // The check report is skipped when it is the same record as the calc report, so that
            // report is finalized only once, by the calc-report step.
            if (!CadEmptyUtils.isEmpty(checkReportId) && !checkReportId.equals(calcReportId)) {
                updateCheckReport(checkReportId, checkNoPassCount, checkRemaindCount, cusmTimeForCheck);
            }
            Long taskTime = null;
            if (!CadEmptyUtils.isEmpty(taskRecordId)) {
                // taskTime stays null when there is no task record or it cannot be loaded. The
                // calc report's time is then left unchanged.
                taskTime = updateTaskRecord(taskRecordId, calcCheckRemaindCount);
            }
            if (!CadEmptyUtils.isEmpty(calcReportId)) {
                updateCalcReport(calcReportId, calcCheckRemaindCount, taskTime);
            }
        } catch (Exception e) {
            // 收尾更新失败不影响计算结果的返回
            logger.error(String.format("更新计算报告失败：taskRecordId=%s, calcReportId=%s, checkReportId=%s",
                    taskRecordId, calcReportId, checkReportId), e);
        }
    }

    /**
     * 合法性检查报告收尾
     */
    private static void updateCheckReport(Long checkReportId, int checkNoPassCount, int checkRemaindCount,
                                          Long cusmTimeForCheck) {
        DynamicObject checkReport = BusinessDataServiceHelper.loadSingle(checkReportId, ENTITY_CALCREPORT,
                "id,status,progress,usetime");
        if (checkReport == null) {
            return;
        }
        String status = checkReport.getString("status");
        // A null check time means the check did not finish. Only a report still marked running is
        // changed, and reports in any other state are left alone.
        if (cusmTimeForCheck == null) {
            // 检查没有执行完：报告仍在计算中时置为异常
            if (!STATUS_RUNNING.equals(status)) {
                return;
            }
            checkReport.set("status", STATUS_ERROR);
        } else {
            String checkStatus = STATUS_SUCCESS;
            // Failures take precedence over reminders. For example, 1 failure and 3 reminders
            // gives error, not warn.
            if (checkNoPassCount > 0) {
                checkStatus = STATUS_ERROR;
            } else if (checkRemaindCount > 0) {
                checkStatus = STATUS_WARN;
            }
            checkReport.set("status", checkStatus);
            checkReport.set("usetime", cusmTimeForCheck);
        }
        checkReport.set("progress", PROGRESS_FINISH);
        SaveServiceHelper.update(checkReport);
        logger.info(String.format("合法性检查报告 %s 收尾：状态 %s，不通过 %s，待确认 %s", checkReportId,
                checkReport.getString("status"), checkNoPassCount, checkRemaindCount));
    }

    /**
     * 任务记录收尾
     *
     * @return 任务耗时（秒）
     */
    private static Long updateTaskRecord(Long taskRecordId, int calcCheckRemaindCount) {
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY_TASKRECORD,
                "id,status,progress,time,starttime");
        if (taskRecord == null) {
            return null;
        }
        finishStatus(taskRecord, "任务记录 " + taskRecordId, calcCheckRemaindCount, "time",
                () -> Math.max(TimeUtils.getSecond(taskRecord.getDate("starttime"), new Date()), 1L));
        // Returns the stored time. If the record was not running, this is its existing value
        // rather than a newly computed one.
        return taskRecord.getLong("time");
    }

    /**
     * 计算报告收尾
     */
    private static void updateCalcReport(Long calcReportId, int calcCheckRemaindCount, Long taskTime) {
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, ENTITY_CALCREPORT,
                "id,status,progress,usetime");
        if (calcReport == null) {
            return;
        }
        finishStatus(calcReport, "计算报告 " + calcReportId, calcCheckRemaindCount, "usetime", () -> taskTime);
    }

    /**
     * 仍在计算中的（计算被中断，没有走到正常结束）置为异常、进度100，耗时大于0时写入耗时字段；
     * 已完成但计算后数据检查有提醒项的，降为警告。有改动时保存。
     */
    private static void finishStatus(DynamicObject bill, String billName, int calcCheckRemaindCount, String timeField,
                                     Supplier<Long> time) {
        String status = bill.getString("status");
        if (STATUS_RUNNING.equals(status)) {
            bill.set("status", STATUS_ERROR);
            bill.set("progress", PROGRESS_FINISH);
            Long useTime = time.get();
            // A null or non-positive time leaves the existing time field untouched.
            if (useTime != null && useTime > 0L) {
                bill.set(timeField, useTime);
            }
        } else if (STATUS_SUCCESS.equals(status) && calcCheckRemaindCount > 0) {
            bill.set("status", STATUS_WARN);
        } else {
            // Records in any other state, or successful records without reminders, are neither
            // changed nor saved.
            return;
        }
        SaveServiceHelper.update(bill);
        logger.info(String.format("%s 收尾：状态 %s -> %s", billName, status, bill.getString("status")));
    }
}
