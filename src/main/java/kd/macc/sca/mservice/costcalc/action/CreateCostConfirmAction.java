/*
 * Turns one batch's cost calculation results into cost confirmation bills (sca_costconfirm). A
 * bill already stored for the same cost account, period and cost object is updated; otherwise a
 * new one is created. doExecute stores the run's input arguments in args before createAndSave,
 * which depends on them, and wraps the work in task-record updates unless the run is concurrent.
 * Each bill carries actual and planned totals, their difference and a variance rate. Rates outside
 * the run's minimum and maximum become exception rows on the shared calc report, and the remaining
 * bills are confirmed automatically after saving.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.common.costcalc.CalcReportExpEntryRow;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;

/**
 * 生成成本确认单
 */
class CreateCostConfirmAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(CreateCostConfirmAction.class);

    private static final String ALGO_KEY_LOAD_CHANGED = "kd.macc.sca.mservice.costcalc.action.CreateCostConfirmAction.loadChangedObject";
    private static final String ALGO_KEY_LOAD_FINISHED = "kd.macc.sca.mservice.costcalc.action.CreateCostConfirmAction.loadCompletedObject";

    /**
     * Input arguments of the run, set in doExecute before createAndSave and read by the loaders
     * and the rate bounds; they stay null until then.
     */
    private CostCalcArgs args;


    @Override
    protected void doExecute() {
        logger.info(String.format("生成成本确认单：开始，第 %s/ %s批，共 %s 张",
                this.getSingleBatchContext().getCurrBatchSeq(),
                this.getSingleBatchContext().getBatchCount(),
                this.getSingleBatchContext().getCostObjectIds().size()));

        // Task records are updated only when the run is not concurrent. Detail state "2" is
        // written before the bills are built; afterwards the process entry is updated and the
        // detail moves to "4".
        if (!this.getContext().getIsConcurrency()) {
            this.upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "2");
        }


        args = this.getContext().getInputArgs();

        // 创建并保存
        this.createAndSave();
        if (!this.getContext().getIsConcurrency()) {
            this.upateTaskRecordProcess(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "2");
            this.upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "4");
        }

        logger.info("生成成本确认单：结束");
    }

    /**
     * Builds or updates one bill per calculation result in the batch and checks each variance rate
     * against the run's bounds. It then saves the bills and exception rows and auto-confirms the
     * in-range bills, returning the ids of all bills it handled.
     */
    private Set<Long> createAndSave() {
        Set<Long> confirmIds = new HashSet<>(10);
        Set<Long> autoConfirmIds = new HashSet<>(10);
        List<DynamicObject> costConfirBills = new ArrayList<>(10);
        List<CalcReportExpEntryRow> rptExpEntryRows = new ArrayList<>(10);// 超范围单据

        Map<CostObjectKey, DynamicObject> existCostConFirmObjs = this.loadExistCostConfirm();

        CalcReportHeader rpt = this.getResultManager().getCalcReport();

        Map<Long, DynamicObject> costObjects = this.loadCostObjects();

        for (Map.Entry<Long, CalcResultHeader> entry : this.getSingleBatchResultManager().getCalcResults().entrySet()) {
            CalcResultHeader calcResult = entry.getValue();
            calcResult.getTotalRow();
            // 找出已经存在的单据，没有就生成
            CostObjectKey key = new CostObjectKey(null, Long.valueOf(calcResult.getCostAccount()), null, null,
                    Long.valueOf(calcResult.getPeriod()), Long.valueOf(calcResult.getCostObject()));
            // The lookup key leaves the same three slots null as loadExistCostConfirm, so only
            // cost account, period and cost object decide whether a bill already exists.
            DynamicObject costConfirmBill = existCostConFirmObjs.get(key);
            // A new bill gets its id up front, so the id can be recorded in the result managers
            // and the auto-confirm set before anything is saved.
            if (costConfirmBill == null) {
                costConfirmBill = BusinessDataServiceHelper.newDynamicObject("sca_costconfirm");
                costConfirmBill.set("id", DBServiceHelper.genGlobalLongId());
            }
            Long confirmId = (Long) costConfirmBill.getPkValue();
            // Ids are recorded both for this batch and for the whole run.
            this.getSingleBatchResultManager().getCostConfirmIds().add(confirmId);
            this.getResultManager().getCostConfirmIds().add(confirmId);
            costConfirmBill.set("org", calcResult.getOrg());
            costConfirmBill.set("costaccount", calcResult.getCostAccount());
            costConfirmBill.set("costcenter", calcResult.getCostCenter());
            costConfirmBill.set("period", calcResult.getPeriod());
            costConfirmBill.set("costobject", calcResult.getCostObject());
            DynamicObject costObject = costObjects.get(calcResult.getCostObject());
            // Material, BOM version and auxiliary property are filled only when the cost object
            // was loaded; otherwise they keep the bill's existing values.
            if (costObject != null) {
                costConfirmBill.set("material", costObject.get("material.masterid"));
                costConfirmBill.set("bomversion", costObject.get("bomversion.id"));
                costConfirmBill.set("auxpty", costObject.get("auxpty.id"));
            }
            costConfirmBill.set("currency", args.getCurrencyId());

            // 偏差率检查
            BigDecimal diffRate = BigDecimal.ZERO;// 差异率
            BigDecimal totalamount = calcResult.getTotalRowTotalAmt();// 实际总金额行-总金额
            BigDecimal totalstdamount = calcResult.getTotalRowStdTotalAmt();// 计划总金额行-总金额
            BigDecimal diffAmount = totalamount.subtract(totalstdamount);// 差异金额
            // Rate = (actual − planned) / planned, rounded to 4 places half-up, and stays zero
            // when planned is zero. For example, actual 110 and planned 100 give difference 10 and
            // rate 0.1000, while planned 0 leaves the rate at 0.
            if ((diffAmount != null) && (totalstdamount != null)
                    && (BigDecimal.ZERO.compareTo(totalstdamount) != 0)) {
                diffRate = diffAmount.divide(totalstdamount, 4, RoundingMode.HALF_UP);
            }

            costConfirmBill.set("absorbamount", totalamount);
            costConfirmBill.set("stdamount", totalstdamount);
            costConfirmBill.set("diff", diffAmount);
            costConfirmBill.set("diffrate", diffRate);
            costConfirmBill.set("bizstatus", "A");
            costConfirmBill.set("srcbill", calcResult.getId());
            costConfirBills.add(costConfirmBill);

            // A rate equal to either bound counts as in range and is auto-confirmed. A rate below
            // the minimum or above the maximum becomes an exception row on the calc report, and
            // that bill is left out of auto-confirmation.
            if ((diffRate.compareTo(args.getMinDiffRate()) < 0)
                    || (diffRate.compareTo(args.getMaxDiffRate()) > 0)) {
                CalcReportExpEntryRow expEntryRow = rpt.addNewExpEntryRow();
                expEntryRow.setCostObject(calcResult.getCostObject());
                expEntryRow.setActualCost(totalamount);
                expEntryRow.setStandardCost(totalstdamount);
                expEntryRow.setDifferentMoney(diffAmount);
                expEntryRow.setDifferentRatio(diffRate);
                rptExpEntryRows.add(expEntryRow);
            } else {
                autoConfirmIds.add(confirmId);
            }

            confirmIds.add(confirmId);
        }
        // Batch results are cleared once the bills are built, so any later reader in this batch
        // finds an empty map. The bills are saved next, before the confirm operation runs on their
        // ids.
        this.getSingleBatchResultManager().getCalcResults().clear();

        // 保存成本确认单
        SaveServiceHelper.save(costConfirBills.toArray(new DynamicObject[]{}));
        SaveServiceHelper.save(CalcReportExpEntryRow.getDataEntityType(), rptExpEntryRows.toArray());
        // 自动确认
        if (!autoConfirmIds.isEmpty()) {
            // Auto-confirmation runs only when sca_costconfirm defines op_confirm or confirm.
            // Otherwise a warning is logged and the ids are not recorded as auto-confirmed.
            Map<String, Object> opMeta = loadConfirmOp();
            if (opMeta == null) {
                logger.warn("成本确认单不存在确认操作(op_confirm或confirm)，无法自动确认");
            } else {
                String opKey = (String) opMeta.get("key");
                OperationServiceHelper.executeOperate(opKey, "sca_costconfirm", autoConfirmIds.toArray(),
                        OperateOption.create());
                this.getSingleBatchResultManager().getAutoConfirmIds().addAll(autoConfirmIds);
            }
        }

        return confirmIds;
    }

    /**
     * Loads only id, material, BOM version and auxiliary property of the batch's cost objects
     * through a trimmed entity type and maps them by primary key; ids that do not load are absent
     * from the map.
     */
    private Map<Long, DynamicObject> loadCostObjects() {
        Set<String> selectFields = new HashSet<String>(4);
        selectFields.add("id");
        selectFields.add("material");
        selectFields.add("bomversion");
        selectFields.add("auxpty");
        MainEntityType subType = EntityMetadataCache.getSubDataEntityType("cad_costobject",
                selectFields);
        DynamicObject[] objs = BusinessDataServiceHelper.load(this.getSingleBatchContext().getCostObjectIds().toArray(),
                subType);
        Map<Long, DynamicObject> costObjects = new HashMap<>();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                costObjects.put((Long) obj.getPkValue(), obj);
            }
        }
        return costObjects;
    }

    private Set<Long> loadChangedObjectIds() {
        Date[] dates = this.getContext().getCurrPeriodDate(args.getPeriodId());
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "=", args.getOrgId()));
        filters.add(new QFilter("costaccount", "=", args.getCostAccountId()));
        filters.add(new QFilter("costobject", "in", this.getSingleBatchContext().getCostObjectIds()));
        filters.add(new QFilter("bizstatus", "!=", "B"));
        filters.add(new QFilter("createtime", ">=", dates[0]));
        filters.add(new QFilter("createtime", "<=", dates[1]));
        Set<Long> changeRecordCostObjects = new HashSet<>();
        try (DataSet changeRecords = QueryServiceHelper.queryDataSet(ALGO_KEY_LOAD_CHANGED, "sca_costchangerecord",
                "id, costobject", filters.toArray(new QFilter[]{}), null)) {
            while (changeRecords.hasNext()) {
                Row row = changeRecords.next();
                changeRecordCostObjects.add(row.getLong("costobject"));
            }
        }

        return changeRecordCostObjects;
    }

    private Set<Long> loadFinishedObjectIds(Set<Long> costObjectIds) {
        if (costObjectIds.isEmpty()) {
            return new HashSet<>(0);
        }

        QFilter commonQF = new QFilter("costobject", "in", costObjectIds);
        commonQF.and("costaccount", "=", args.getCostAccountId());
        commonQF.and("bizstatus", "=", "B");

        Set<Long> compcostObjectIds = new HashSet<Long>(costObjectIds.size());

        try (DataSet costObjectAccounts = QueryServiceHelper.queryDataSet(ALGO_KEY_LOAD_FINISHED, "cad_costobjectaccount",
                "id, costobject", new QFilter[]{commonQF}, null)) {

            while (costObjectAccounts.hasNext()) {
                Row row = costObjectAccounts.next();
                compcostObjectIds.add(row.getLong("costobject"));
            }
        }
        return compcostObjectIds;
    }

    /**
     * Returns the first sca_costconfirm operation, in metadata order, whose key is op_confirm or
     * confirm, or null when neither exists.
     */
    public Map<String, Object> loadConfirmOp() {
        List<Map<String, Object>> opList = EntityMetadataCache.getDataEntityOperate("sca_costconfirm");
        for (Map<String, Object> opMeta : opList) {
            String key = (String) opMeta.get("key");
            if (StringUtils.equals("op_confirm", key) || StringUtils.equals("confirm", key)) {
                return opMeta;
            }
        }
        return null;
    }


    /**
     * Finds existing bills using filters from the context's filter builder for the run's period
     * arguments and the batch's cost objects. It fetches all matching keys with no limit, loads
     * the full bills and maps them by cost account, period and cost object. When two bills share a
     * key, the one loaded later replaces the earlier one.
     */
    private Map<CostObjectKey, DynamicObject> loadExistCostConfirm() {

        Map<CostObjectKey, DynamicObject> costConFirmMap = new HashMap<CostObjectKey, DynamicObject>(16);


        List<QFilter> qfList = new ArrayList<>(10);
        CostCalcFilterBuilder filterBuilder = this.getContext().getFilterBuilder();
        filterBuilder.warpQFilter4Period(qfList, "org", true, args);
        filterBuilder.wrapQFilter4CostObjects(qfList, "costobject", this.getSingleBatchContext().getCostObjectIds());
        List<Object> costConfirmIds = QueryServiceHelper.queryPrimaryKeys("sca_costconfirm", qfList.toArray(new QFilter[]{}),
                null, -1);
        DynamicObject[] costConfirmLoads = BusinessDataServiceHelper.load(costConfirmIds.toArray(),
                MetadataServiceHelper.getDataEntityType("sca_costconfirm"));

        for (DynamicObject costConfirmLoad : costConfirmLoads) {
            CostObjectKey key = new CostObjectKey(null, Long.valueOf(costConfirmLoad.getLong("costaccount.id")), null,
                    null, Long.valueOf(costConfirmLoad.getLong("period.id")),
                    Long.valueOf(costConfirmLoad.getLong("costobject.id")));
            costConFirmMap.put(key, costConfirmLoad);
        }

        return costConFirmMap;
    }

}
