/*
 * Rebuilds this period's finish settlement difference bills for the cost objects of one
 * calculation batch, then passes them on for cost adjustment. doExecute runs five steps in a fixed
 * order, and the steps share instance maps. First it groups non-zero calculation-result rows by
 * cost object. Next it sorts existing bills into ones to delete and ones already posted to a
 * voucher, and deletes the deletable ones along with their linked standard cost difference bills.
 * It then builds one new bill per cost object, net of posted amounts, and adds negated copies for
 * posted sub-elements that nothing this period offset. The order matters because generation
 * removes matched sub-elements from voucherIdDataMap, and negation reverses only what is left; all
 * new and negated bills go to Diff2CostAdjust in one call and are then saved.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.BillBaseEnum;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.Diff2CostAdjust;

/**
 * 保存完工结算差异单
 */
public class SaveFinishDiffAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(SaveFinishDiffAction.class);

    //筛选本期需要生成完工结算差异单的计算结果单数据{成本对象:计算结果分录集合}
    private Map<Long, List<CalcResultEntryRow>> filteredCalcResult = Maps.newHashMapWithExpectedSize(128);

    /**
     * Starts with every bill found without a voucher number; divisionFinishDiff then takes back
     * each one linked to a vouchered standard cost difference bill, so only bills with nothing
     * posted are deleted.
     */
    private Set<Long> needDelFinishDiff = Sets.newHashSetWithExpectedSize(128); //需要删除的完工结算差异单ID集合
    /**
     * Keyed by standard cost difference bill ID; only the keys are used, to unaudit, unsubmit and
     * delete those bills.
     */
    private Map<Long, Set<Long>> needDelCostAdjust = Maps.newHashMapWithExpectedSize(128);//{标准成本差异单:{需要删除的完工结算差异单}}

    private Set<Long> voucherFinishDiff = Sets.newHashSetWithExpectedSize(128); //生成凭证的完工结算差异单ID集合
    /**
     * Maps each unvouchered bill ID to its cost object, so a bill later found to be posted through
     * a standard cost difference bill can be filed under its cost object.
     */
    private Map<Long, Long> finishDiffNoVoucherMap = new HashMap<>(128);//未上传凭证完工差异单
    /**
     * Sums each unvouchered bill's entry amounts by sub-element, because the query returns one row
     * per entry.
     */
    private Map<Long, Map<Long, BigDecimal>> finishDiffNoVourcherDetail = new HashMap<>(128);//未生成凭证的完工结算差异单{差异单:{子要素:金额}}
    /**
     * Keyed by cost object ID, not by bill, mapping sub-element ID to the summed posted amount.
     * generateFinishDiff removes each sub-element it offsets, so whatever remains afterwards is
     * what voucherDataNegate reverses.
     */
    private Map<Long, Map<Long, BigDecimal>> voucherIdDataMap = Maps.newHashMapWithExpectedSize(128);//生成凭证的完工结算差异单

    /**
     * Holds one posted bill per cost object; if several exist, the last one put wins and is the
     * only one negated.
     */
    private Map<Long, Long> objIdFinishDiffMap = Maps.newHashMapWithExpectedSize(32);
    /**
     * Created on first use in sendData2CostAdjust.
     */
    private Diff2CostAdjust diff2CostAdjust;
    //待生成的完工结算差异单
    private List<DynamicObject> finishDiffs2Cal = Lists.newArrayList();

    @Override
    protected void doExecute() {
        // 0.获取所有需要生成完工结算差异单的计算结果单数据{成本对象:计算结果分录集合}
        filterCalcResult();
        //1.删除本期已生成的完工结算差异单
        divisionFinishDiff();
        // Relies on divisionFinishDiff having filled needDelFinishDiff and needDelCostAdjust; old
        // bills are deleted here before any new bill exists.
        delFinishDiff();
        //2.按筛选出的计算结果数据,生成完工结算差异单
        generateFinishDiff();
        //3.处理已生成凭证、需要反向的完工结算差异单
        voucherDataNegate();
        //4.批量推送成本调整
        sendData2CostAdjust();
    }

    /**
     * Sends every collected bill through Diff2CostAdjust with the argument "Z" and saves the bills
     * the call returns, typed by the first one. With nothing collected no call is made, and when
     * the call returns nothing, nothing is saved, newly generated bills included.
     */
    private void sendData2CostAdjust() {
        if (diff2CostAdjust == null) {
            diff2CostAdjust = new Diff2CostAdjust();
        }
        if (!CadEmptyUtils.isEmpty(finishDiffs2Cal)) {
            DynamicObject[] syncSuccessBills = diff2CostAdjust.calCostBillService(finishDiffs2Cal.toArray(new DynamicObject[0]),
                    "Z");
            if (!CadEmptyUtils.isEmpty(syncSuccessBills)) {
                SaveServiceHelper.save(syncSuccessBills[0].getDataEntityType(), syncSuccessBills);
            } else {
                logger.info("未创建完工结算差异单");
            }
        }
    }

    /**
     * Reverses posted amounts for sub-elements this period's calculation did not offset, by
     * cloning the posted bill, trimming it to those sub-elements and negating it.
     */
    private void voucherDataNegate() {
        logger.info("开始处理需要反向的数据");
        //查询已生成凭证的需要反向的数据
        Map<Long, DynamicObject> objIdDyMap = Maps.newHashMapWithExpectedSize(32);//成本对象所对应的完工结算差异单
        // Loads the posted bill recorded for each cost object and indexes it by the bill's own
        // cost object field.
        if (!CadEmptyUtils.isEmpty(objIdFinishDiffMap)) {
            Collection<Long> values = objIdFinishDiffMap.values();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_finishdiffbill");
            DynamicObject[] finishDiffs = BusinessDataServiceHelper.load(values.toArray(), type);
            if (!CadEmptyUtils.isEmpty(finishDiffs)) {
                for (DynamicObject finishDiff : finishDiffs) {
                    long costObjectId = finishDiff.getLong("costobject.id");
                    objIdDyMap.put(costObjectId, finishDiff);
                }
            }
        }
        //去除不需要反向的子要素明细数据
        if (!CadEmptyUtils.isEmpty(voucherIdDataMap)) {
            List<DynamicObject> negateData = Lists.newArrayListWithExpectedSize(32);
            // A cost object with no filtered rows this period never had its sub-elements removed
            // during generation, so its whole posted amount is reversed.
            for (Map.Entry<Long, Map<Long, BigDecimal>> objIdSubEleIdAmtEntry : voucherIdDataMap.entrySet()) {
                Long costObjectId = objIdSubEleIdAmtEntry.getKey();
                Map<Long, BigDecimal> subEleIdAmtMap = objIdSubEleIdAmtEntry.getValue();
                // An empty map means every posted sub-element was matched during generation, so
                // nothing needs reversing; cost objects without a loaded bill are skipped too.
                if (subEleIdAmtMap.isEmpty() || !objIdDyMap.containsKey(costObjectId)) {
                    continue;
                }
                DynamicObject finishDiff = objIdDyMap.get(costObjectId);
                DynamicObjectCollection entryEntity = finishDiff.getDynamicObjectCollection("entryentity");
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    // Trims the loaded bill in place to the leftover sub-elements. Example: posted
                    // A=100 and B=50; this period A differs by 120 and B has no non-zero row. A
                    // becomes an entry of 20 and is removed from the map, so only the B entry
                    // stays here and is later negated to -50.
                    Iterator<DynamicObject> iterator = entryEntity.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject entryRow = iterator.next();
                        long subElementId = entryRow.getLong("subelement.id");
                        if (!subEleIdAmtMap.containsKey(subElementId)) {
                            iterator.remove();
                        }
                    }
                    // Added even when trimming removed all of its entries.
                    negateData.add(finishDiff);
                }
            }
            //取反添加：反向单取新的单据编号，不带原单的凭证号
            for (DynamicObject finishDiff : negateData) {
                DynamicObject negateDiff = (DynamicObject) OrmUtils.clone(finishDiff, false, true);
                negateDiff.set("billno", CodeRuleServiceHelper.getBatchNumber("sca_finishdiffbill", negateDiff, "", 1)[0]);
                negateDiff.set("vouchernum", null);
                DynamicObjectCollection entryEntity = negateDiff.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRow : entryEntity) {
                    entryRow.set("amount", entryRow.getBigDecimal("amount").negate());
                }
                // Negated copies travel with the newly generated bills in the single cost
                // adjustment call.
                finishDiffs2Cal.add(negateDiff);
            }
        }

    }

    /**
     * Builds one audited bill per cost object from its filtered rows, with header dimensions from
     * the cost object and entries net of amounts already posted.
     */
    private void generateFinishDiff() {
        if (!CadEmptyUtils.isEmpty(filteredCalcResult)) {
            int size = filteredCalcResult.size();
            // Reserves one bill number per cost object up front; useCount advances only for cost
            // objects that pass the empty check, so it never exceeds the reserved count.
            String[] billNos = CodeRuleServiceHelper.getBatchNumber("sca_finishdiffbill", BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill"), "", size);
            int useCount = 0;
            CostCalcArgs inputArgs = this.getContext().getInputArgs();
            // Loads all cost objects in one call; a cost object missing from the result leaves the
            // dimension fields unset.
            Map<Object, DynamicObject> costObjectMap = BusinessDataServiceHelper.loadFromCache(filteredCalcResult.keySet().toArray(), "cad_costobject");
            for (Map.Entry<Long, List<CalcResultEntryRow>> calcResultEntry : filteredCalcResult.entrySet()) {
                DynamicObject finishDiffBill = BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill");
                Long costObjectId = calcResultEntry.getKey();
                if (!CadEmptyUtils.isEmpty(costObjectId)) {
                    finishDiffBill.set("id", ID.genLongId());
                    finishDiffBill.set("period", inputArgs.getPeriodId());
                    finishDiffBill.set("org", inputArgs.getOrgId());
                    finishDiffBill.set("costaccount", inputArgs.getCostAccountId());
                    finishDiffBill.set("costobject", costObjectId);
                    finishDiffBill.set("currency", inputArgs.getCurrencyId());
                    finishDiffBill.set("billno", billNos[useCount]);
                    finishDiffBill.set("proallocgen", "1");
                    useCount++;
                    //从成本对象获取辅助维度
                    DynamicObject costObject = costObjectMap.get(costObjectId);
                    if (!CadEmptyUtils.isEmpty(costObject)) {
                        finishDiffBill.set("costcenter", costObject.getLong("costcenter.id"));
                        finishDiffBill.set("manuorg", costObject.getLong("manuorg.id"));
                        finishDiffBill.set("material", costObject.getLong("material.id"));
                        finishDiffBill.set("auxpty", costObject.getLong("auxpty.id"));
                        finishDiffBill.set("unit", costObject.getLong("material.baseunit.id"));
                    }
                    // Creator, modifier and auditor are the current user with one shared
                    // timestamp, and the status is set to audited directly rather than through an
                    // audit operation.
                    Long userId = Long.valueOf(RequestContext.get().getUserId());
                    Date date = TimeServiceHelper.now();
                    finishDiffBill.set("billstatus", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
                    finishDiffBill.set("creator", userId);
                    finishDiffBill.set("createtime", date);
                    finishDiffBill.set("modifier", userId);
                    finishDiffBill.set("modifytime", date);
                    finishDiffBill.set("auditor", userId);
                    finishDiffBill.set("auditdate", date);
                    //已生成凭证的子要素金额
                    Map<Long, BigDecimal> subElementAmtMap = Maps.newHashMapWithExpectedSize(8);
                    // This is the same map instance held in voucherIdDataMap, not a copy, so the
                    // removals below also shrink voucherIdDataMap for voucherDataNegate.
                    if (voucherIdDataMap.containsKey(costObjectId)) {
                        subElementAmtMap = voucherIdDataMap.get(costObjectId);
                    }
                    int entryCount = 0;
                    DynamicObjectCollection entryEntity = finishDiffBill.getDynamicObjectCollection("entryentity");
                    Map<String, DynamicObject> keyEntryMap = new HashMap<>(32);
                    for (CalcResultEntryRow entryRow : calcResultEntry.getValue()) {
                        String dataType = entryRow.getDataType();
                        String calType = entryRow.getCalType();
                        // Only sub-element rows (data type 2, calc type 1) become entries; calc
                        // type 5 rows set the header difference total instead, a later such row
                        // overwriting an earlier one.
                        if ("2".equals(dataType) && "1".equals(calType)) {
                            //子成本要素
                            long subElementId = entryRow.getSubElement();
                            BigDecimal diff = entryRow.getDiffAmount();
                            if (BigDecimal.ZERO.equals(diff)) {
                                continue;
                            }
                            // Offsets the amount already posted for the sub-element. Posted 100
                            // and current 100 gives no entry, current 120 gives an entry of 20,
                            // and current 80 gives -20. The sub-element is removed on first match,
                            // so a later row for it is not offset again; an unmatched posted
                            // sub-element stays for reversal.
                            if (subElementAmtMap.containsKey(subElementId)) {
                                BigDecimal storedDiff = subElementAmtMap.get(subElementId);
                                if (storedDiff.compareTo(diff) == 0) {
                                    subElementAmtMap.remove(subElementId);
                                    continue;
                                } else {
                                    diff = diff.subtract(storedDiff);
                                    subElementAmtMap.remove(subElementId);
                                }
                            }
                            String diffType = entryRow.getDiffType();
                            long element = entryRow.getElement();
                            long subElement = entryRow.getSubElement();
                            // Rows sharing diff type, element and sub-element merge into one entry
                            // by adding their net amounts.
                            String key = String.format("%s@%s@%s", diffType, element, subElement);
                            if (keyEntryMap.containsKey(key)) {
                                DynamicObject entry = keyEntryMap.get(key);
                                BigDecimal amount = entry.getBigDecimal("amount");
                                entry.set("amount", amount.add(diff));
                                continue;
                            }
                            DynamicObject finishEntryRow = entryEntity.addNew();
                            finishEntryRow.set("difftype", diffType);
                            finishEntryRow.set("element", entryRow.getElement());
                            finishEntryRow.set("subelement", entryRow.getSubElement());
                            finishEntryRow.set("amount", diff);
                            keyEntryMap.put(key, finishEntryRow);
                            entryCount++;
                        } else if ("5".equals(calType)) {//差异金额
                            BigDecimal diffAmount = entryRow.getDiffAmount();
                            finishDiffBill.set("diffamount", diffAmount);
                        }
                    }
                    // Net amounts can still reach zero after offset or merging, for example +30
                    // and -30 rows for one key; compareTo treats 0.00 as zero, so such entries are
                    // dropped.
                    Iterator<DynamicObject> iterator = entryEntity.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if (BigDecimal.ZERO.compareTo(next.getBigDecimal("amount")) == 0) {
                            iterator.remove();
                        }
                    }
                    // A cost object whose entries all cancelled gets no bill, though its reserved
                    // bill number is still used up.
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        finishDiffs2Cal.add(finishDiffBill);
                    }
                }
            }
        }
    }

    /**
     * Standard cost difference bills are unaudited, unsubmitted and deleted, in that order and
     * with diffAlloc set, before the unvouchered finish bills are deleted.
     */
    private void delFinishDiff() {
        //删除对应的标椎成本差异单
        if (!CadEmptyUtils.isEmpty(needDelCostAdjust)) {
            OperateOption opr = OperateOption.create();
            opr.setVariableValue("diffAlloc", "true");
            OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", needDelCostAdjust.keySet().toArray(), opr);
            OperationServiceHelper.executeOperate("unsubmit", "cal_stdcostdiffbill", needDelCostAdjust.keySet().toArray(), opr);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"), needDelCostAdjust.keySet().toArray());
        }
        //没有关联标椎成本差异单的未上缴完工结算差异单，直接被删除
        if (!CadEmptyUtils.isEmpty(needDelFinishDiff)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_finishdiffbill"), needDelFinishDiff.toArray());
            logger.info("共删除{}张完工结算差异单，删除条件：{}", needDelFinishDiff.size(), SerializationUtils.toJsonString(needDelFinishDiff));
        }

    }

    /*
     *@Description：检查本期已生成的完工结算差异单，决定要不要删除。
     *@param: 累计本期要取消的完工结算差异单ID，保存在属性Set<Long> needDelFinishDiff
     */
    private void divisionFinishDiff() {
        // Scope is the batch's main and side cost objects for the input org, period and cost
        // account.
        List<Object> costObjectIds = this.getSingleBatchContext().getMainSideCostObjectIds();
        CostCalcArgs inputArgs = this.getContext().getInputArgs();
        Long orgId = inputArgs.getOrgId();
        Long periodId = inputArgs.getPeriodId();
        Long costAccountId = inputArgs.getCostAccountId();
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter periodQf = new QFilter("period", "=", periodId);
        QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
        QFilter costObjectQf = new QFilter("costobject", "in", costObjectIds);

        Set<Long> finishDiffIds = Sets.newHashSetWithExpectedSize(128);
        QFilter[] finishDiffQfs = new QFilter[]{orgQf, periodQf, costAccountQf, costObjectQf};
        // The query returns one row per entry, so a bill appears once per sub-element with its
        // header values repeated.
        try (DataSet finishDiffDataSet = QueryServiceHelper.queryDataSet("SaveFinishDiffAction.delExitsDiffData_0",
                "sca_finishdiffbill", "id,costobject,vouchernum,entryentity.subelement subelement,entryentity.amount amount",
                finishDiffQfs, null)) {
            while (finishDiffDataSet.hasNext()) {
                Row finishDiff = finishDiffDataSet.next();
                String voucherNum = finishDiff.getString("vouchernum");
                Long finishDiffId = finishDiff.getLong("id");
                Long costObjectId = finishDiff.getLong("costobject");
                Long subElementId = finishDiff.getLong("subelement");
                BigDecimal amount = finishDiff.getBigDecimal("amount");
                // A voucher number marks the bill as posted: it is kept, and its entry amounts are
                // summed by cost object and sub-element for later offset or reversal.
                if (!CadEmptyUtils.isEmpty(voucherNum)) {
                    objIdFinishDiffMap.put(costObjectId, finishDiffId);
                    voucherFinishDiff.add(finishDiffId);
                    Map<Long, BigDecimal> subEleAmtMap = voucherIdDataMap.computeIfAbsent(costObjectId, s -> new HashMap<>());
                    subEleAmtMap.merge(subElementId, amount, BigDecimal::add);
                } else {
                    //未上缴凭证的完工结算差异单ID
                    finishDiffNoVoucherMap.put(finishDiffId, costObjectId);
                    finishDiffNoVourcherDetail.computeIfAbsent(finishDiffId, s -> new HashMap<>()).merge(subElementId, amount, BigDecimal::add);
                    // Every bill without a voucher number is first marked for deletion; the query
                    // below may take it back.
                    needDelFinishDiff.add(finishDiffId);
                }
                finishDiffIds.add(finishDiffId);
            }
        }
        logger.info("已生成凭证的完工结算差异单:{}张", voucherFinishDiff.size());
        logger.info("共取出{}张相关的未吸收差异单，取数条件：{}", finishDiffIds.size(),
                getContext().getFilterBuilder().buildQFilterLogString(finishDiffQfs));
        if (CadEmptyUtils.isEmpty(needDelFinishDiff)) {
            logger.info("没找到符合条件的完工差异单，无关联的标准成本差异单需要被删除");
        }else {
            //查询与完工结算差异单关联的标准成本差异单ID
            QFilter srcBillQf = new QFilter("entryentity.srcbillid", "in", needDelFinishDiff);
            // Finds standard cost difference bills whose entries point at those bills; it returns
            // one row per entry, so one bill can appear several times.
            DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("SaveFinishDiffAction.delExitsDiffData_1"),
                    "cal_stdcostdiffbill", "id,entryentity.srcbillid srcbillid,isvoucher", new QFilter[]{srcBillQf}, null);
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    Long srcBillId = row.getLong("srcbillid");
                    String isvoucher = row.getString("isvoucher");
                    // A vouchered standard cost difference bill makes its source finish bill count
                    // as posted: the finish bill is kept, filed under its cost object, and its
                    // per-sub-element sums move into voucherIdDataMap.
                    if ("1".equals(isvoucher)) {
                        needDelFinishDiff.remove(srcBillId);//生成凭证的完工结算差异单仍然讲保留
                        //生成凭证的完工结算差异单
                        voucherFinishDiff.add(srcBillId);
                        Long costObjectId = finishDiffNoVoucherMap.get(srcBillId);
                        objIdFinishDiffMap.put(costObjectId,srcBillId);
                        //同一张差异单有多行调整分录，只累加一次
                        Map<Long, BigDecimal> billAmtMap = finishDiffNoVourcherDetail.remove(srcBillId);
                        if (billAmtMap != null) {
                            Map<Long, BigDecimal> subEleAmtMap = voucherIdDataMap.computeIfAbsent(costObjectId, s -> new HashMap<>());
                            billAmtMap.forEach((subElementId, amount) -> subEleAmtMap.merge(subElementId, amount, BigDecimal::add));
                        }
                    } else {
                        //关联本期未上缴凭证的完工差异单的标准成本差异单,完工结算差异单能被删除，暂储存在Map后面一次性删除
                        needDelCostAdjust.computeIfAbsent(id, s -> new HashSet<>()).add(srcBillId);
                    }
                }
            } finally {
                dataSet.close();
            }
        }
        logger.info("需要删除的完工结算差异单单据：{}张，成本调整单:{}张", needDelFinishDiff.size(), needDelCostAdjust.size());
    }

    /*
     *@Description：从本期计算结果中筛选需要生成完工结算差异单的分录，按成本对象归集
     */
    private void filterCalcResult() {
        logger.info("筛选本期需要生成完工结算差异单的计算结果单：开始");
        // Reads this batch's calculation results, keyed by result ID, each holding entry rows for
        // possibly several cost objects.
        Map<Long, CalcResultHeader> calcResults = getSingleBatchResultManager().getCalcResults();
        if (!CadEmptyUtils.isEmpty(calcResults)) {
            for (Map.Entry<Long, CalcResultHeader> calResultEntry : calcResults.entrySet()) {
                CalcResultHeader header = calResultEntry.getValue();
                List<CalcResultEntryRow> entryRows = header.getEntryRows();
                if (!CadEmptyUtils.isEmpty(entryRows)) {
                    for (CalcResultEntryRow entryRow : entryRows) {
                        BigDecimal diffAmount = entryRow.getDiffAmount();
                        String dataType = entryRow.getDataType();
                        // Rows of types 98 and 99 never become entries; during generation they
                        // matter only when their calc type is 5, which sets the header total.
                        if ("2".equals(dataType) || "98".equals(dataType) || "99".equals(dataType)) {
                            //跳过差异为0的分录
                            if (diffAmount.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            //记录需要生成差异的成本对象的计算结果分录
                            filteredCalcResult.computeIfAbsent(entryRow.getCostObject(), s -> new ArrayList<>()).add(entryRow);
                        }

                    }
                }
            }
        }
        // The logged count is the number of cost objects, not of rows.
        logger.info("筛选出：{}条本期需要生成完工结算差异单的计算结果单", filteredCalcResult.size());
    }

}
