/*
 * 成本数据应用（cad）公共库的替代：计算前检查的共享上下文。
 * 一次检查的所有检查项共用：运行参数（组织、账簿、期间、成本中心、生产组织、检查结果 id 等）、
 * 附加参数表，以及线程安全的不通过/提醒计数。
 */
package kd.macc.cad.common.check;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.Collections;

import net.sf.json.JSONObject;

public class CalcCheckContext {

    private JSONObject checkParamJs;
    private Long checkResultId;
    private Long taskId;
    /** 向导表单：sca_finishcalwizards / sca_realtimefinishcal / sca_wipcalwizards */
    private String taskType;
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    private List<Long> costCenterIds;
    private Set<Long> manuOrgIds;
    private String appNum;
    private Date periodStartDate;
    private Date periodEndDate;
    private final Map<String, Object> params = Collections.synchronizedMap(new HashMap<>(8));
    private final AtomicLong failCount = new AtomicLong();
    private final AtomicLong remindCount = new AtomicLong();

    public void setCheckParamJs(JSONObject checkParamJs) {
        this.checkParamJs = checkParamJs;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    /** 附加参数，如 "checkCostobjectIds" -> 本次检查的成本对象 id 集合；永不为 null */
    public Map<String, Object> getParams() {
        return params;
    }

    public long getFailCount() {
        return failCount.get();
    }

    public void setFailCount(long count) {
        failCount.set(count);
    }

    public long getRemindCount() {
        return remindCount.get();
    }

    public void setRemindCount(long count) {
        remindCount.set(count);
    }

    /** 不通过的检查项加一 */
    public long addFailCount() {
        return failCount.incrementAndGet();
    }

    /** 提醒的检查项加一 */
    public long addRemindCount() {
        return remindCount.incrementAndGet();
    }
}
