/*
 * Gathers the outcome of one cost calculation run: the check result id, a skip flag, ids of
 * records written, per-key counts, and a TaskRecorder that holds the task record and the calc and
 * check reports. Calculation steps add into the sets and maps returned by the getters, since no
 * setters replace them. buildResult then copies everything into one CostCalcResult, creating it if
 * none was set.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * 核算结果管理器
 */
public class CostCalcResultManager {
    private boolean skipNextAction = false;
    private Long checkResultId;
    private TaskRecorder taskRecorder = new TaskRecorder();
    /**
     * These collections are created with the manager and returned directly, so callers fill them
     * in place.
     */
    private Set<Long> calcResultIds = new HashSet<>();
    private Set<Long> costConfirmIds = new HashSet<>();
    private Set<Long> unabsorbDiffIds = new HashSet<>();
    private Set<Long> totalMfgFeeIds = new HashSet<>();
    private Map<Long, Integer> unAbsorbCoCounts = new HashMap<>();
    private Map<Long, Integer> successCoCounts = new HashMap<>();

    private CostCalcResult result;

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    /**
     * Report accessors delegate to the recorder, which is created with the manager and has no
     * setter.
     */
    public CalcReportHeader getCalcReport() {
        return getTaskRecorder().getCalcReport();
    }

    public void setCalcReport(CalcReportHeader calcReport) {
        getTaskRecorder().setCalcReport(calcReport);
    }

    public CalcReportHeader getCheckReport() {
        return getTaskRecorder().getCheckReport();
    }

    public void setCheckReport(CalcReportHeader calcReport) {
        getTaskRecorder().setCheckReport(calcReport);
    }

    /**
     * 获取任务记录器
     */
    public TaskRecorder getTaskRecorder() {
        return taskRecorder;
    }

    public Set<Long> getCalcResultIds() {
        return calcResultIds;
    }

    public Set<Long> getCostConfirmIds() {
        return costConfirmIds;
    }

    public Set<Long> getUnabsorbDiffIds() {
        return unabsorbDiffIds;
    }

    public Set<Long> getTotalMfgFeeIds() {
        return totalMfgFeeIds;
    }

    public Map<Long, Integer> getSuccessCoCounts() {
        return successCoCounts;
    }

    public Map<Long, Integer> getUnAbsorbCoCounts() {
        return unAbsorbCoCounts;
    }

    public CostCalcResult getResult() {
        return result;
    }

    public void setResult(CostCalcResult result) {
        this.result = result;
    }

    /**
     * 构建核算结果
     */
    public CostCalcResult buildResult(boolean isSuccess) {
        // A result passed to setResult, or built by an earlier call, is reused rather than
        // replaced.
        if (result == null) {
            result = new CostCalcResult();
        }
        result.setCheckResultId(getCheckResultId());
        if (getTaskRecorder() != null) {
            if (getTaskRecorder().getTaskRecord() != null) {
                result.setTaskRecordId(getTaskRecorder().getTaskRecord().getId());
            }
            // Report id and status are copied only when a calc report exists; otherwise the result
            // keeps its earlier status.
            if (getTaskRecorder().getCalcReport() != null) {
                result.setCalcReportId(getTaskRecorder().getCalcReport().getId());
                result.setStatus(getTaskRecorder().getCalcReport().getStatus());
            }
        }
        // Entries are appended with addAll and putAll, so on a reused result the earlier entries
        // remain alongside the new ones.
        result.getCalcResultIds().addAll(getCalcResultIds());
        result.getCostConfirmIds().addAll(getCostConfirmIds());
        result.getUnabsorbDiffIds().addAll(getUnabsorbDiffIds());
        result.getTotalMfgFeeIds().addAll(getTotalMfgFeeIds());
        result.getSuccessCoCounts().putAll(getSuccessCoCounts());
        result.getUnAbsorbCoCounts().putAll(getUnAbsorbCoCounts());
        // The success flag comes from the argument and is not derived from the collected counts.
        result.setAllSuccess(isSuccess);
        return result;
    }
}
