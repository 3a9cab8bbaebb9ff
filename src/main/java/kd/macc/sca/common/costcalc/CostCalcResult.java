/*
 * Gathers what one engine run produced: a success flag, a status, the ids of the bills it
 * generated, and counts per cost center. The id sets and count maps are created with the object
 * and have no setters, so callers fill them in place through the getters.
 */
package kd.macc.sca.common.costcalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 成本计算结果
 * <p>
 * 成本计算引擎（CostCalcEngine）返回给调用方的结果：整体是否成功、计算报告状态，
 * 以及本次生成的计算结果单、成本确认单、未吸收费用差异单、子要素总制造费用单的id。
 * </p>
 */
public class CostCalcResult {

    /** 是否全部成功 */
    private boolean allSuccess;
    /** 状态（取自计算报告）：4 成功，5 警告，其他为错误 */
    private String status;
    /** 检查结果id */
    private Long checkResultId;
    /** 任务执行记录id */
    private Long taskRecordId;
    /** 计算报告id */
    private Long calcReportId;
    /** 计算结果单id */
    private Set<Long> calcResultIds = new HashSet<>(16);
    /** 成本确认单id */
    private Set<Long> costConfirmIds = new HashSet<>(16);
    /** 未吸收费用差异单id */
    private Set<Long> unabsorbDiffIds = new HashSet<>(16);
    /** 子要素总制造费用单id */
    private Set<Long> totalMfgFeeIds = new HashSet<>(16);
    /** 成本中心 -> 计算成功的成本对象数 */
    private Map<Long, Integer> successCoCounts = new HashMap<>(16);
    /** 成本中心 -> 未吸收的成本对象数 */
    private Map<Long, Integer> unAbsorbCoCounts = new HashMap<>(16);

    public boolean isAllSuccess() {
        // allSuccess is a primitive boolean and reads false until it is set.
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public String getStatus() {
        // status is null until it is set, so compare it as "4".equals(getStatus()); that form does
        // not throw when status is null.
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    /**
     * 计算结果单id（不为空，可修改）
     */
    public Set<Long> getCalcResultIds() {
        return calcResultIds;
    }

    /**
     * 成本确认单id（不为空，可修改）
     */
    public Set<Long> getCostConfirmIds() {
        return costConfirmIds;
    }

    /**
     * 未吸收费用差异单id（不为空，可修改）
     */
    public Set<Long> getUnabsorbDiffIds() {
        return unabsorbDiffIds;
    }

    /**
     * 子要素总制造费用单id（不为空，可修改）
     */
    public Set<Long> getTotalMfgFeeIds() {
        return totalMfgFeeIds;
    }

    /**
     * 成本中心 -> 计算成功的成本对象数（不为空，可修改）
     */
    public Map<Long, Integer> getSuccessCoCounts() {
        // A cost center has no entry here until one is put, so a counter starts out absent rather
        // than at zero; map.merge(ccId, 1, Integer::sum) turns absent into 1 and 1 into 2.
        return successCoCounts;
    }

    /**
     * 成本中心 -> 未吸收的成本对象数（不为空，可修改）
     */
    public Map<Long, Integer> getUnAbsorbCoCounts() {
        return unAbsorbCoCounts;
    }
}
