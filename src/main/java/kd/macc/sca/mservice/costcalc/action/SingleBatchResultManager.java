/*
 * Holds the working results of one calculation batch: two maps of result headers keyed by
 * calculation object ID, a list of headers still to be generated, and four ID sets for
 * confirmations and expired records. Each getter hands back the field itself rather than a copy,
 * so callers fill and read these collections in place and share them through this object. Only the
 * result manager and the to-generate list can be replaced after construction.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 *  单批次结果容器.
 */
public class SingleBatchResultManager {

    /**
     * Back-reference set by the constructor; the setter can swap it later.
     */
    private CostCalcResultManager resultManager;
    /** 成本计算结果头对象数据, Key为计算对象ID */
    private Map<Long, CalcResultHeader> calcResults = new HashMap<>();
    /** 存货核算结果头对象数据, Key为计算对象ID */
    private Map<Long, CalcResultHeader> finResults = new HashMap<>(16);
    /** 需要生成的计算单 */
    private List<CalcResultHeader> needGenCalcResult = new ArrayList<>();

    // 成本核算 成本确认
    private Set<Long> costConfirmIds = new HashSet<Long>();
    // 未出入库单据的计算单自动确认的计算单id集合
    private Set<Long> autoConfirmIds = new HashSet<Long>();
    // 过期计算结果id
    private Set<Long> expiredCalcResultIds = new HashSet<Long>();
    // 过期成本确认id
    private Set<Long> expiredCostConfirmIds = new HashSet<Long>();

    public SingleBatchResultManager(CostCalcResultManager resultManager){
        this.resultManager = resultManager;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    public void setResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public Map<Long, CalcResultHeader> getCalcResults() {
        return calcResults;
    }

    public Map<Long, CalcResultHeader> getFinResults() {
        return finResults;
    }

    public Set<Long> getCostConfirmIds() {
        return costConfirmIds;
    }

    public Set<Long> getAutoConfirmIds() {
        return autoConfirmIds;
    }

    public Set<Long> getExpiredCalcResultIds() {
        return expiredCalcResultIds;
    }

    public Set<Long> getExpiredCostConfirmIds() {
        return expiredCostConfirmIds;
    }

    public List<CalcResultHeader> getNeedGenCalcResult() {
        return needGenCalcResult;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through the getter, and a
     * null argument makes the getter return null.
     */
    public void setNeedGenCalcResult(List<CalcResultHeader> needGenCalcResult) {
        this.needGenCalcResult = needGenCalcResult;
    }
}
