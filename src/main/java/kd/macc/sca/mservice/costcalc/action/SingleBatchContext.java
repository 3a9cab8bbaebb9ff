/*
 * Holds per-batch state for a cost calculation run: the batch position and size, the cost object
 * ids of the current batch, and lookup maps that are loaded lazily. The product allocation rules,
 * equivalent output and main/joint/side calculation results are fetched through ScaCalcHelper. The
 * lookups use the org, cost account, period and task type from the wrapped CostCalcContext, and
 * the results are cached in fields. The loaders for equivalent output and object infos read
 * costObjectIds, so setCostObjectIds must be called before either is first accessed. A non-empty
 * cache is never reloaded after the ids change. The getMfg methods query fresh results for a given
 * id set and do not cache them.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;

/**
 * 单批次上下文.
 */
public class SingleBatchContext {


    private CostCalcContext context; // 计算上下文

    /**
     * Counts from 1 and is compared against batchCount by isLastBatch; for example, seq 3 with a
     * count of 3 is the last batch.
     */
    private int currBatchSeq = 1;                // 当前批次索引号 1-m
    private int batchCount;                      // 总批次数量
    private int batchSize = 100;                 // 每批次任务数, 默认100
    private int batchProcess = 0;
    private int useProcess = 0;

    private final Log logger = LogFactory.getLog(SingleBatchContext.class);
    /**
     * Ids are untyped; the loaders parse each one's string form as a Long, so a non-numeric id
     * throws NumberFormatException.
     */
    private List<Object> costObjectIds = Lists.newArrayList();
    /**
     * Filled on the first getProAllocStdMap call; if the helper returns nothing, it stays empty
     * and is queried again on every later call.
     */
    private Map<String, String> proAllocStdMap = Maps.newHashMapWithExpectedSize(8); // 期间内匹配的产品规则
    private Map<String, BigDecimal> equivalentMap = Maps.newHashMapWithExpectedSize(8);//等价生产量map:多成本对象（多成本中心）
    /**
     * The getter reassigns this field to the map the helper returns instead of copying entries
     * into it.
     */
    private Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = Maps.newHashMapWithExpectedSize(64);// 依赖的成本计算结果 Map<key, Map<costObjectId, CalcResultObjectInfo>>

    /**
     * Not populated in this class; the getter hands out this live instance, so entries added
     * through it are shared for the whole batch.
     */
    private Map<MatFinalGroupKey, CalcResultEntryRow> mainSideCompletionMap = new HashMap<>(64); //主要参与产品转入

    public SingleBatchContext(CostCalcContext context){
        this.context = context;
    }
    public CostCalcContext getContext() {
        return context;
    }

    public void setContext(CostCalcContext context) {
        this.context = context;
    }

    public int getCurrBatchSeq() {
        return currBatchSeq;
    }

    public void setCurrBatchSeq(int currBatchSeq) {
        this.currBatchSeq = currBatchSeq;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getBatchProcess() {
        return batchProcess;
    }

    public void setBatchProcess(int batchProcess) {
        this.batchProcess = batchProcess;
    }

    public int getUseProcess() {
        return useProcess;
    }

    public void setUseProcess(int useProcess) {
        this.useProcess = useProcess;
    }

    /**
     * 是否最后一批.
     *
     * @return 当前批次索引号不小于总批次数量时为true
     */
    public boolean isLastBatch() {
        // If batchCount was never set it stays 0, so the first batch already counts as the last (1
        // >= 0).
        return currBatchSeq>=batchCount;
    }

    public List<Object> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Object> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public Map<String, String> getProAllocStdMap() {
        // The lookup runs only while the cache is empty, so a filled map is reused for the rest of
        // the batch.
        if(CadEmptyUtils.isEmpty(proAllocStdMap)){
            CostCalcArgs inputArgs = getContext().getInputArgs();
            // The context task type is converted to the common task type before the rule lookup.
            Map<String, String> proAllocMap = ScaCalcHelper.getProAllocStd(inputArgs.getOrgId(), inputArgs.getCostAccountId(), CalcTaskType.toCommonTaskType(getContext().getTaskType()));
            if(!CadEmptyUtils.isEmpty(proAllocMap)){
                proAllocStdMap.putAll(proAllocMap);
            }
        }
        return proAllocStdMap;
    }

    public Map<String, BigDecimal> getEquivalentMap() {
        if(CadEmptyUtils.isEmpty(equivalentMap)){
            CostCalcArgs inputArgs = getContext().getInputArgs();
            // The lookup is also scoped by manufacturing org ids and depends on costObjectIds
            // having been set beforehand.
            Map<String, BigDecimal> loadedEquivalentMap = ScaCalcHelper.getEquivalentMap(inputArgs.getOrgId(), inputArgs.getCostAccountId(), inputArgs.getManuOrgIds(), this.costObjectIds);
            if(!CadEmptyUtils.isEmpty(loadedEquivalentMap)){
                this.equivalentMap.putAll(loadedEquivalentMap);
            }
        }
        return equivalentMap;
    }

    public Map<Long, Map<Long, CalcResultObjectInfo>> getObjectInfosMap() {
        if(CadEmptyUtils.isEmpty(objectInfosMap)){
            CostCalcArgs inputArgs = getContext().getInputArgs();
            // A set is used, so duplicate ids collapse; for example, "101", "101", "205" become
            // {101, 205}.
            Set<Long> costObjects = Sets.newHashSetWithExpectedSize(costObjectIds.size());
            for (Object costObjectId : costObjectIds) {
                costObjects.add(Long.parseLong(costObjectId.toString()));
            }
            objectInfosMap = ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(),inputArgs.getCostAccountId(),inputArgs.getPeriodId(),inputArgs.getPrePeriodId(),costObjects);
        }
        return objectInfosMap;
    }

