/*
 * Carries every input of one cost calculation or check run from the caller through the task layer
 * to the check framework. Values are filled through the setters, and toJSONString turns the object
 * into a string through fastjson, which reads the values through the getters. The setters store
 * the reference they are given, so later changes the caller makes to a passed list, set or map
 * also show up here. Only the cost center list and the cost object set have a replacement for
 * null; the other collections stay null until they are set.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 成本计算参数
 * <p>
 * 每一次计算（完工结算、期末计算、合法性检查）的输入参数。
 * 普通的 JavaBean：无参构造 + 成对的 getter/setter，可随任务参数（CalcTaskActionParam）序列化、反序列化。
 * </p>
 */
public class CostCalcArgs {

    /** 核算组织 */
    private Long orgId;
    /** 成本账簿 */
    private Long costAccountId;
    /** 会计期间 */
    private Long periodId;
    /** 上一期间 */
    private Long prePeriodId;
    /** 本位币 */
    private Long currencyId;
    /** 成本类型 */
    private Long costTypeId;
    /** 成本中心 */
    private List<Long> costCenterIds = new ArrayList<>(10);
    /** 成本核算对象 */
    private Set<Long> costObjectIds = new HashSet<>(16);
    /** 生产组织（未启用多工厂时为空） */
    private Set<Long> manuOrgIds;
    /** 当前批次的生产组织 */
    private Long manuOrgId;
    /** 期间开始日期 */
    private Date startDate;
    /** 期间结束日期 */
    private Date endDate;
    /** 计算开始时间（计算报告开始时间） */
    private Date startTime;
    /** 任务执行记录（sca_taskrecord）id，为空或0时新建 */
    private Long taskRecordId;
    /** 计算报告（sca_calcreport）id */
    private Long calcReportId;
    /** 合法性检查报告（sca_calcreport）id，同时作为检查结果id */
    private Long checkReportId;
    /** 检查结果id，检查完成后设置 */
    private Long checkResultId;
    /** 材料计算类型：1 期末材料，3 完工材料 */
    private String matCalType;
    /** 制费计算类型：2 期末制费，4 完工制费 */
    private String mfgCalType;
    /** 检查方式：0 仅检查，1 检查并计算 */
    private int checkWay;
    /** 是否计算：检查存在不通过项时为否 */
    private boolean calc;
    /** 最小容忍差异率 */
    private BigDecimal minDiffRate;
    /** 最大容忍差异率 */
    private BigDecimal maxDiffRate;
    /** 检查方案id */
    private Long checkConfigId;
    /** 选择的检查项目，为空时执行方案内全部检查项 */
    private List<Long> checkItemList;
    /** 应用编码：sca */
    private String appNum;
    /** 是否启用多工厂 */
    private boolean enableMulFactory;
    /** 本次参与计算的成本中心及其被勾选的成本对象数 */
    private Map<Long, Integer> ccAndCoInfos;
    /** 是否源头更新：源头更新时不需要执行重算失效删除 */
    private boolean isSourceUpdate;

    /**
     * 序列化为JSON字符串：为空的属性不输出（检查框架随后会 accumulate("checkResultId", …)），
     * 集合与Map的键一律输出为标准JSON（数字键转为字符串键），日期输出为毫秒数。
     *
     * @param args 计算参数
     * @return JSON字符串
     */
    public static String toJSONString(CostCalcArgs args) {
        // For example, ccAndCoInfos holding cost center 1001 with count 3 is written as
        // {"1001":3}, so code that reads it back into a Map<Long, Integer> has to convert the
        // keys.
        return JSON.toJSONString(args, SerializerFeature.WriteNonStringKeyAsString);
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

    public Long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    /**
     * 成本中心，不为空（未设置时为空列表）
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        // The given list is kept as the same object, not copied; a null argument is replaced by a
        // new empty ArrayList with an initial capacity of 10.
        this.costCenterIds = costCenterIds == null ? new ArrayList<>(10) : costCenterIds;
    }

    /**
     * 成本核算对象，不为空且可修改（未设置时为空集合）
     */
    public Set<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(Set<Long> costObjectIds) {
        // Follows the same rule as setCostCenterIds: the set is shared with the caller, and null
        // is replaced by a new empty HashSet.
        this.costObjectIds = costObjectIds == null ? new HashSet<>(16) : costObjectIds;
    }

    public Set<Long> getManuOrgIds() {
        // The setter has no null guard, so this returns null unless a set was stored; check for
        // null before iterating.
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Long getTaskRecordId() {
        // taskRecordId stays null until it is set, and the field note treats both null and 0 as
        // meaning a new record, so a caller has to test for both.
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

    public Long getCheckReportId() {
        return checkReportId;
    }

    public void setCheckReportId(Long checkReportId) {
        this.checkReportId = checkReportId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public String getMatCalType() {
        return matCalType;
    }

    public void setMatCalType(String matCalType) {
        this.matCalType = matCalType;
    }

    public String getMfgCalType() {
        return mfgCalType;
    }

    public void setMfgCalType(String mfgCalType) {
        this.mfgCalType = mfgCalType;
    }

    public int getCheckWay() {
        // checkWay is a primitive int, so an unset value reads as 0, which the field note defines
        // as check only.
        return checkWay;
    }

    public void setCheckWay(int checkWay) {
        this.checkWay = checkWay;
    }

    public boolean isCalc() {
        // calc is a primitive boolean and reads false until it is set.
        return calc;
    }

    public void setCalc(boolean calc) {
        this.calc = calc;
    }

    public BigDecimal getMinDiffRate() {
        return minDiffRate;
    }

    public void setMinDiffRate(BigDecimal minDiffRate) {
        this.minDiffRate = minDiffRate;
    }

    public BigDecimal getMaxDiffRate() {
        return maxDiffRate;
    }

    public void setMaxDiffRate(BigDecimal maxDiffRate) {
        this.maxDiffRate = maxDiffRate;
    }

    public Long getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public List<Long> getCheckItemList() {
        // Both null and an empty list can occur here, because the setter has no guard; the field
        // note gives an empty selection the meaning of all items in the plan.
        return checkItemList;
    }

    public void setCheckItemList(List<Long> checkItemList) {
        this.checkItemList = checkItemList;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public boolean isEnableMulFactory() {
        return enableMulFactory;
    }

    public void setEnableMulFactory(boolean enableMulFactory) {
        this.enableMulFactory = enableMulFactory;
    }

    public Map<Long, Integer> getCcAndCoInfos() {
        // This returns null until a map is set; its keys are cost center ids, which toJSONString
        // writes as strings.
        return ccAndCoInfos;
    }

    public void setCcAndCoInfos(Map<Long, Integer> ccAndCoInfos) {
        this.ccAndCoInfos = ccAndCoInfos;
    }

    /**
     * fastjson takes the property name from this getter, so the JSON key is isSourceUpdate, while
     * isCalc and isEnableMulFactory give calc and enableMulFactory; renaming any of these getters
     * changes the JSON key.
     */
    public boolean getIsSourceUpdate() {
        return isSourceUpdate;
    }

    public void setIsSourceUpdate(boolean isSourceUpdate) {
        this.isSourceUpdate = isSourceUpdate;
    }
}
