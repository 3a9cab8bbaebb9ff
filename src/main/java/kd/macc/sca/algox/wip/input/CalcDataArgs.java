/*
 * Holds the inputs and result counters of one cost calculation run as a plain bean. Org, cost
 * account, period, currency, cost centers and the cost-object sets feed the calculation, while the
 * check and calc counts, timings and error flag are filled in for the result page. Getters return
 * the stored collections themselves, not copies, so callers share them. clearNotRequestData drops
 * the two cost-object sets before the bean is saved as the page parameter, and after that call
 * both of their getters return null.
 */
package kd.macc.sca.algox.wip.input;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 成本计算数据参数（旧版本参数）：由新版 CostCalcArgs 转换而来，计算结束后作为结果页面的参数序列化保存。
 */
public class CalcDataArgs {

    /**
     * 核算组织
     */
    private Long orgId;

    /**
     * 成本账簿
     */
    private Long costAcctId;

    /**
     * 会计期间
     */
    private Long periodId;

    /**
     * 核算币别
     */
    private Long currencyId;

    /**
     * 成本中心
     */
    private List<Long> costCenterIds;

    /**
     * 成本核算对象
     */
    private Set<Long> costObjects;

    /**
     * 需处理制费未吸收的成本核算对象
     */
    private Set<Long> unAbCostObjects;

    /**
     * 期间结束日期
     */
    private Date endDate;

    /**
     * 结果页面标题
     */
    private String finishPageTitle;

    /**
     * 检查结果
     */
    private Long checkResultId;

    /**
     * 检查耗时（秒）
     */
    private Long cusmTime;

    /**
     * 检查不通过数
     */
    private long checkNoPassCount;

    /**
     * 检查待确认（提醒）数
     */
    private long checkRemaindCount;

    /**
     * 检查失败数
     */
    private int checkfailCount;

    /**
     * 计算耗时（秒）
     */
    private Long time;

    /**
     * 计算类型：2 期末计算
     */
    private int calcType;

    /**
     * 存在制费未吸收的成本中心数
     */
    private int unAbsorbCcCount;

    /**
     * 存在制费未吸收的成本核算对象数
     */
    private Long unAbsorbCoCount;

    /**
     * 有核算成功的成本对象的成本中心数
     */
    private int successCcCount;

    /**
     * 存在核算失败成本对象的成本中心数
     */
    private int failCcCount;

    /**
     * 计算成功的成本核算对象数
     */
    private long successCoCount;

    /**
     * 计算过程是否有错误
     */
    private boolean calcError;

    /**
     * Org, cost account and period must all be set, or the unabsorbed-fee adjustment returns
     * without doing anything.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAcctId() {
        return costAcctId;
    }

    public void setCostAcctId(Long costAcctId) {
        this.costAcctId = costAcctId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * When this is empty, the unabsorbed-fee adjustment uses each difference bill's own currency.
     */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * Returns the stored set itself, or null after clearNotRequestData. The unabsorbed-fee
     * adjustment copies it before merging and needs it to be non-null.
     */
    public Set<Long> getCostObjects() {
        return costObjects;
    }

    /**
     * The caller's set is kept by reference, so later changes the caller makes to it show up here.
     */
    public void setCostObjects(Set<Long> costObjects) {
        this.costObjects = costObjects;
    }

    /**
     * Merged with the calc objects when unabsorbed-fee differences are loaded; must be non-null at
     * that point and becomes null after clearNotRequestData.
     */
    public Set<Long> getUnAbCostObjects() {
        return unAbCostObjects;
    }

    public void setUnAbCostObjects(Set<Long> unAbCostObjects) {
        this.unAbCostObjects = unAbCostObjects;
    }

    /**
     * May be null. The unabsorbed-fee adjustment then uses the current time as the business date.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getFinishPageTitle() {
        return finishPageTitle;
    }

    public void setFinishPageTitle(String finishPageTitle) {
        this.finishPageTitle = finishPageTitle;
    }

    /**
     * A boxed Long that stays null until set, so code that unboxes it must make sure the setter
     * has run.
     */
    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCusmTime() {
        return cusmTime;
    }

    public void setCusmTime(Long cusmTime) {
        this.cusmTime = cusmTime;
    }

    /**
     * Primitive counters such as this one start at 0 and cannot be null, unlike the boxed time and
     * count fields.
     */
    public long getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(long checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public long getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(long checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public int getCheckfailCount() {
        return checkfailCount;
    }

    public void setCheckfailCount(int checkfailCount) {
        this.checkfailCount = checkfailCount;
    }

    /**
     * Elapsed calculation time in seconds; null until set, as with the check time.
     */
    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * Defaults to 0 until set; the field doc names 2 as period-end calculation.
     */
    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    public int getUnAbsorbCcCount() {
        return unAbsorbCcCount;
    }

    public void setUnAbsorbCcCount(int unAbsorbCcCount) {
        this.unAbsorbCcCount = unAbsorbCcCount;
    }

    /**
     * Boxed, unlike the other result counts, so it reads null rather than 0 until set.
     */
    public Long getUnAbsorbCoCount() {
        return unAbsorbCoCount;
    }

    public void setUnAbsorbCoCount(Long unAbsorbCoCount) {
        this.unAbsorbCoCount = unAbsorbCoCount;
    }

    public int getSuccessCcCount() {
        return successCcCount;
    }

    public void setSuccessCcCount(int successCcCount) {
        this.successCcCount = successCcCount;
    }

    public int getFailCcCount() {
        return failCcCount;
    }

    public void setFailCcCount(int failCcCount) {
        this.failCcCount = failCcCount;
    }

    public long getSuccessCoCount() {
        return successCoCount;
    }

    public void setSuccessCoCount(long successCoCount) {
        this.successCoCount = successCoCount;
    }

    /**
     * False until set, so a bean that never reached the error path reports no error.
     */
    public boolean isCalcError() {
        return calcError;
    }

    public void setCalcError(boolean calcError) {
        this.calcError = calcError;
    }

    /**
     * 清除结果页面不需要的数据（数量可能很大的成本核算对象集合），减少序列化后的参数长度
     */
    public void clearNotRequestData() {
        // Only the two cost-object sets are cleared. Cost centers and all counters stay for the
        // result page.
        this.costObjects = null;
        this.unAbCostObjects = null;
    }
}