    public Map<MatFinalGroupKey, CalcResultEntryRow> getMainSideCompletionMap() {
        return mainSideCompletionMap;
    }

    /**
     * mainSideMap中的所有成本对象集合
     * @return 成本对象id列表
     */
    public List<Object> getMainSideCostObjectIds(){
        // Calls the lazy getter, so this can trigger the object info load.
        Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = getObjectInfosMap();
        List<Object> mainJoinCostObjectIds = new ArrayList<>();
        if(objectInfosMap!=null){
            for (Map.Entry<Long, Map<Long, CalcResultObjectInfo>> objectInfosEntry : objectInfosMap.entrySet()) {
                Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosEntry.getValue();
                // Inner keys from every group are appended to a list, so an id under two outer
                // keys appears twice.
                mainJoinCostObjectIds.addAll(objectInfoMap.keySet());
            }
        }

        return mainJoinCostObjectIds;
    }

    /**
     *  获取含配套主产品和联动范围主产品在内的成本计算结果在账簿、期间内每个成本对象的成本数据<objeciinfoid, Map<costobjectid,objectinfo>>
     */
    public Map<Long, Map<Long, CalcResultObjectInfo>> getMfgObjectInfosMap(Set<Object> currentObjIds) {
        // Unlike getObjectInfosMap, this neither reads nor fills the cache; each call runs a new
        // query for the ids passed in.
        CostCalcArgs inputArgs = getContext().getInputArgs();
        Set<Long> costObjectIds = new HashSet<>(currentObjIds.size());
        for (Object currentObjId : currentObjIds) {
            costObjectIds.add(Long.parseLong(String.valueOf(currentObjId)));
        }
        return ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(),inputArgs.getCostAccountId(),inputArgs.getPeriodId(),inputArgs.getPrePeriodId(),costObjectIds);
    }
    /**
     * 获取主产品配套主产品和联动范围的所有成本对象id
     * @param currentObjIds 当前直接参与联产品成本计算的成本对象ids
     * @return 间接涉及成本计算的主产品配套主产品和联动范围的所有成本对象id
     */
    public Set<Long> getMfgMainSideObjIds(Set<Object> currentObjIds) {
        // Stays empty, but is still returned, when the helper returns null.
        Set<Long> mainSideObjIds = new HashSet<>(16);
        CostCalcArgs inputArgs = getContext().getInputArgs();
        Set<Long> costObjectIds = new HashSet<>(currentObjIds.size());
        for (Object currentObjId : currentObjIds) {
            costObjectIds.add(Long.parseLong(String.valueOf(currentObjId)));
        }
        // Same query as getMfgObjectInfosMap, but only the inner cost object ids are kept;
        // collecting them in a set removes ids repeated across outer keys.
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo = ScaCalcHelper.getMainJoinSideCalcResultInfo(inputArgs.getOrgId(),inputArgs.getCostAccountId(),inputArgs.getPeriodId(),inputArgs.getPrePeriodId(),costObjectIds);
        if (mainJoinSideCalcResultInfo!=null) {
            for (Map.Entry<Long, Map<Long, CalcResultObjectInfo>> objectInfoEntry : mainJoinSideCalcResultInfo.entrySet()) {
                mainSideObjIds.addAll(objectInfoEntry.getValue().keySet());
            }
        }
        return mainSideObjIds;
    }
}
