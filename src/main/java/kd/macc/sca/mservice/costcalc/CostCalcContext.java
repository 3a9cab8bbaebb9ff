/*
 * Holds the shared state of one cost calculation run: the input arguments, task type, batch
 * position, check counters and lookup data read by later steps. Several getters (task config,
 * period dates, material sub-elements, currency, amount MathContext) load their value on first
 * call, keep it in a field and return that same object afterwards. Resource rate, outsource price
 * and standard cost maps are filled through setters by one step and read back by others. The
 * currency getters read getInputArgs, so setInputArgs must run before them or they fail on a null
 * argument object.
 */
package kd.macc.sca.mservice.costcalc;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.utils.ElementHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.groupkey.MatStdCostItem;
import kd.macc.sca.mservice.costcalc.groupkey.MatStdCostKey;
import kd.macc.sca.mservice.costcalc.groupkey.MaterialKey;
import kd.macc.sca.mservice.costcalc.groupkey.OutSourcePrice;
import kd.macc.sca.mservice.costcalc.groupkey.ResourceRate;

/**
 * <p>Description: 核算处理上下文</p>
 */
public class CostCalcContext {

    /**
     * Number of significant digits in the amount MathContext, not decimal places.
     */
    private static final int DEFAULT_AMT_PRECISION = 23;
    /**
     * Decimal places returned by getCurrencyAmtScale when no currency record can be loaded.
     */
    private static final int DEFAULT_AMT_SCALE = 10;

    private CostCalcArgs inputArgs;
    /**
     * Defaults to FinishCalc, so isFinishCalc returns true until setTaskType picks another type.
     */
    private CalcTaskType taskType = CalcTaskType.FinishCalc;

    private Long taskConfigId;
    private DynamicObject taskConfig;

    private String reportType;

    /**
     * Cache of period start and end dates keyed by period id, filled only by getCurrPeriodDate.
     */
    private Map<Long, Date[]> periodDates = new HashMap<>();

    private Set<Long> matSubElement;

    private Map<Long, Set<ResourceRate>> allResMap;

    private Map<Long, Set<OutSourcePrice>> allOutSourceMap;

    /**
     * Starts as an empty map, so readers need no null check unless setMatStdCosts is passed null.
     */
    private Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts = new HashMap<>();

    // 核算币别
    private DynamicObject currencyObj;
    // 金额计算MathContext
    private MathContext amountMathContext;

    /**
     * The builder has no fields, so one instance serves every caller of this context.
     */
    private CostCalcFilterBuilder filterBuilder = new CostCalcFilterBuilder();

    private Long cusmTimeForCheck;

    // 未通过数
    private Integer checkNoPassCount = 0;

    // 待确认数
    private Integer checkRemaindCount = 0;

    // 核算校验待确认数
    private Integer calcCheckRemaindCount = 0;

    private String logUniqueKey;

    private Boolean isConcurrency = false;
    // 总任务批次
    private int totalBatch = 1;
    // 当前批次（从0开始）
    private int currentBatch = 0;

    /**
     * Both sets stay null until their setters run; the getters do not create empty sets.
     */
    private Set<Long> unAbsorbFactCostobjectIds = null;
    private Set<Long> unAbsorbManuorgs = null;


    public CostCalcArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(CostCalcArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public CalcTaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(CalcTaskType taskType) {
        this.taskType = taskType;
    }

    /**
     * True for exactly three types, FinishCalc, FinishCalcCheck and RealtimeFinishCalc; every
     * other task type gives false.
     */
    public boolean isFinishCalc() {
        if (taskType == CalcTaskType.FinishCalc || taskType == CalcTaskType.FinishCalcCheck || taskType == CalcTaskType.RealtimeFinishCalc) {
            return true;
        }
        return false;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public DynamicObject getTaskConfig() {
        // Without an id there is nothing to load, so null is returned.
        if (taskConfigId == null) {
            return null;
        }
        // The record is loaded once; a later setTaskConfigId does not clear it, so the old record
        // keeps being returned.
        if (taskConfig == null) {
            taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        }
        return taskConfig;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Date[] getCurrPeriodDate(Long periodId) {
        // Checks containsKey rather than a null value, so a null result from PeriodHelper is
        // cached too and not queried again.
        if (!periodDates.containsKey(periodId)) {
            Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(periodId);
            periodDates.put(periodId, periodDate);
        }
        return periodDates.get(periodId);
    }

    public Long getCusmTimeForCheck() {
        return cusmTimeForCheck;
    }

    public void setCusmTimeForCheck(Long cusmTimeForCheck) {
        this.cusmTimeForCheck = cusmTimeForCheck;
    }

    public Integer getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Integer getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public Integer getCalcCheckRemaindCount() {
        return calcCheckRemaindCount;
    }

    public void setCalcCheckRemaindCount(Integer calcCheckRemaindCount) {
        this.calcCheckRemaindCount = calcCheckRemaindCount;
    }

    /**
     * Adds one to the current count, so three calls from the initial 0 give 3; if the count was
     * set to null, unboxing throws a NullPointerException.
     */
    public void setCalcCheckRemaindCountAdd() {
        this.calcCheckRemaindCount = this.calcCheckRemaindCount + 1;
    }

    /**
     * @return 原材料子项目
     */
    public Set<Long> getMatSubElement() {
        // If ElementHelper returns null the field stays null and the lookup is repeated on the
        // next call.
        if (matSubElement == null) {
            matSubElement = ElementHelper.getMatSubEle();
        }
        return matSubElement;
    }

    public Map<Long, Set<ResourceRate>> getAllResMap() {
        return allResMap;
    }

    public void setAllResMap(Map<Long, Set<ResourceRate>> allResMap) {
        this.allResMap = allResMap;
    }

    public Map<Long, Set<OutSourcePrice>> getAllOutSourceMap() {
        return allOutSourceMap;
    }

    public void setAllOutSourceMap(Map<Long, Set<OutSourcePrice>> allOutSourceMap) {
        this.allOutSourceMap = allOutSourceMap;
    }

    public Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> getMatStdCosts() {
        return matStdCosts;
    }

    public void setMatStdCosts(Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts) {
        this.matStdCosts = matStdCosts;
    }

    public DynamicObject getCurrencyObj() {
        if (currencyObj == null) {
            // Loads the currency named in the input args through the platform cache by its id.
            Map<Object, DynamicObject> currMap = BusinessDataServiceHelper.loadFromCache(new Object[]{getInputArgs().getCurrencyId()}, EntityMetadataCache.getDataEntityType("bd_currency"));
            // The map is read with the id turned into a Long through its string form, so an id of
            // "1001" looks up 1001L; if no entry matches, currencyObj stays null and the load is
            // tried again next call.
            currencyObj = currMap.get(Long.parseLong(getInputArgs().getCurrencyId().toString()));
        }
        return currencyObj;
    }

    public MathContext getAmountMathContext() {
        if (amountMathContext == null) {
            // HALF_UP with 23 significant digits, so dividing 1 by 3 yields
            // 0.33333333333333333333333 (23 threes); the object is built once and shared.
            amountMathContext = new MathContext(DEFAULT_AMT_PRECISION, RoundingMode.HALF_UP);
        }
        return amountMathContext;
    }

    public int getCurrencyAmtScale() {
        DynamicObject currency = getCurrencyObj();
        if (currency != null) {
            // Uses the currency's amtprecision as the scale; a currency storing 2 gives amounts
            // with two decimal places.
            return currency.getInt("amtprecision");
        } else {
            return DEFAULT_AMT_SCALE;
        }
    }

    public CostCalcFilterBuilder getFilterBuilder() {
        return filterBuilder;
    }

    /**
     * 生成旧版本CalcDataArgs参数
     */
    public CalcDataArgs getOldVerInputArgs() {
        // Serializes the current input args to JSON and parses them into the older CalcDataArgs
        // form, building a new object on every call, so edits to it never reach inputArgs.
        String paramStr = CostCalcArgs.toJSONString(inputArgs);
        return FinishCalcHelper.getCalcDataArgs(paramStr);
    }

    public Boolean getIsConcurrency() {
        return isConcurrency;
    }

    public void setIsConcurrency(Boolean isConcurrency) {
        this.isConcurrency = isConcurrency;
    }

    public String getLogUniqueKey() {
        return logUniqueKey;
    }

    public void setLogUniqueKey(String logUniqueKey) {
        this.logUniqueKey = logUniqueKey;
    }

    public int getTotalBatch() {
        return totalBatch;
    }

    public void setTotalBatch(int totalBatch) {
        this.totalBatch = totalBatch;
    }

    public int getCurrentBatch() {
        return currentBatch;
    }

    public void setCurrentBatch(int currentBatch) {
        this.currentBatch = currentBatch;
    }

    public Set<Long> getUnAbsorbFactCostobjectIds() {
        return unAbsorbFactCostobjectIds;
    }

    public void setUnAbsorbFactCostobjectIds(Set<Long> unAbsorbFactCostobjectIds) {
        this.unAbsorbFactCostobjectIds = unAbsorbFactCostobjectIds;
    }

    public Set<Long> getUnAbsorbManuorgs() {
        return unAbsorbManuorgs;
    }

    public void setUnAbsorbManuorgs(Set<Long> unAbsorbManuorgs) {
        this.unAbsorbManuorgs = unAbsorbManuorgs;
    }
    
}
