/*
 * Computes, for one batch of cost objects, the opening, current, completed, ending, difference and
 * accumulated values of each cost object's calculation result entries. doExecute runs doCalcuate,
 * which adds data into the shared sumEntryRows map in a fixed order: prior-period closing values
 * become opening values, current entries already in the batch results are added, then absorption
 * adjustments, cost-update differences, completions priced at standard cost and prior accumulated
 * completion totals. Rows for products other than 'C' go into the batch context's main/side
 * completion map instead of sumEntryRows, and are read back when entries are written.
 * doCalcResultSumRow then turns each summed row into a result entry, splits work in process
 * between ending balance and difference, and shares differences among main and joint members.
 * Standard costs come from effective roll-up results or purchase price records and are merged into
 * a context cache.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.ShareHelper;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;
import kd.macc.sca.common.helper.ProAllocStdHelper;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;
import kd.macc.sca.mservice.costcalc.ProAllocHelper;
import kd.macc.sca.mservice.costcalc.TaskRecorder;
import kd.macc.sca.mservice.costcalc.groupkey.MatStdCostItem;
import kd.macc.sca.mservice.costcalc.groupkey.MatStdCostKey;
import kd.macc.sca.mservice.costcalc.groupkey.MaterialKey;

/**
 * 完工及累计费用
 */
class MatFinalCalcAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(MatFinalCalcAction.class);
    /**
     * 吸收调整单拆分到的数据类型
     */
    private static final String[] ADJUST_DATATYPES = new String[]{"1", "2", "3"};
    /**
     * Assigned at the start of doExecute, and doCalcCurrentUpdateDiff assigns it again from the
     * same context. Every calculation step reads args, so none of the private steps may run before
     * doExecute.
     */
    private CostCalcArgs args;
    /**
     * Taken from the result manager in doExecute and used to record a calculation error whenever
     * an entry cannot be allocated or shared.
     */
    private TaskRecorder taskRecorder;
    private CostCalcFilterBuilder filterBuilder;

    // 按分组键汇总的分录行
    private Map<MatFinalGroupKey, CalcResultEntryRow> sumEntryRows = new HashMap<>();
    /**
     * Holds the ids of result headers that were created or cleared during this run. Many group
     * keys map to one cost object, and this set makes clearCalcResultSpecialEntry run at most once
     * per header. Without it, entries written for an earlier key of the same cost object would be
     * deleted again.
     */
    private Set<Long> onlyClearOnce = new HashSet<>();

    /**
     * Finish-calculation runs report progress and errors under one task config id, and every other
     * run reports under the production-end-entry task id. The same id is passed to the progress
     * updates and to every insertCalcErrorInfo call.
     */
    @Override
    public Long getDetailTaskConfigId() {
        if (getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKTOTALFINISHFEE;
        }
        return TaskHelper.PDENDENTRY_MFGCALC_TASKID;
    }

    /**
     * Uses the context's amount precision. If no context is set, it falls back to 10 significant
     * digits with HALF_UP. The only caller is addCompletedEntryRow, for cost items that have no
     * precomputed tmpAmt.
     */
    public MathContext getMathContext() {
        if (getContext() != null) {
            return getContext().getAmountMathContext();
        }
        return new MathContext(10, RoundingMode.HALF_UP);
    }

    @Override
    protected void doExecute() {
        logger.info(String.format("完工及累计费用：开始，第 %s/ %s批，共 %s 张",
                getSingleBatchContext().getCurrBatchSeq(), getSingleBatchContext().getBatchCount(),
                getSingleBatchContext().getCostObjectIds().size()));
        args = getContext().getInputArgs();
        this.taskRecorder = getResultManager().getTaskRecorder();
        this.filterBuilder = getContext().getFilterBuilder();

        // The task record detail is updated only when the run is not concurrent. It gets status
        // "2" before the calculation. Afterwards it gets process "2" and detail "4".
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }

        doCalcuate();

        if (!getContext().getIsConcurrency()) {
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
        }

        logger.info("完工及累计费用：结束");

    }

    /**
     * Every step except the last adds into sumEntryRows or into the main/side completion map, so
     * the loading steps can be reordered among themselves. doCalcResultSumRow must stay last,
     * because it reads the finished totals and writes the result entries.
     */
    private void doCalcuate() {
        //抽取数据计算期初值
        doCalcPrePeriodData();
        //抽取本期值
        doCalcCurrentPeriodData();
        //吸收成本调整处理
        doCalcAbsorbAdjustData();
        //成本更新差异
        doCalcCurrentUpdateDiff();
        //本期完工入库处理
        doCalcCompleted();
        //获取上一期的累计完工入库数据
        doCalcPrevPeriodTotalCompData();
        //数据汇总、比例分摊处理，保存数据
        doCalcResultSumRow();
    }

    /**
     * 成本更新差异
     */
    private void doCalcCurrentUpdateDiff() {
        logger.info(String.format("成本更新差异：开始，第 %s/ %s批，共 %s 张",
                getSingleBatchContext().getCurrBatchSeq(), getSingleBatchContext().getBatchCount(),
                getSingleBatchContext().getCostObjectIds().size()));
        // args is reloaded from the same input arguments doExecute used, so it holds the same
        // values.
        this.args = getContext().getInputArgs();
        // The query selects cost-update confirmation rows for this org, cost center, period and
        // account, over the batch's main and side cost objects. The filters drop rows whose
        // updatediff is zero or null, so amount below is never null.
        List<QFilter> costupdateeQF = new ArrayList<>();
        filterBuilder.wrapQFilter4OrgAndCostCenter(costupdateeQF, "productentry.org", "productentry.costcenter",
                getContext().getInputArgs());
        costupdateeQF.add(new QFilter("productentry.period", "=", getContext().getInputArgs().getPeriodId()));
        costupdateeQF.add(new QFilter("productentry.costaccountbook", "=", getContext().getInputArgs().getCostAccountId()));
        costupdateeQF.add(new QFilter("productentry.costobject", "in", getSingleBatchContext().getMainSideCostObjectIds()));
        costupdateeQF.add(new QFilter("productentry.updatediff", "!=", 0));
        costupdateeQF.add(new QFilter("productentry.updatediff", "is not null", null));
        // costobjectid comes from the main product object and belongobj from the entry's own
        // object. difftype is the constant '3', so every row lands under diff-type-3 keys. No key
        // column is selected, and buildGroupKey(row, dataType) leaves keycol and keycolId null.
        String selectFields = "id, productentry.org orgid,productentry.costaccountbook costaccountid,productentry.costcenter costcenterid,"
                + "productentry.costobject.mainproobj costobjectid,productentry.costobject belongobj,productentry.costobject.producttype producttype,"
                + "productentry.calcbasis calcbasis,productentry.procelement.masterid elementid,productentry.procsubelement.masterid subelementid,"
                + "productentry.prosubmaterial.masterid materialid,productentry.promatversion.id matversionid,productentry.proauxpty.id auxptyid,productentry.resource resourceid,"
                + "productentry.updatediff updatediff,productentry.costlevel costlevel,'3' difftype";

        int rowCount = 0;
        // Each difference row is posted twice, once under data type "1" and once under "2". With
        // updatediff 12.345 and amount scale 2, both the "1" row and the "2" row gain 12.35 in
        // PdCurrAmount and in CostUpdateDiffAmount.
        String[] dataTypes = new String[]{"1", "2"};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadCostUpdateEstablished"), "cad_costupdateestablished", selectFields, costupdateeQF.toArray(new QFilter[0]) , null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;
                BigDecimal amount = row.getBigDecimal("updatediff");
                for (String dataType : dataTypes) {
                    MatFinalGroupKey key = buildGroupKey(row, dataType);
                    // The cost object falls back to belongobj when no main product object is set.
                    // This is the same fallback buildGroupKey(row, dataType) uses, so the stored
                    // cost object matches the key's.
                    Long costObjectId = row.getLong("costobjectid");
                    if (CadEmptyUtils.isEmpty(costObjectId)) {
                        costObjectId = row.getLong("belongobj");
                    }
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(costObjectId);
                    sumRow.setProductType(row.getString("producttype"));
                    sumRow.setElement(row.getLong("elementid"));
                    sumRow.setSubElement(row.getLong("subelementid"));
                    sumRow.setResource(row.getLong("resourceid"));
                    sumRow.setCostLevel(row.getString("costlevel"));
                    sumRow.setCalcbasis(row.getString("calcbasis"));
                    sumRow.setCalType(args.getMfgCalType());
                    sumRow.setDataType(dataType);
                    sumRow.addPdCurrAmount(amount.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
                    sumRow.setDiffType(row.getString("difftype"));
                    sumRow.addCostUpdateDiffAmount(amount.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
                    // The trace entries record the unrounded amount, while the sums above add the
                    // value rounded to the currency scale.
                    sumRow.addTaskValInfo("cad_costupdateestablished", row.getLong("id").toString(), "amount",
                            "CostUpdateDiffAmount", amount);
                    sumRow.addTaskValInfo("cad_costupdateestablished", row.getLong("id").toString(), "amount",
                            "PdCurrAmount", amount);
                }
            }
        }
        logger.info(
                String.format("读取成本更新确认单，共取出数据%s行，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(costupdateeQF)));
    }

    /**
     * 吸收成本调整处理
     */
    private void doCalcAbsorbAdjustData() {
        logger.info(String.format("吸收成本调整处理：开始，第 %s / %s批，共 %s 张",
                getSingleBatchContext().getCurrBatchSeq(),
                getSingleBatchContext().getBatchCount(),
                getSingleBatchContext().getCostObjectIds().size()));
        // Adjustment bills are filtered by period and org, by the batch's own cost objects (not
        // the side objects) and by bill status "C".
        List<QFilter> filters = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, args);
        getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "costobject",
                getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("billstatus", "=", "C"));

        // Most columns are constants. Cost level is '2', calc basis is '001', material, aux
        // property and version are 0, and diff type is '2'. Both belongobj and costobjectid are
        // the bill's cost object. The key takes product type from the cost object, but the summed
        // row is stamped "C" below.
        String selectedFields = "id,org orgid,costaccount costaccountid,costobject costobjectid,"
                + "costobject belongobj,costobject.producttype producttype,costcenter costcenterid,period periodid,resource resourceid,"
                + "'2' costlevel,'001' calcbasis,entryentity.element elementid,entryentity.subelement subelementid,0 materialid,"
                + "0 auxptyid,0 matversionid,'2' difftype,'1' caltype,"
                + "0 stdqty,0 stdcost,0 totalqty,0 totalamount,0 pdstartqty,"
                + "0 pdstartamount,0 pdcurrqty,entryentity.amount pdcurramount,"
                + "0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount,0 diffqty,"
                + "0 diff,0 totalstdqty,0 totalstdamount,0 costupdatediffamt";
        int rowCount = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet("MatFinalCalcAction_doCalcAbsorbAdjustData",
                "sca_absorbadjust", selectedFields, filters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                rowCount++;
                BigDecimal amount = row.getBigDecimal("pdcurramount");
                // Each adjustment line is posted once per entry in ADJUST_DATATYPES. An amount of
                // 100 adds 100 to PdCurrAmount under data types "1", "2" and "3" for the same cost
                // object and sub-element.
                for (String dataType : ADJUST_DATATYPES) {
                    MatFinalGroupKey key = buildGroupKey(row, dataType);
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(row.getLong("belongobj"));
                    sumRow.setProductType("C");
                    sumRow.setElement(row.getLong("elementid"));
                    sumRow.setSubElement(row.getLong("subelementid"));
                    sumRow.setResource(row.getLong("resourceid"));
                    sumRow.setCostLevel("2");
                    sumRow.setCalcbasis("001");
                    sumRow.setCalType(args.getMfgCalType());
                    sumRow.setDataType(dataType);
                    sumRow.addPdCurrAmount(amount.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
                    sumRow.setDiffType("2");
                    sumRow.addTaskValInfo("sca_absorbadjust", row.getLong("id").toString(), "amount", "PdCurrAmount",
                            amount);
                }
            }
        }
        logger.info(
                String.format("读取吸收调整单，共取出数据%s行，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(filters)));
    }

    /**
     * 抽取数据计算期初值
     */
    private void doCalcPrePeriodData() {
        // The query reads the previous period's calculation results for the batch's cost objects,
        // limited to entries with diff types "1", "2" or "3".
        List<QFilter> filters = new ArrayList<>();
        filterBuilder.warpQFilter4Org(filters, "org", args);
        filterBuilder.wrapQFilter4CostObjects(filters, "costobject", getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("period", "=", args.getPrePeriodId()));
        filters.add(new QFilter("entryentity.difftype", "in", Arrays.asList("1", "2", "3")));

        // getSelectField has two placeholders: the data type column, then the value columns. The
        // previous pdendqty and pdendamount become this period's opening values, and the other
        // values are zero. Sub-entry columns are joined in, so one entry returns one row per
        // sub-entry.
        String selectField = String.format(getSelectField(), "entryentity.datatype datatype",
                "entryentity.pdendqty pdstartqty,entryentity.pdendamount pdstartamount,"
                        + "0 pdcurrqty,0 pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount,"
                        + "entryentity.id entryid,entryentity.subentryentity.id subid,entryentity.subentryentity.calckeycol calckeycol,"
                        + "entryentity.subentryentity.subcurrqty subcurrqty");
        int rowCount = 0;
        // Collects entry ids whose opening values were already added. A main-product entry with
        // sub-entries therefore contributes its opening values only once, however many sub-entry
        // rows the join returns.
        Set<Long> entryIdSet = new HashSet<>(10);
        try (DataSet matAndMfgDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("sumPrePeriodData"), "sca_calcresult", selectField, filters.toArray(new QFilter[0]), null)) {
            while (matAndMfgDataSet.hasNext()) {
                Row row = matAndMfgDataSet.next();

                String diffType = row.getString("difftype");
                String productType = row.getString("producttype");
                MatFinalGroupKey key = buildGroupKey(row);
                Long entryid = row.getLong("entryid");
                Long subid = row.getLong("subid");
                // Diff-type-3 rows are summed for every product type and without the sub-entry
                // check. Rows that are neither diff type 3 nor product type "C" are skipped, but
                // rowCount still counts them.
                if ("3".equals(diffType)) {
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(row.getLong("belongobj"));
                    sumRow.setProductType(row.getString("producttype"));
                    sumRow.addPdStartQty(row.getBigDecimal("pdstartqty"));
                    sumRow.addPdStartAmount(row.getBigDecimal("pdstartamount"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "pdendqty", "PdStartQty",
                            row.getBigDecimal("pdstartqty"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "costupdatediffamt", "PdStartAmount",
                            row.getBigDecimal("pdstartamount"));
                } else if ("C".equals(productType)) {
                    //主产品
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(row.getLong("belongobj"));
                    sumRow.setProductType(row.getString("producttype"));
                    //有子分录时，同一分录的期初值只累计一次
                    if (!CadEmptyUtils.isEmpty(subid)) {
                        //累计关键列值
                        Long calckeycolId = row.getLong("calckeycol");
                        if (!CadEmptyUtils.isEmpty(calckeycolId)) {
                            sumRow.addKeycolVal(calckeycolId, row.getBigDecimal("subcurrqty"));
                        }
                        // The key column values are added for every sub-entry row before this
                        // check. An entry with three sub-entries adds all three subcurrqty values,
                        // but adds its opening quantity and amount once. Add returns false on the
                        // second and third rows, so those rows continue past the opening totals.
                        if (!entryIdSet.add(entryid)) {
                            continue;
                        }
                    }
                    sumRow.addPdStartQty(row.getBigDecimal("pdstartqty"));
                    sumRow.addPdStartAmount(row.getBigDecimal("pdstartamount"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "pdendqty", "PdStartQty",
                            row.getBigDecimal("pdstartqty"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "pdendamount", "PdStartAmount",
                            row.getBigDecimal("pdstartamount"));
                }
                rowCount++;
            }
        }
        logger.info(String.format("读取上期期末成本，共取出分录%s条，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(filters)));
    }

    /**
     * 抽取本期值(发生额)
     */
    private void doCalcCurrentPeriodData() {
        // Reads the entries that earlier actions already placed in the batch results. Only entries
        // whose calc type is the material or manufacturing type and whose diff type is "1" or "2"
        // are used. Material entries are routed by data type: "1" and "2" have their own handlers,
        // and other data types are ignored. Each manufacturing entry is passed to both fee
        // handlers.
        Set<String> diffTypes = new HashSet<>(2);
        diffTypes.add("1");
        diffTypes.add("2");
        Set<String> calTypes = new HashSet<>(2);
        calTypes.add(args.getMatCalType());
        calTypes.add(args.getMfgCalType());
        for (Map.Entry<Long, CalcResultHeader> entry : getSingleBatchResultManager().getCalcResults().entrySet()) {
            CalcResultHeader calcResult = entry.getValue();
            for (CalcResultEntryRow entryRow : calcResult.getEntryRows()) {
                if (calTypes.contains(entryRow.getCalType()) && diffTypes.contains(entryRow.getDiffType())) {
                    if (StringUtils.equals(entryRow.getCalType(), args.getMatCalType())) {
                        if (StringUtils.equals(entryRow.getDataType(), "1")) {
                            doCalcMatCurrentPeriodData(calcResult, entryRow);
                        } else if (StringUtils.equals(entryRow.getDataType(), "2")) {
                            doCalcSubMatCurrentPeriodData(calcResult, entryRow);
                        }
                    } else if (StringUtils.equals(entryRow.getCalType(), args.getMfgCalType())) {
                        doCalcFeeCurrentPeriodData(calcResult, entryRow);
                        doCalcSubFeeCurrentPeriodData(calcResult, entryRow);
                    }
                }
            }
        }
    }

    /**
     * The key comes from the header and the entry, so it keeps the entry's own data type "1". This
     * is the only current-period handler that merges the entry's key column values into the summed
     * row.
     */
    private void doCalcMatCurrentPeriodData(CalcResultHeader calcResult, CalcResultEntryRow entryRow) {
        MatFinalGroupKey key = buildGroupKey(calcResult, entryRow);
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
        sumRow.setCostObject(entryRow.getCostObject());
        sumRow.setProductType(entryRow.getProductType());
        sumRow.unionKeyColVal(entryRow.getKeycolValMap());

        sumRow.addPdCurrQty(entryRow.getPdCurrQty());
        sumRow.addPdCurrAmount(entryRow.getPdCurrAmount());
        sumRow.addAllTaskValInfos(entryRow, "PdCurrQty");
        sumRow.addAllTaskValInfos(entryRow, "PdCurrAmount");
    }

    /**
     * Handles material entries of data type "2". It sums the same quantity, amount and trace
     * values as the data-type-1 handler, but does not merge key column values.
     */
    private void doCalcSubMatCurrentPeriodData(CalcResultHeader calcResult, CalcResultEntryRow entryRow) {
        MatFinalGroupKey key = buildGroupKey(calcResult, entryRow);
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
        sumRow.setCostObject(entryRow.getCostObject());
        sumRow.setProductType(entryRow.getProductType());

        sumRow.addPdCurrQty(entryRow.getPdCurrQty());
        sumRow.addPdCurrAmount(entryRow.getPdCurrAmount());
        sumRow.addAllTaskValInfos(entryRow, "PdCurrQty");
        sumRow.addAllTaskValInfos(entryRow, "PdCurrAmount");
    }

    /**
     * The data type is forced to "1" whatever the manufacturing entry carries. Together with
     * doCalcSubFeeCurrentPeriodData, one fee entry is counted under both data type "1" and data
     * type "2".
     */
    private void doCalcFeeCurrentPeriodData(CalcResultHeader calcResult, CalcResultEntryRow entryRow) {
        MatFinalGroupKey key = buildGroupKey(calcResult, entryRow);
        key.setDataType("1");
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
        sumRow.setCostObject(entryRow.getCostObject());
        sumRow.setProductType(entryRow.getProductType());

        sumRow.addPdCurrQty(entryRow.getPdCurrQty());
        sumRow.addPdCurrAmount(entryRow.getPdCurrAmount());
        sumRow.addAllTaskValInfos(entryRow, "PdCurrQty");
        sumRow.addAllTaskValInfos(entryRow, "PdCurrAmount");
    }

    /**
     * Posts the same manufacturing fee under data type "2". A fee entry of 40 therefore adds 40 to
     * the "1" row and 40 to the "2" row with the same other key fields.
     */
    private void doCalcSubFeeCurrentPeriodData(CalcResultHeader calcResult, CalcResultEntryRow entryRow) {
        MatFinalGroupKey key = buildGroupKey(calcResult, entryRow);
        key.setDataType("2");
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
        sumRow.setCostObject(entryRow.getCostObject());
        sumRow.setProductType(entryRow.getProductType());
        sumRow.addPdCurrQty(entryRow.getPdCurrQty());
        sumRow.addPdCurrAmount(entryRow.getPdCurrAmount());
        sumRow.addAllTaskValInfos(entryRow, "PdCurrQty");
        sumRow.addAllTaskValInfos(entryRow, "PdCurrAmount");
    }

    /**
     * 本期完工入库处理
     */
    private void doCalcCompleted() {
        // compDataSet is copied to build a distinct set of manufacturing org, key column and
        // material cost id, which loadMatStdCost uses. The original is grouped by the listed
        // columns with no aggregate and then made distinct. Rows that agree on all of those
        // columns collapse into one, so a repeated row does not double the completed quantity. The
        // try block closes all three data sets.
        int rowCount = 0;
        try (DataSet compDataSet = loadFactnedoutputBill();
             DataSet costInfoDataSet = compDataSet.copy().groupBy(new String[]{"manuorg", "keycol", "keycolid", "matcostid"}).finish().distinct();
             DataSet calCompDataSet = compDataSet.groupBy(new String[]{"id", "orgid", "costaccountid", "periodid", "costcenterid", "costobjectid",
                    "belongobj", "producttype", "keycol", "keycolid", "matcostid", "materialid", "matversionid", "auxptyid",
                    "qty", "bizdate"}).finish().distinct()) {
            // The cost map is keyed by MaterialKey, which includes key column and material cost
            // id. A bill row finds its standard cost only when material, version, aux property,
            // key column, key column id and matcostid all match.
            Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts = loadMatStdCost(costInfoDataSet);
            while (calCompDataSet.hasNext()) {
                Row row = calCompDataSet.next();
                rowCount++;

                MaterialKey matKey = new MaterialKey(row.getLong("materialid"), row.getLong("matversionid"),
                        row.getLong("auxptyid"), row.getString("keycol"), row.getLong("keycolid"), row.getLong("matcostid"));
                Map<MatStdCostKey, List<MatStdCostItem>> matStdCost = matStdCosts.get(matKey);
                // A bill row without any standard cost is only logged. No error is recorded, and
                // nothing from that row reaches the completion totals.
                if (matStdCost == null) {
                    logger.info(String.format("物料没有找到标准成本，略过本行完工成本计算。完工单id = %s, 物料 = %s, 版本 = %s, 辅助属性 =%s ",
                            row.getLong("id"), matKey.getMaterialId(), matKey.getMatVersionId(), matKey.getAuxptyId()));
                    continue;
                }

                boolean existEffectCost = false;
                for (Map.Entry<MatStdCostKey, List<MatStdCostItem>> entry : matStdCost.entrySet()) {
                    MatStdCostKey costKey = entry.getKey();
                    Date bizDate = row.getDate("bizdate");
                    // Roll-up keys apply only when effectDate <= bizDate < expDate, and
                    // purchase-price keys apply regardless of date. For example, with effect at
                    // day 10 and expiry at day 20, a bill on day 10 is priced and a bill on day 20
                    // is not. Every key that passes is posted, so two overlapping windows post the
                    // completion twice.
                    if (!costKey.isPurPrice()
                            && (costKey.getEffectDate().getTime() > bizDate.getTime() || bizDate.getTime() >= costKey.getExpDate().getTime())) {
                        continue;
                    }
                    doCalcCompletedRow(row, matKey, entry.getKey(), entry.getValue());
                    existEffectCost = true;
                }

                if (!existEffectCost) {
                    logger.info(String.format("业务日期没有找到有效的标准成本，略过本行完工成本计算。完工单id = %s, 物料 = %s, 版本 = %s, 辅助属性 =%s, 现有标准成本价目数 = %s ",
                            row.getLong("id"), matKey.getMaterialId(), matKey.getMatVersionId(), matKey.getAuxptyId(), matStdCost.size()));
                }
            }
        }
        logger.info(String.format("读取本期完工入库数据，共取出分录%s条 ", rowCount));
    }

    /**
     * 本期完工入库处理
     */
    private void doCalcCompletedRow(Row row, MaterialKey matKey, MatStdCostKey costKey, List<MatStdCostItem> costItems) {
        // Only roll-up items go through effectTailDiff. It receives the completion quantity, the
        // amount scale and the item field names. Lists.newArrayList copies the list but holds the
        // same item objects, so values set on them remain visible when addCompletedEntryRow reads
        // tmpAmt.
        if (!costKey.isPurPrice()) {
            BigDecimal qty = row.getBigDecimal("qty");

            StdCostCalcHelper.effectTailDiff(qty, Lists.newArrayList(costItems.toArray()), getContext().getCurrencyAmtScale(),
                    "dataType", "subElementId", "stdPrice", "tmpAmt", null);
        }

        // Posting rule by item data type. Purchase-price items post to "2" and then "1". For
        // roll-up items, "2" posts to both, "3" posts only to "2", "4" posts only to "1", and any
        // other value posts nothing.
        for (MatStdCostItem costItem : costItems) {
            if (costKey.isPurPrice() || StringUtils.equals(costItem.getDataType(), "2")
                    || StringUtils.equals(costItem.getDataType(), "3")) {
                addCompletedEntryRow(row, costItem, "2");
            }
            if (!costKey.isPurPrice() && !StringUtils.equals(costItem.getDataType(), "2")
                    && !StringUtils.equals(costItem.getDataType(), "4")) {
                continue;
            }
            addCompletedEntryRow(row, costItem, "1");
        }
    }

    /**
     * diffType is "1" for sub-element types "001" and "002", and "2" otherwise. Cost level is set
     * only when diffType is "2" or a resource is present. It is "2" when the item's data type is
     * "2", and "3" otherwise. Example: type "003" with data type "4" gives diffType "2" and cost
     * level "3". Type "001" with no resource gives diffType "1" and an empty cost level.
     */
    private void addCompletedEntryRow(Row row, MatStdCostItem costItem, String dataType) {
        String diffType = "";
        if (StringUtils.equals(costItem.getSubElementType(), "001")
                || StringUtils.equals(costItem.getSubElementType(), "002")) {
            diffType = "1";
        } else {
            diffType = "2";
        }
        String costlevel = "";
        if ("2".equals(diffType) || costItem.getResourceId() != 0) {
            if (StringUtils.equals(costItem.getDataType(), "2")) {
                costlevel = "2";
            } else {
                costlevel = "3";
            }
        } else {
            costlevel = "";
        }
        // The main product object is used when the cost object has one. Otherwise the row's own
        // object is used, so a stand-alone product is its own main object.
        Long mainObjId = row.getLong("costobjectid");
        // 没有主产品成本对象时取本行成本对象
        if (CadEmptyUtils.isEmpty(mainObjId)) {
            mainObjId = row.getLong("belongobj");
        }

        // 标准成本
        MatFinalGroupKey key = new MatFinalGroupKey(row.getLong("orgid"),
                row.getLong("costaccountid"), row.getLong("costcenterid"), mainObjId, mainObjId,
                "C", costItem.getResourceId(), costlevel, costItem.getCalcbasis(), costItem.getElementId(),
                costItem.getSubElementId(), costItem.getMaterialId(), costItem.getAuxptyId(), costItem.getMatVersionId(),
                dataType, diffType, costItem.getKeycol(), costItem.getKeycolId());
        // Two keys are built. The summed key uses the main object for both cost object fields and
        // product type "C", so completions of all members of a main/joint group are summed under
        // the main product. sideJoinKey keeps the member's own object and product type, and feeds
        // the main/side completion map that the entry writers read per member.
        Long belongObj = row.getLong("belongobj");
        String productType = row.getString("producttype");
        CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
        sumRow.setCostObject(mainObjId);
        sumRow.setProductType("C");
        // The standard quantity is the completed quantity times the item quantity. For example, 10
        // completed units with 2.5 per unit gives 25.
        BigDecimal stdqty = getBigDecimal(row.getBigDecimal("qty")).multiply(costItem.getQty());
        sumRow.addPdCompQty(stdqty);
        // A tmpAmt set on the item is used as the completed amount. Otherwise the amount is the
        // quantity times the standard price, rounded to the currency scale. For example, 10 x
        // 3.333 gives 33.33 at scale 2.
        BigDecimal stdcost = costItem.getTmpAmt();
        if (stdcost != null) {
            sumRow.addPdCompAmount(stdcost);
        } else {
            stdcost = getBigDecimal(row.getBigDecimal("qty")).multiply(costItem.getStdPrice(), getMathContext());
            stdcost = stdcost.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            sumRow.addPdCompAmount(stdcost);
        }
        MatFinalGroupKey sideJoinKey = new MatFinalGroupKey(row.getLong("orgid"),
                row.getLong("costaccountid"), row.getLong("costcenterid"), mainObjId, belongObj,
                productType, costItem.getResourceId(), costlevel, costItem.getCalcbasis(), costItem.getElementId(),
                costItem.getSubElementId(), costItem.getMaterialId(), costItem.getAuxptyId(), costItem.getMatVersionId(),
                dataType, diffType, costItem.getKeycol(), costItem.getKeycolId());
        // This map lives in the batch context, so it outlives this action's local sums. A row is
        // written even for the main product itself. addCalcResultEntryRow takes the main product's
        // completion from it, and addSideJoinEntryRow takes each joint or by-product completion
        // from it.
        CalcResultEntryRow sideJoinRow = getSingleBatchContext().getMainSideCompletionMap().computeIfAbsent(sideJoinKey, s -> new CalcResultEntryRow());
        sideJoinRow.setCostObject(belongObj);
        sideJoinRow.setProductType(productType);
        sideJoinRow.addPdCompQty(stdqty);
        sideJoinRow.addTaskValInfo("cad_factnedoutputbill", row.getString("id"), String.format("qty %s * stdQty %s",
                row.getBigDecimal("qty"), costItem.getQty()), "PdCompQty", stdqty);
        sideJoinRow.addPdCompAmount(stdcost);
        sideJoinRow.addTaskValInfo("cad_factnedoutputbill", row.getString("id"), String.format("qty %s * stdPrice %s",
                row.getBigDecimal("qty"), costItem.getStdPrice()), "PdCompAmount", stdcost);
    }

    /**
     * Selects audited completion bills booked inside the period, start and end dates inclusive,
     * for this app, account and org/cost center, over the batch's main and side cost objects. The
     * caller owns the returned data set and must close it. doCalcCompleted does so in its try
     * block.
     */
    private DataSet loadFactnedoutputBill() {
        List<QFilter> filters = new ArrayList<>();
        filterBuilder.wrapQFilter4OrgAndCostCenter(filters, "org", "costcenter", args);
        filters.add(new QFilter("bookdate", "<=", args.getEndDate()));
        filters.add(new QFilter("bookdate", ">=", args.getStartDate()));
        filters.add(new QFilter("entryentity.costobject", "in", getSingleBatchContext().getMainSideCostObjectIds()));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("appnum", "=", "sca"));
        filters.add(new QFilter("entrycost.costaccount", "=", args.getCostAccountId()));
        boolean isUseMatVer = CostTypeHelper.isUseMatVer(args.getCostAccountId());
        // orgid, costaccountid and periodid are literal values from args, not columns. bizdate
        // comes from srcauditdate and drives the effective-date check in doCalcCompleted.
        String selectFields = "id," + args.getOrgId().toString() + " orgid," + args.getCostAccountId().toString()
                + " costaccountid," + args.getPeriodId().toString() + " periodid," +
                "manuorg,entrycost.entrykeycol keycol,entrycost.entrykeycolid keycolid,entrycost.matcostid matcostid," +
                "entryentity.costobject.costcenter costcenterid," +
                "entryentity.costobject.mainproobj costobjectid," +
                "entryentity.costobject.id belongobj," +
                "entryentity.costobject.producttype producttype," +
                "entryentity.costobject.material.masterid materialid," +
                "entryentity.costobject.bomversion.id matversionid," +
                "entryentity.costobject.auxpty.id auxptyid," +
                "entryentity.qty qty," +
                "srcauditdate bizdate";
        // When the account does not use material versions, matversionid is the constant 0. This
        // matches loadMatStdCost, which builds its keys with version 0 in the same case, so the
        // cost lookups line up.
        if (!isUseMatVer) {
            selectFields = "id," + args.getOrgId().toString() + " orgid," + args.getCostAccountId().toString()
                    + " costaccountid," + args.getPeriodId().toString() + " periodid," +
                    "manuorg,entrycost.entrykeycol keycol,entrycost.entrykeycolid keycolid,entrycost.matcostid matcostid," +
                    "entryentity.costobject.costcenter costcenterid," +
                    "entryentity.costobject.mainproobj costobjectid," +
                    "entryentity.costobject.id belongobj," +
                    "entryentity.costobject.producttype producttype," +
                    "entryentity.costobject.material.masterid materialid," +
                    "0 matversionid," +
                    "entryentity.costobject.auxpty.id auxptyid," +
                    "entryentity.qty qty," +
                    "srcauditdate bizdate";
        }
        logger.info(
                String.format("读取本期完工入库数据，取数条件： \r\n %s ", getContext().getFilterBuilder().buildQFilterLogString(filters)));
        return QueryServiceHelper.queryDataSet(this.getAlgoKey(""), "cad_factnedoutputbill",
                selectFields, filters.toArray(new QFilter[0]), null);
    }

    /**
     * 获取上一期的累计完工入库数据
     */
    private void doCalcPrevPeriodTotalCompData() {
        // Reads the previous period's accumulated completion values for the main and side cost
        // objects, from entries with calc type "1" or "3". Only the total, standard and
        // cost-update columns carry values, and the period values are selected as zero.
        List<QFilter> filters = new ArrayList<>();
        filterBuilder.warpQFilter4Org(filters, "org", args);
        filterBuilder.wrapQFilter4CostObjects(filters, "entryentity.obj", getSingleBatchContext().getMainSideCostObjectIds());
        filters.add(new QFilter("entryentity.caltype", "in", Arrays.asList("1", "3")));
        filters.add(new QFilter("period", "=", args.getPrePeriodId()));
        String selectField = this.getSelectField4TotalComp();
        int rowCount = 0;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("sumPrevPeriodTotalCompData"), "sca_calcresult", selectField, filters.toArray(new QFilter[0]), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;
                MatFinalGroupKey key = buildGroupKey(row);
                // Rows not of product type "C" go into the main/side completion map, where
                // addSideJoinEntryRow later adds their StdQty and StdAmount to this period's
                // completion. Main-product rows are summed directly into sumEntryRows.
                if (!"C".equals(key.getProductType())) {
                    // 联副产品累计到主联副完工明细中
                    CalcResultEntryRow joinSideRow = getSingleBatchContext().getMainSideCompletionMap().computeIfAbsent(key, s -> new CalcResultEntryRow());
                    joinSideRow.setCostObject(row.getLong("belongobj"));
                    joinSideRow.setProductType(row.getString("producttype"));
                    joinSideRow.addTotalQty(row.getBigDecimal("totalqty"));
                    joinSideRow.addTotalAmount(row.getBigDecimal("totalamount"));
                    joinSideRow.addStdQty(row.getBigDecimal("totalstdqty"));
                    joinSideRow.addStdAmount(row.getBigDecimal("totalstdamount"));
                    joinSideRow.addCostUpdateDiffAmount(row.getBigDecimal("costupdatediffamt"));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"), "totalqty", "TotalQty",
                            getBigDecimal(row.getBigDecimal("totalqty")));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"), "totalamount", "TotalAmount",
                            getBigDecimal(row.getBigDecimal("totalamount")));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"), "stdqty", "StdQty",
                            getBigDecimal(row.getBigDecimal("totalstdqty")));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"), "stdamount", "StdAmount",
                            getBigDecimal(row.getBigDecimal("totalstdamount")));
                    joinSideRow.addTaskValInfo("sca_calcresult", row.getString("id"), "costupdatediffamt", "CostUpdateDiffAmount",
                            getBigDecimal(row.getBigDecimal("costupdatediffamt")));
                } else {
                    // 如果是主产品，要直接累计到汇总中
                    CalcResultEntryRow sumRow = sumEntryRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    sumRow.setCostObject(row.getLong("belongobj"));
                    sumRow.setProductType(row.getString("producttype"));
                    sumRow.addTotalQty(row.getBigDecimal("totalqty"));
                    sumRow.addTotalAmount(row.getBigDecimal("totalamount"));
                    sumRow.addStdQty(row.getBigDecimal("totalstdqty"));
                    sumRow.addStdAmount(row.getBigDecimal("totalstdamount"));
                    sumRow.addCostUpdateDiffAmount(row.getBigDecimal("costupdatediffamt"));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "totalqty", "TotalQty",
                            getBigDecimal(row.getBigDecimal("totalqty")));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "totalamount", "TotalAmount",
                            getBigDecimal(row.getBigDecimal("totalamount")));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "stdqty", "StdQty",
                            getBigDecimal(row.getBigDecimal("totalstdqty")));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "stdamount", "StdAmount",
                            getBigDecimal(row.getBigDecimal("totalstdamount")));
                    sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "costupdatediffamt", "CostUpdateDiffAmount",
                            getBigDecimal(row.getBigDecimal("costupdatediffamt")));
                }
            }
        }

        logger.info(
                String.format("读取上一期累计完工入库成本明细行，共取出分录%s条，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(filters)));
    }

    /**
     * The cost object comes from the header and the belong object from the entry. All other fields
     * come from the entry, including its own data type, diff type and key column.
     */
    private MatFinalGroupKey buildGroupKey(CalcResultHeader calcResult, CalcResultEntryRow entryRow) {
        return new MatFinalGroupKey(calcResult.getOrg(), calcResult.getCostAccount(),
                calcResult.getCostCenter(), calcResult.getCostObject(),
                entryRow.getCostObject(), entryRow.getProductType(),
                entryRow.getResource(), entryRow.getCostLevel(), entryRow.getCalcbasis(),
                entryRow.getElement(), entryRow.getSubElement(), entryRow.getMaterial(),
                entryRow.getAuxpty(), entryRow.getMatVersion(), entryRow.getDataType(),
                entryRow.getDiffType(), entryRow.getKeycol(), entryRow.getKeycolId());
    }

    /**
     * Every field is read from the row by alias. Any query whose rows use this builder must alias
     * orgid, belongobj, datatype, keycol, keycolid and the other names exactly, as getSelectField
     * and getSelectField4TotalComp do.
     */
    private MatFinalGroupKey buildGroupKey(Row row) {
        return new MatFinalGroupKey(row.getLong("orgid"),
                row.getLong("costaccountid"), row.getLong("costcenterid"), row.getLong("costobjectid"),
                row.getLong("belongobj"), row.getString("producttype"),
                row.getLong("resourceid"), row.getString("costlevel"), row.getString("calcbasis"),
                row.getLong("elementid"), row.getLong("subelementid"), row.getLong("materialid"),
                row.getLong("auxptyid"), row.getLong("matversionid"), row.getString("datatype"),
                row.getString("difftype"), row.getString("keycol"), row.getLong("keycolid"));
    }

    /**
     * Used for rows that carry no key column. The data type is supplied by the caller, keycol and
     * keycolId are null, and the cost object falls back to belongobj when empty.
     */
    private MatFinalGroupKey buildGroupKey(Row row, String dataType) {
        Long costObjectId = row.getLong("costobjectid");
        if (CadEmptyUtils.isEmpty(costObjectId)) {
            costObjectId = row.getLong("belongobj");
        }
        return new MatFinalGroupKey(row.getLong("orgid"),
                row.getLong("costaccountid"), row.getLong("costcenterid"), costObjectId,
                row.getLong("belongobj"), row.getString("producttype"),
                row.getLong("resourceid"), row.getString("costlevel"), row.getString("calcbasis"),
                row.getLong("elementid"), row.getLong("subelementid"), row.getLong("materialid"),
                row.getLong("auxptyid"), row.getLong("matversionid"), dataType,
                row.getString("difftype"), null, null);
    }

    /**
     * 数据汇总、比例分摊处理，保存数据
     */
    private void doCalcResultSumRow() {
        // 只处理本批的成本对象
        Set<Object> currCostObjectIds = new HashSet<>(getSingleBatchContext().getCostObjectIds());
        // Keys whose cost object is not in this batch are skipped. This covers rows collected only
        // because a side object was in the main/side id list.
        for (Map.Entry<MatFinalGroupKey, CalcResultEntryRow> entry : sumEntryRows.entrySet()) {
            MatFinalGroupKey key = entry.getKey();
            CalcResultEntryRow srcSumRow = entry.getValue();
            if (!currCostObjectIds.contains(key.getCostObjectId())) {
                continue;
            }
            // A header is looked up per cost object. A new header is created and marked as already
            // cleared, because it has no old entries. An existing header is cleared once, on the
            // first key that reaches it.
            CalcResultHeader calcResult = getSingleBatchResultManager().getCalcResults().get(key.getCostObjectId());
            if (calcResult == null) {
                calcResult = addNewCalcResultHeader(key);
                onlyClearOnce.add(calcResult.getId());
            } else if (!onlyClearOnce.contains(calcResult.getId())) {
                onlyClearOnce.add(calcResult.getId());
                clearCalcResultSpecialEntry(calcResult);
            }
            // Only rows with a non-zero sub-element are written as entries. Rows without one can
            // still cause a header to be created or cleared. addSideJoinEntryRow must come after
            // addCalcResultEntryRow, because the sharing there writes the joint members'
            // differences into the completion map, and addSideJoinEntryRow changes key in place.
            if (key.getSubelementId() != null && Long.compare(key.getSubelementId(), 0) != 0) {
                addCalcResultEntryRow(key, calcResult, srcSumRow);
                // 为联副产品添加分录
                addSideJoinEntryRow(key, calcResult, srcSumRow);
            }
        }
    }

    /**
     * 获取联副产品的完工入库信息，归集到主产品的计算结果上。
     *
     * @param key        主产品的分组键
     * @param calcResult 成本对象的计算结果
     */
    private void addSideJoinEntryRow(MatFinalGroupKey key, CalcResultHeader calcResult, CalcResultEntryRow srcSumRow) {
        // The outer map is keyed by main cost object, and the inner map by each member cost object
        // in the group.
        Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap = getSingleBatchContext().getObjectInfosMap();
        Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosMap.get(key.getCostObjectId());
        // 只有一个成本对象时没有联副产品
        if (CadEmptyUtils.isEmpty(objectInfoMap) || objectInfoMap.size() <= 1) {
            return;
        }
        for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
            CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
            String productType = objectInfo.getProductType();
            if ("C".equals(productType)) {
                continue;
            }
            // key is changed in place to each non-main member's object and product type, then used
            // to look up that member's completion row. After this method returns, the key object
            // no longer holds the main product's belong object and product type.
            long costObjectId = objectInfo.getCostObjectId();
            // 将key改为联副产品，查找其完工入库数据
            key.setBelongCostObjectId(costObjectId);
            key.setProductType(productType);
            if (getSingleBatchContext().getMainSideCompletionMap().containsKey(key)) {
                CalcResultEntryRow joinSideRow = getSingleBatchContext().getMainSideCompletionMap().get(key);
                // An entry is added only for members that have a completion row. It is added to
                // the main product's header, so the main header carries one entry per member for
                // this sub-element.
                CalcResultEntryRow entryRow = calcResult.addNew();

                // The member entry takes the main summed row's key column values, since the member
                // rows carry none of their own.
                if (srcSumRow.getKeycolValMap() != null) {
                    entryRow.setKeycolValMap(srcSumRow.getKeycolValMap());
                }
                entryRow.setResource(key.getResourceId());
                entryRow.setCostLevel(key.getCostLevel());
                entryRow.setCalcbasis(key.getCalcBasis());
                entryRow.setElement(key.getElementId());
                entryRow.setSubElement(key.getSubelementId());
                entryRow.setMaterial(key.getMaterialId());
                entryRow.setAuxpty(key.getAuxptyId());
                entryRow.setMatVersion(key.getMatVersionId());
                entryRow.setKeycol(key.getKeycol());
                entryRow.setKeycolId(key.getKeycolId());
                entryRow.setCostObject(joinSideRow.getCostObject());
                entryRow.setProductType(joinSideRow.getProductType());

                // The member's accumulated standard values are its prior accumulated value plus
                // this period's completion. For example, a prior StdQty of 40 with 10 completed
                // now gives 50.
                entryRow.setPdCompQty(joinSideRow.getPdCompQty());
                entryRow.addAllTaskValInfos(joinSideRow, "PdCompQty");
                entryRow.setPdCompAmount(joinSideRow.getPdCompAmount());
                entryRow.addAllTaskValInfos(joinSideRow, "PdCompAmount");
                // 累计完工数量
                entryRow.addStdQty(joinSideRow.getStdQty().add(joinSideRow.getPdCompQty()));
                entryRow.addAllTaskValInfos(joinSideRow, "StdQty");
                entryRow.addTaskValInfo("this", "", "PdCompQty", "StdQty", joinSideRow.getPdCompQty());
                // 累计完工入库成本
                entryRow.addStdAmount(joinSideRow.getStdAmount().add(joinSideRow.getPdCompAmount()));
                entryRow.addAllTaskValInfos(joinSideRow, "StdAmount");
                entryRow.addTaskValInfo("this", "", "PdCompAmount", "StdAmount", joinSideRow.getPdCompAmount());
                // 差异
                entryRow.setDiffQty(joinSideRow.getDiffQty());
                entryRow.addAllTaskValInfos(joinSideRow, "DiffQty");
                entryRow.setDiffAmount(joinSideRow.getDiffAmount());
                entryRow.addAllTaskValInfos(joinSideRow, "DiffAmt");

                // Member entries always take the material calc type. The diff type stays "3" for
                // key diff type "3", and otherwise is "1" when the sub-element is in the context's
                // material sub-element set and "2" when it is not.
                entryRow.setCalType(args.getMatCalType());
                entryRow.setDataType(key.getDataType());
                if ("3".equals(key.getDiffType())) {
                    entryRow.setDiffType("3");
                } else {
                    entryRow.setDiffType(getContext().getMatSubElement().contains(key.getSubelementId()) ? "1" : "2");
                }
            }
        }
    }

    /**
     * The header is put into the batch results before its fields are set, so later keys for the
     * same cost object reuse it. The id comes from the global id generator, and the bill number
     * from the current milliseconds. The business date is set only when TimeUtils returns a Date
     * or a Calendar.
     */
    private CalcResultHeader addNewCalcResultHeader(MatFinalGroupKey key) {
        CalcResultHeader calcResultHeader = new CalcResultHeader();
        getSingleBatchResultManager().getCalcResults().put(key.getCostObjectId(), calcResultHeader);
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        calcResultHeader.setBillNo("NO." + System.currentTimeMillis());
        calcResultHeader.setOrg(args.getOrgId());
        calcResultHeader.setCostAccount(args.getCostAccountId());
        calcResultHeader.setCostCenter(key.getCostCenterid());
        calcResultHeader.setCurrency(args.getCurrencyId());
        calcResultHeader.setPeriod(args.getPeriodId());
        calcResultHeader.setCostObject(key.getCostObjectId());
        Object bizDate = TimeUtils.compareToEndDate(getContext().getInputArgs().getEndDate());
        if (bizDate != null) {
            if (bizDate instanceof Date) {
                calcResultHeader.setBizDate((Date) bizDate);
            } else if (bizDate instanceof Calendar) {
                calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
            }
        }
        calcResultHeader.setBillStatus("A");
        calcResultHeader.setBizStatus("A");
        return calcResultHeader;
    }

    /**
     * The entry is added to the header before any check. A failed check returns null and leaves
     * the entry in the header with only its dimensions, opening values and current values set.
     */
    private CalcResultEntryRow addCalcResultEntryRow(MatFinalGroupKey key, CalcResultHeader calcResultHeader, CalcResultEntryRow srcSumRow) {

        CalcResultEntryRow entryRow = calcResultHeader.addNew();
        entryRow.setResource(key.getResourceId());
        entryRow.setCostLevel(key.getCostLevel());
        entryRow.setCalcbasis(key.getCalcBasis());
        entryRow.setElement(key.getElementId());
        entryRow.setSubElement(key.getSubelementId());
        entryRow.setMaterial(key.getMaterialId());
        entryRow.setAuxpty(key.getAuxptyId());
        entryRow.setMatVersion(key.getMatVersionId());
        entryRow.setCostObject(srcSumRow.getCostObject());
        entryRow.setProductType(srcSumRow.getProductType());
        entryRow.setKeycol(key.getKeycol());
        entryRow.setKeycolId(key.getKeycolId());
        entryRow.unionKeyColVal(srcSumRow.getKeycolValMap());

        BigDecimal pdstartqty = srcSumRow.getPdStartQty();
        entryRow.setPdStartQty(pdstartqty);
        entryRow.addAllTaskValInfos(srcSumRow, "PdStartQty");
        // Opening and current amounts are rounded to the currency scale, and quantities are kept
        // as summed.
        BigDecimal pdstartamount = srcSumRow.getPdStartAmount().setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        entryRow.setPdStartAmount(pdstartamount);
        entryRow.addAllTaskValInfos(srcSumRow, "PdStartAmount");

        BigDecimal pdcurrqty = srcSumRow.getPdCurrQty();
        entryRow.setPdCurrQty(pdcurrqty);
        entryRow.addAllTaskValInfos(srcSumRow, "PdCurrQty");
        BigDecimal pdcurramount = srcSumRow.getPdCurrAmount().setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        entryRow.setPdCurrAmount(pdcurramount);
        entryRow.addAllTaskValInfos(srcSumRow, "PdCurrAmount");

        BigDecimal pdcompqty = srcSumRow.getPdCompQty();

        BigDecimal pdcompanount = srcSumRow.getPdCompAmount().setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        // Finish-calculation tasks always use allocation standard "5". Other tasks look it up by
        // account, cost center and sub-element. If none is found, an error naming the cost center
        // and sub-element is recorded against the cost center, and no values beyond opening and
        // current are set.
        String proAllocStd = "";
        if (CalcTaskType.FinishCalc == getContext().getTaskType() || CalcTaskType.RealtimeFinishCalc == getContext().getTaskType()) {
            proAllocStd = "5";
        } else {
            proAllocStd = ProAllocStdHelper.getProAllocStd(getSingleBatchContext().getProAllocStdMap(), key.getCostAccountId(), key.getCostCenterid(), key.getSubelementId());
        }
        if (StringUtils.isEmpty(proAllocStd)) {
            DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(), "bos_costcenter", "id,name");
            DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");
            String errDesc = String.format(ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本子要素“%2$s”，未找到“在产品分配标准”。",
                    "MatFinalCalcAction_16", "macc-sca-mservice", new Object[0]),
                    getDynamicObjectName(costCenterDy), getDynamicObjectName(subElementDy));
            logger.info(errDesc);
            taskRecorder.insertCalcErrorInfo(getDetailTaskConfigId(), key.getCostCenterid(), errDesc);
            return null;
        }
        Long costObjectId = key.getCostObjectId();
        // The group info map must contain the cost object itself. Otherwise the entry fails with
        // an error naming the cost object.
        Map<Long, CalcResultObjectInfo> objectInfoMap = getSingleBatchContext().getObjectInfosMap().get(costObjectId);
        if (CadEmptyUtils.isEmpty(objectInfoMap) || !objectInfoMap.containsKey(costObjectId)) {
            DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(), "cad_costobject", "name");
            String errDesc = String.format(ResManager.loadKDString("未找到成本核算“%s”对象信息，计算失败。",
                    "MatFinalCalcAction_17", "macc-sca-mservice", new Object[0]),
                    getDynamicObjectName(costObjectDy));
            logger.info(errDesc);
            taskRecorder.insertCalcErrorInfo(getDetailTaskConfigId(), key.getCostCenterid(), errDesc);
            return null;
        }
        // mainProEndShare fills ending and difference values from the opening, current and summed
        // completion values. mainJoinFinShare then replaces the difference with the main product's
        // share. Either can stop the entry with an error.
        if (!mainProEndShare(key, objectInfoMap, proAllocStd, entryRow, srcSumRow)) {
            return null;
        }
        if (!mainJoinFinShare(key, objectInfoMap, entryRow)) {
            return null;
        }

        Map<MatFinalGroupKey, CalcResultEntryRow> mainSideCompletionMap = getSingleBatchContext().getMainSideCompletionMap();
        // The completion values come from the main product's own row in the completion map,
        // matched on the exact key. The copy happens after both sharing steps, which read the
        // summed completion from srcSumRow instead.
        if (mainSideCompletionMap.containsKey(key)) {
            CalcResultEntryRow mainRow = mainSideCompletionMap.get(key);
            entryRow.setPdCompQty(mainRow.getPdCompQty());
            entryRow.addAllTaskValInfos(mainRow, "PdCompQty");
            entryRow.setPdCompAmount(mainRow.getPdCompAmount());
            entryRow.addAllTaskValInfos(mainRow, "PdCompAmount");
        }
        // The accumulated total is the prior accumulated total plus this period's current value.
        // For example, 100 + 20 = 120. The trace records only the delta of 20.
        BigDecimal totalqty = srcSumRow.getTotalQty().add(entryRow.getPdCurrQty());
        String totalQtyFormula = String.format("PreTotalQty %s + PdCurrQty %s", srcSumRow.getTotalQty(), entryRow.getPdCurrQty());
        BigDecimal totalamount = srcSumRow.getTotalAmount().add(entryRow.getPdCurrAmount());
        String totalAmountFrmula = String.format("PreTotalAmount %s + PdCurrAmount %s ", srcSumRow.getTotalAmount(), entryRow.getPdCurrAmount());
        entryRow.setTotalQty(totalqty);
        entryRow.addAllTaskValInfos(srcSumRow, "TotalQty");
        entryRow.addTaskValInfo("this", "", totalQtyFormula, "TotalQty", totalqty.subtract(srcSumRow.getTotalQty()));
        entryRow.setTotalAmount(totalamount.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
        entryRow.addAllTaskValInfos(srcSumRow, "TotalAmount");
        entryRow.addTaskValInfo("this", "", totalAmountFrmula, "TotalAmount", totalamount.subtract(srcSumRow.getTotalAmount()));

        // The accumulated standard values are the prior accumulated standard values plus this
        // period's completion. The amount is rounded to the currency scale.
        BigDecimal stdqty = srcSumRow.getStdQty().add(entryRow.getPdCompQty());
        entryRow.setStdQty(stdqty);
        entryRow.addAllTaskValInfos(srcSumRow, "StdQty");
        entryRow.addTaskValInfo("this", "", "PdCompQty", "StdQty", pdcompqty);
        BigDecimal stdamount = srcSumRow.getStdAmount().add(entryRow.getPdCompAmount()).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        entryRow.setStdAmount(stdamount);
        entryRow.addAllTaskValInfos(srcSumRow, "StdAmount");
        entryRow.addTaskValInfo("this", "", "PdCompAmount", "StdAmount", pdcompanount);

        // For diff-type-3 entries, the cost-update difference grows by the current amount minus
        // the allocated difference. For example, 50 - 30 adds 20.
        if ("3".equals(key.getDiffType())) {
            entryRow.addCostUpdateDiffAmount(entryRow.getPdCurrAmount().subtract(entryRow.getDiffAmount()));
            entryRow.addAllTaskValInfos(srcSumRow, "CostUpdateDiffAmount");
        }

        // Data type "3" entries get the manufacturing calc type, and all others the material calc
        // type.
        if ("3".equals(key.getDataType())) {
            entryRow.setCalType(args.getMfgCalType());
        } else {
            entryRow.setCalType(args.getMatCalType());
        }
        entryRow.setDataType(key.getDataType());
        // Unless the key's diff type is "3", the entry's diff type is recomputed from the
        // sub-element: "1" if it is in the context's material sub-element set, "2" otherwise.
        if ("3".equals(key.getDiffType())) {
            entryRow.setDiffType("3");
        } else {
            entryRow.setDiffType(getContext().getMatSubElement().contains(key.getSubelementId()) ? "1" : "2");
        }
        return entryRow;
    }

    /**
     * 主联产品间完工差异分摊
     */
    private boolean mainJoinFinShare(MatFinalGroupKey key, Map<Long, CalcResultObjectInfo> objectInfoMap,
                                     CalcResultEntryRow entryRow) {
        // Sharing runs only when the group has members of product type "A" and the entry has a
        // non-zero difference quantity or amount. Otherwise the difference is kept as computed.
        Long costObjectId = key.getCostObjectId();
        BigDecimal diffQty = entryRow.getDiffQty();
        BigDecimal diffAmt = entryRow.getDiffAmount();

        if (ScaCalcHelper.isContainsProductFacted(objectInfoMap, "A")
                && (BigDecimal.ZERO.compareTo(diffQty) != 0 || BigDecimal.ZERO.compareTo(diffAmt) != 0)) {
            logger.info("成本核算对象:{}存在联产品完工需要按权重分摊完工结算差异");

            // 完工入库数量*权重之和
            BigDecimal totalRatio = BigDecimal.ZERO;
            // 完工入库数量*权重的最大绝对值
            BigDecimal maxRatio = null;
            // First pass over non-"B" members with non-zero finish quantity. It sums finish
            // quantity x weight and tracks the largest absolute product.
            boolean isAllFinQtyZero = true;
            for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
                CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
                if ("B".equals(objectInfo.getProductType())) {
                    continue;
                }
                BigDecimal finQty = objectInfo.getFinishQty();
                if (BigDecimal.ZERO.compareTo(finQty) == 0) {
                    continue;
                }
                isAllFinQtyZero = false;
                BigDecimal weight = objectInfo.getWeight();
                BigDecimal finRatio = finQty.multiply(weight);
                totalRatio = totalRatio.add(finRatio);
                if (maxRatio != null && maxRatio.compareTo(finRatio.abs()) >= 0) {
                    continue;
                }
                maxRatio = finRatio.abs();
            }
            // 总权重为0时，按最大绝对值分摊
            if (totalRatio.compareTo(BigDecimal.ZERO) == 0 && maxRatio != null) {
                totalRatio = maxRatio;
            }
            // 有完工数量但总权重仍为0，无法分摊
            if (totalRatio.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "costcenter,name");
                DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");
                String errStr = String.format(ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，成本对象【%1$s】，子要素【%2$s】。",
                        "MatFinalCalcAction_18", "macc-sca-mservice", new Object[0]),
                        costObjectDyo == null ? "" : costObjectDyo.getString("name"), subElementDyo == null ? "" : subElementDyo.getString("name"));
                taskRecorder.insertCalcErrorInfo(getDetailTaskConfigId(), costObjectDyo == null ? 0L : costObjectDyo.getLong("costcenter.id"), errStr);
                return false;
            }
            // 分摊后的剩余误差
            BigDecimal diffFinQty = diffQty;
            BigDecimal diffFinAmt = diffAmt;
            CalcResultEntryRow allocMaxRow = null;
            boolean isContainMainFact = false;
            boolean isContainJoinFact = false;
            // Second pass. Each non-"B" member gets ratio = its product / total, to 10 places. The
            // amount share is rounded to the currency scale and the quantity share to 10 places,
            // and what is left is tracked. If every finish quantity is zero, every ratio is zero,
            // and the whole difference later lands on the first member visited as leftover.
            for (Map.Entry<Long, CalcResultObjectInfo> entry : objectInfoMap.entrySet()) {
                CalcResultObjectInfo objectInfo = entry.getValue();
                if (("B").equals(objectInfo.getProductType())) {
                    continue;
                }
                BigDecimal qty = objectInfo.getFinishQty();
                BigDecimal weight = objectInfo.getWeight();
                BigDecimal finRatio = qty.multiply(weight);
                BigDecimal ratio = BigDecimal.ZERO;
                // 计算比例
                if (totalRatio.compareTo(BigDecimal.ZERO) != 0) {
                    ratio = finRatio.divide(totalRatio, 10, RoundingMode.HALF_UP);
                }

                BigDecimal allocAmt = ratio.multiply(diffAmt).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
                BigDecimal allocQty = ratio.multiply(diffQty).setScale(10, RoundingMode.HALF_UP);

                diffFinQty = diffFinQty.subtract(allocQty);
                diffFinAmt = diffFinAmt.subtract(allocAmt);

                // The main product's share overwrites the entry's difference. Joint shares are
                // written into the completion map under the member's key, where
                // addSideJoinEntryRow copies them into that member's entry.
                if ("C".equals(objectInfo.getProductType())) {
                    entryRow.setDiffAmount(allocAmt);
                    entryRow.addTaskValInfo("this", "",
                            String.format("DiffAmt %s * FinRatio %s / TotalRatio %s", diffAmt, finRatio, totalRatio), "DiffAmt",
                            allocAmt);
                    entryRow.setDiffQty(allocQty);
                    entryRow.addTaskValInfo("this", "",
                            String.format("DiffQty %s * FinRatio %s / TotalRatio %s", diffQty, finRatio, totalRatio), "DiffQty",
                            allocQty);
                    // allocMaxRow is the row with the largest allocated amount so far, and on ties
                    // the earlier row is kept. It later absorbs the rounding leftover.
                    if (allocMaxRow == null || allocMaxRow.getDiffAmount().compareTo(allocAmt) < 0) {
                        allocMaxRow = entryRow;
                    }
                    isContainMainFact = true;
                } else {
                    String productType = objectInfo.getProductType();
                    long joinCostObjectId = objectInfo.getCostObjectId();
                    MatFinalGroupKey joinKey = new MatFinalGroupKey(key.getOrgId(), key.getCostAccountId(),
                            key.getCostCenterid(), key.getCostObjectId(),
                            joinCostObjectId, productType,
                            key.getResourceId(), key.getCostLevel(), key.getCalcBasis(),
                            key.getElementId(), key.getSubelementId(), key.getMaterialId(),
                            key.getAuxptyId(), key.getMatVersionId(), key.getDataType(),
                            key.getDiffType(), key.getKeycol(), key.getKeycolId());
                    CalcResultEntryRow joinRow = getSingleBatchContext().getMainSideCompletionMap().computeIfAbsent(joinKey, s -> new CalcResultEntryRow());
                    joinRow.setCostObject(joinCostObjectId);
                    joinRow.setProductType(productType);
                    joinRow.setDiffQty(allocQty);
                    joinRow.addTaskValInfo("this", "",
                            String.format("DiffQty %s * FinRatio %s / TotalRatio %s", diffQty, finRatio, totalRatio), "DiffQty",
                            allocQty);
                    joinRow.setDiffAmount(allocAmt);
                    joinRow.addTaskValInfo("this", "",
                            String.format("DiffAmt %s * FinRatio %s / TotalRatio %s", diffAmt, finRatio, totalRatio), "DiffAmt",
                            allocAmt);
                    if (allocMaxRow == null || allocMaxRow.getDiffAmount().compareTo(allocAmt) < 0) {
                        allocMaxRow = joinRow;
                    }
                    isContainJoinFact = true;
                }
            }
            // 数量误差处理
            if (diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                // Rounding leftover goes to the largest share. For example, 100 split 1/3 each
                // gives 33.33 x 3, and the extra 0.01 is added to allocMaxRow.
                allocMaxRow.setDiffQty(allocMaxRow.getDiffQty().add(diffFinQty));
            }
            // 金额误差处理
            if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                allocMaxRow.setDiffAmount(allocMaxRow.getDiffAmount().add(diffFinAmt));
            }
            // 只有联产品完工时，差异全部转给联产品，本分录置0
            if (!isContainMainFact && isContainJoinFact) {
                entryRow.setDiffQty(BigDecimal.ZERO);
                entryRow.setDiffAmount(BigDecimal.ZERO);
            }
        } else {
            // No sharing is needed, so the entry keeps the difference that mainProEndShare set.
            entryRow.setDiffQty(diffQty);
            entryRow.setDiffAmount(diffAmt);
        }
        return true;
    }

    /**
     * 主联产品的在产品(期末在产、差异)分摊处理
     */
    private boolean mainProEndShare(MatFinalGroupKey key, Map<Long, CalcResultObjectInfo> objectInfoMap,
                                    String proAllocStd, CalcResultEntryRow entryRow, CalcResultEntryRow srcSumRow) {
        // The branch is chosen in order: finish task, zero group finish quantity, standard "0" or
        // non-positive end quantity, standard "5", then standards "1" and "2". Any other standard
        // leaves ending and difference at zero. The completion is read from srcSumRow because the
        // entry's own completion is set later.
        Long costObjectId = key.getCostObjectId();
        BigDecimal pdstartqty = entryRow.getPdStartQty();
        BigDecimal pdstartamount = entryRow.getPdStartAmount();
        BigDecimal pdcurrqty = entryRow.getPdCurrQty();
        BigDecimal pdcurramount = entryRow.getPdCurrAmount();
        BigDecimal pdcompqty = srcSumRow.getPdCompQty();
        BigDecimal pdcompanount = srcSumRow.getPdCompAmount().setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
        BigDecimal pdendqty = BigDecimal.ZERO;
        BigDecimal pdendamount = BigDecimal.ZERO;
        BigDecimal diffQty = BigDecimal.ZERO;
        BigDecimal diffAmt = BigDecimal.ZERO;

        // Group-level ending and finish quantities are taken from the object infos. Standards "1"
        // and "2" recompute them when joint products exist.
        BigDecimal proEndQty = ProAllocHelper.getMainAndJoinEndQty(objectInfoMap);
        BigDecimal proFinishQty = ProAllocHelper.getMainAndJoinFinQty(objectInfoMap);
        // Finish tasks put everything not completed into ending WIP and leave no difference. For
        // example, 10 opening + 50 current - 40 completed ends at 20.
        if (CalcTaskType.FinishCalc == getContext().getTaskType() || CalcTaskType.RealtimeFinishCalc == getContext().getTaskType()) {
            pdendqty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
            pdendamount = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            entryRow.addTaskValInfo("this", "", String.format("Std:5,PdStartQty %s + PdCurrQty %s - PdCompQty %s", pdstartqty, pdcurrqty, pdcompqty),
                    "PdEndQty", pdendqty);
            entryRow.addTaskValInfo("this", "", String.format("Std:5,PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s", pdstartamount,
                    pdcurramount, pdcompanount), "PdEndAmount", pdendamount);

        } else if (proFinishQty.compareTo(BigDecimal.ZERO) == 0) {
            pdendqty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
            entryRow.addTaskValInfo("this", "", String.format("Std:FinQty=0,PdStartQty %s + PdCurrQty %s ", pdstartqty, pdcurrqty),
                    "PdEndQty", pdendqty);

            pdendamount = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            entryRow.addTaskValInfo("this", "", String.format("Std:FinQty=0,PdStartAmount %s + PdCurrAmount %s ",
                    pdstartamount, pdcurramount), "PdEndAmount", pdendamount);
        } else if ("0".equals(proAllocStd) || proEndQty.compareTo(BigDecimal.ZERO) <= 0) {
            // With standard "0", or no positive ending quantity, everything not completed becomes
            // difference and ending stays zero.
            diffQty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
            entryRow.addTaskValInfo("this", "",
                    String.format("Std:0 or EndQty=0,PdStartQty %s + PdCurrQty %s - PdCompQty %s", pdstartqty, pdcurrqty, pdcompqty),
                    "DiffQty", diffQty);
            diffAmt = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            entryRow.addTaskValInfo("this", "", String.format("Std:0 or EndQty=0,PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s",
                    pdstartamount, pdcurramount, pdcompanount), "DiffAmount", diffAmt);
        } else if ("5".equals(proAllocStd)) {
            pdendqty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
            entryRow.addTaskValInfo("this", "", String.format("Std:5,PdStartQty %s + PdCurrQty %s - PdCompQty %s", pdstartqty, pdcurrqty, pdcompqty),
                    "PdEndQty", pdendqty);
            pdendamount = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            entryRow.addTaskValInfo("this", "", String.format("Std:5,PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s", pdstartamount,
                    pdcurramount, pdcompanount), "PdEndAmount", pdendamount);
        } else if ("1".equals(proAllocStd) || "2".equals(proAllocStd)) {
            // Standard "1" uses an equivalent factor of 1. Standard "2" looks the factor up by
            // account, manufacturing org, cost center, cost object and sub-element, and records an
            // error if none is set.
            BigDecimal equivalent = BigDecimal.ONE;
            if ("2".equals(proAllocStd)) {
                equivalent = ScaCalcHelper.getCostobjectEquivalent(getSingleBatchContext().getEquivalentMap(),
                        getSingleBatchContext().getContext().getInputArgs().getCostAccountId(),
                        getSingleBatchContext().getContext().getInputArgs().getManuOrgId(),
                        key.getCostCenterid(), key.getCostObjectId(), key.getSubelementId());
                if (equivalent == null) {
                    DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(), "bos_costcenter", "id,name");
                    DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(), "cad_costobject", "name");
                    DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");

                    String errDesc = String.format(ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本对象“%2$s”子要素“%3$s”未设置约当系数。",
                            "MatFinalCalcAction_19", "macc-sca-mservice", new Object[0]),
                            getDynamicObjectName(costCenterDy), getDynamicObjectName(costObjectDy), getDynamicObjectName(subElementDy));
                    logger.info(errDesc);
                    taskRecorder.insertCalcErrorInfo(getDetailTaskConfigId(), key.getCostCenterid(), errDesc);
                    return false;
                }
            }
            // 存在联副产品时，按权重重新计算主、联产品的完工数和期末在产数
            if (ShareHelper.existsJoinPro(objectInfoMap)) {
                logger.info("成本核算对象id：{}存在联副产品入库信息", costObjectId);
                proFinishQty = BigDecimal.ZERO;
                proEndQty = BigDecimal.ZERO;
                for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
                    CalcResultObjectInfo info = objectInfoEntry.getValue();
                    if ("B".equals(info.getProductType())) {
                        continue;
                    }
                    proFinishQty = proFinishQty.add(info.getFinishQty().multiply(info.getWeight()));
                    proEndQty = proEndQty.add(info.getStartQty().add(info.getPlanQty()).subtract(info.getFinishQty()).multiply(info.getWeight()));
                }
            }
            logger.info("成本核算对象id【{}】,主联产品完工入库数量【{}】,期末在产数量【{}】", costObjectId, proFinishQty, proEndQty);
            // 完工率计算基数
            BigDecimal divider = proEndQty.multiply(equivalent).add(proFinishQty);
            if (divider.compareTo(BigDecimal.ZERO) == 0) {
                DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(), "bos_costcenter", "id,name");
                DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(), "cad_costobject", "name");
                DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");

                String errDesc = String.format(ResManager.loadKDString("成本中心:%1$s ,子要素: %2$s , 成本核算对象 :%3$s , 期末在产品数量*约当系数+完工入库数量=0。", "MatFinalCalcAction_20",
                        "macc-sca-mservice", new Object[0]), getDynamicObjectName(costCenterDy), getDynamicObjectName(subElementDy), getDynamicObjectName(costObjectDy));
                logger.info(errDesc);
                taskRecorder.insertCalcErrorInfo(getDetailTaskConfigId(), key.getCostCenterid(), errDesc);
                return false;
            }
            pdendqty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
            pdendamount = pdstartamount.add(pdcurramount).subtract(pdcompanount).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            // 完工率计算公式
            BigDecimal ratio = proFinishQty.divide(divider, 10, RoundingMode.HALF_UP);

            // 差异数量
            diffQty = pdendqty.multiply(proFinishQty).divide(divider, 10, RoundingMode.HALF_UP)
                    .setScale(10, RoundingMode.HALF_UP);
            entryRow.addTaskValInfo("this", "", String.format("(PdStartQty %s + PdCurrQty %s - PdCompQty %s ) * Ratio %s ",
                    pdstartqty, pdcurrqty, pdcompqty, ratio), "DiffQty", diffQty);
            // 差异金额
            diffAmt = pdendamount.multiply(proFinishQty).divide(divider, getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
            entryRow.addTaskValInfo("this", "", String.format("(PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s ) * Ratio %s",
                    pdstartamount, pdcurramount, pdcompanount, ratio), "DiffAmt", diffAmt);
            // 期末在产数量
            pdendqty = pdendqty.subtract(diffQty);
            entryRow.addTaskValInfo("this", "", String.format("Std:1/2,PdStartQty %s + PdCurrQty %s - PdCompQty %s - DiffQty %s ",
                    pdstartqty, pdcurrqty, pdcompqty, diffQty), "PdEndQty", pdendqty);
            // 期末在产金额
            pdendamount = pdendamount.subtract(diffAmt);
            entryRow.addTaskValInfo("this", "", String.format("Std:1/2,PdStartAmount %s + PdCurrAmount %s - PdCompAmount %s - DiffAmt %s ",
                    pdstartamount, pdcurramount, pdcompanount, diffAmt), "PdEndAmount", pdendamount);
        }
        entryRow.setPdEndQty(pdendqty);
        entryRow.setPdEndAmount(pdendamount);
        entryRow.setDiffQty(diffQty);
        entryRow.setDiffAmount(diffAmt);
        return true;
    }

    /**
     * Returns an empty string for a missing record, so error messages still format when the cost
     * center, object or sub-element cannot be loaded.
     */
    private String getDynamicObjectName(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("name");
    }

    /**
     * 删除将要重算的分录；成本更新差异分录保留，计算类型改为材料计算类型
     */
    private void clearCalcResultSpecialEntry(CalcResultHeader calcResult) {
        // Entries with calc types "1", "3" and "5" are removed. Calc type "2" is also removed when
        // the material calc type is "3", and "4" otherwise. Diff-type-3 entries are kept and moved
        // to the material calc type. For example, a diff-type-3 entry with calc type "1" stays,
        // with the material calc type.
        Set<String> clearCalTypes = new HashSet<>(4);
        if (StringUtils.equals(args.getMatCalType(), "3")) {
            clearCalTypes.add("2");
        } else {
            clearCalTypes.add("4");
        }
        clearCalTypes.add("1");
        clearCalTypes.add("3");
        clearCalTypes.add("5");
        // The loop runs from the end so removals do not shift entries that have not been visited
        // yet.
        for (int i = calcResult.getEntryRows().size() - 1; i >= 0; i--) {
            CalcResultEntryRow entryRow = calcResult.getEntryRows().get(i);
            if ("3".equals(entryRow.getDiffType())) {
                entryRow.setCalType(args.getMatCalType());
            } else if (clearCalTypes.contains(entryRow.getCalType())) {
                calcResult.getEntryRows().remove(i);
            }
        }
    }

    /**
     * 找出外购物料：收集需排除的生效卷算结果id和需加载的外购价目id
     */
    private void dealPurPricesMat(Set<Long> notInCalcIds, Set<Long> purPricesIds, QFilter costtypeFilter, QFilter calcTypeFilter, QFilter stdIsMainDataFilter,
                                  QFilter materialIdFilter) {
        // Materials set in the BOM settings without down-calculation are purchase candidates,
        // keyed by material, version, aux property and key column. A material that also has a
        // down-calculation setting is dropped from the material list, while its purchase keys stay
        // in the key set.
        Set<Long> purPriceMats = new HashSet<>(16);
        // 自制物料
        Set<Long> selfPriceMats = new HashSet<>(16);
        Set<MaterialKey> purPricesSet = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("dealPurPricesMat1"), "cad_bomsetting", "number,material.masterid matid,material.number matnumber,bomversion.id matverId,auxprop.id auxptyId,isdowncalc,keycol,keycolid",
                new QFilter[]{costtypeFilter, materialIdFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long matId = row.getLong("matid");
                if (row.getBoolean("isdowncalc")) {
                    selfPriceMats.add(matId);
                } else {
                    MaterialKey matInfo = new MaterialKey(matId, row.getLong("matverId"), row.getLong("auxptyId"), row.getString("keycol"), row.getLong("keycolid"));
                    purPricesSet.add(matInfo);
                }
                purPriceMats.add(matId);
            }
            // 有自制设置的物料不按外购处理
            if (!selfPriceMats.isEmpty()) {
                purPriceMats.removeAll(selfPriceMats);
            }
        }
        // Both later queries are limited to purchase materials and match full keys. Matching
        // effective roll-up results are recorded for exclusion, and matching price records are
        // collected as purchase price ids.
        if (!purPricesSet.isEmpty() && !purPriceMats.isEmpty()) {
            QFilter matQf = new QFilter("material", "in", purPriceMats);
            try (DataSet effectiveResultDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("dealPurPricesMat2"), "cad_calceffectiveresult", "id,material.masterid matid,matvers.id matverId,auxproperty.id auxptyId,keycol,keycolid",
                    new QFilter[]{costtypeFilter, calcTypeFilter, stdIsMainDataFilter, matQf, materialIdFilter}, null)) {
                while (effectiveResultDs.hasNext()) {
                    Row row = effectiveResultDs.next();
                    MaterialKey matInfo = new MaterialKey(row.getLong("matid"), row.getLong("matverId"), row.getLong("auxptyId"), row.getString("keycol"), row.getLong("keycolid"));
                    if (purPricesSet.contains(matInfo)) {
                        notInCalcIds.add(row.getLong("id"));
                    }
                }
            }
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("dealPurPricesMat3"), "cad_purprices", "id,material.masterid matid,matversion.id matverId,auxpty.id auxptyId,keycol,keycolid",
                    new QFilter[]{costtypeFilter, materialIdFilter, matQf}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    MaterialKey matInfo = new MaterialKey(row.getLong("matid"), row.getLong("matverId"), row.getLong("auxptyId"), row.getString("keycol"), row.getLong("keycolid"));
                    if (purPricesSet.contains(matInfo)) {
                        purPricesIds.add(row.getLong("id"));
                    }
                }
            }
        }

        logger.info(String.format("扫描到需要排除的生效卷算结果表 %s 张， 外购价目表 %s 张", notInCalcIds.size(), purPricesIds.size()));
    }

    /**
     * 获取标准物料成本价目，含外购价目
     */
    private Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> loadMatStdCost(DataSet costInfoDataSet) {
        // With no completion cost info, the context cache is returned unchanged and nothing is
        // loaded.
        if (costInfoDataSet == null || costInfoDataSet.isEmpty()) {
            return getContext().getMatStdCosts();
        }
        Set<Long> matCostIds = new HashSet<>(200);
        // 完工入库引用的成本ID
        while (costInfoDataSet.hasNext()) {
            Row row = costInfoDataSet.next();
            Long matcostid = row.getLong("matcostid");
            if (!CadEmptyUtils.isEmpty(matcostid)) {
                matCostIds.add(matcostid);
            }
        }
        // When no completion row names a material cost id, costs are loaded by the batch cost
        // objects' materials instead.
        if (CadEmptyUtils.isEmpty(matCostIds)) {
            // 没有引用成本ID时按成本对象物料加载
            return loadMatStdCost();
        }
        Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts = new HashMap<>();
        QFilter matCostIdFilter = new QFilter("matcostid", "in", matCostIds);
        QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[]{"2", "3", "4"});
        QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);
        Set<Long> effCostIds = Sets.newHashSet();
        // With cost ids present, effective roll-up results are loaded by material cost id, with no
        // cost type or date filter. Ids not found there are loaded as purchase prices by id. This
        // map is returned without being merged into the context cache.
        loadCalcEffectiveResult(matStdCosts, new QFilter[]{calcTypeFilter, stdIsMainDataFilter, matCostIdFilter}, effCostIds);

        matCostIds.removeAll(effCostIds);
        // 生效卷算结果中没有的成本ID取外购价目
        if (!matCostIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", matCostIds);
            loadPurPrice(matStdCosts, new QFilter[]{idFilter});
        }
        return matStdCosts;
    }

    /**
     * 获取标准物料成本价目，含外购价目
     */
    private Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> loadMatStdCost() {
        // One key is built per main or side cost object, with version 0 when versions are not used
        // and with an empty key column.
        Set<MaterialKey> matKeys = new HashSet<>(10);
        Set<String> selectFields = new HashSet<>(4);
        selectFields.add("material");
        selectFields.add("bomversion");
        selectFields.add("auxpty");
        MainEntityType subType = EntityMetadataCache.getSubDataEntityType("cad_costobject", selectFields);
        DynamicObject[] costObjectObjs = BusinessDataServiceHelper.load(getSingleBatchContext().getMainSideCostObjectIds().toArray(), subType);
        boolean isUseMatVer = CostTypeHelper.isUseMatVer(args.getCostAccountId());
        for (DynamicObject costObject : costObjectObjs) {
            MaterialKey matKey = new MaterialKey(costObject.getLong("material.masterid"),
                    isUseMatVer ? costObject.getLong("bomversion.id") : 0,
                    costObject.getLong("auxpty.id"), "", 0L);
            matKeys.add(matKey);
        }

        // 避免重复取数，已经有的就不取了
        Set<Long> materialIds = new HashSet<>();
        for (MaterialKey matKey : matKeys) {
            if (!getContext().getMatStdCosts().containsKey(matKey)) {
                materialIds.add(matKey.getMaterialId());
            }
        }
        if (!materialIds.isEmpty()) {
            Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts = new HashMap<>();
            // The cost type is resolved from the account, org and manufacturing org, and every
            // cost query here filters on it.
            Long costTypeId = kd.macc.cad.common.helper.CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(args.getCostAccountId(), args.getOrgId(), args.getManuOrgId());
            QFilter costtypeFilter = new QFilter("costtype", "=", costTypeId);
            QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[]{"2", "3", "4"});
            QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);
            QFilter effectDateFilter = new QFilter("effectdate", "<=", args.getEndDate());
            QFilter expDateFilter = new QFilter("expdate", ">=", args.getStartDate());
            QFilter materilIdFilter = new QFilter("material", "in", materialIds);
            Set<Long> notInCalcIds = new HashSet<>(16);
            Set<Long> purPricesIds = new HashSet<>(16);
            // This fills the two id sets. Roll-up results replaced by purchase prices are excluded
            // through the not-in filter, which is left null when there is nothing to exclude.
            dealPurPricesMat(notInCalcIds, purPricesIds, costtypeFilter, calcTypeFilter, stdIsMainDataFilter, materilIdFilter);
            QFilter calcIdFilter = null;
            if (!notInCalcIds.isEmpty()) {
                calcIdFilter = new QFilter("id", "not in", notInCalcIds);
            }
            Set<Long> effCostIds = Sets.newHashSet();
            // Roll-up results must overlap the period: effective on or before the end date and
            // expiring on or after the start date.
            loadCalcEffectiveResult(matStdCosts, new QFilter[]{costtypeFilter, calcTypeFilter, stdIsMainDataFilter, calcIdFilter, effectDateFilter, expDateFilter, materilIdFilter}, effCostIds);

            // 外购物料取外购价目
            if (!purPricesIds.isEmpty()) {
                QFilter purPriceIdFilter = new QFilter("id", "in", purPricesIds);
                loadPurPrice(matStdCosts, new QFilter[]{purPriceIdFilter, materilIdFilter});
            }
            // Newly loaded costs are merged into the context cache, so later calls skip these
            // materials.
            getContext().getMatStdCosts().putAll(matStdCosts);
        }
        return getContext().getMatStdCosts();
    }

    /**
     * Each row is one cost line. Lines are grouped by MaterialKey (with cost id), then by
     * MatStdCostKey (with the validity dates and a false purchase flag). Every material cost id
     * seen is added to effCostIds, so the caller can tell which ids still need purchase prices.
     */
    private void loadCalcEffectiveResult(Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts, QFilter[] filters, Set<Long> effCostIds) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey(""), "cad_calceffectiveresult",
                "material.masterid matid,matvers.id matverId,auxproperty.id auxptyId,keycol,keycolid.id keycolid,matcostid,entryentity.submaterial.id submatid,"
                        + "entryentity.submatvers.id submatverId,entryentity.subauxproperty.id subauxptyId,"
                        + "effectdate,expdate,"
                        + "entryentity.resource.id resourceid,entryentity.calcbasis calcbasis,"
                        + "entryentity.element.masterid elementid,entryentity.subelement.masterid subelementid,"
                        + "entryentity.subelement.type subelementtype,entryentity.qty subqty,"
                        + "entryentity.stdprice stdprice,entryentity.datatype calcdatatype,"
                        + "entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid,0 ispurprice",
                filters, null)) {
            int rowCount = 0;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;

                MaterialKey matKey = new MaterialKey(row.getLong("matid"), row.getLong("matverId"),
                        row.getLong("auxptyId"), row.getString("keycol"), row.getLong("keycolid"), row.getLong("matcostid"));
                effCostIds.add(row.getLong("matcostid"));
                MatStdCostKey costKey = new MatStdCostKey(matKey.getMaterialId(), matKey.getMatVersionId(), matKey.getAuxptyId(),
                        row.getDate("effectdate"), row.getDate("expdate"), false, row.getString("keycol"), row.getLong("keycolid"));
                MatStdCostItem costItem = new MatStdCostItem(row.getLong("submatid"), row.getLong("submatverId"), row.getLong("subauxptyId"),
                        row.getLong("resourceid"), row.getString("calcbasis"), row.getLong("elementid"), row.getLong("subelementid"),
                        row.getString("subelementtype"), row.getBigDecimal("subqty"), row.getBigDecimal("stdprice"),
                        row.getString("calcdatatype"), row.getString("subkeycol"), row.getLong("subkeycolid"));
                Map<MatStdCostKey, List<MatStdCostItem>> map = matStdCosts.computeIfAbsent(matKey, s -> new HashMap<>());
                List<MatStdCostItem> costItems = map.computeIfAbsent(costKey, s -> new ArrayList<>());
                costItems.add(costItem);
            }

            logger.info(String.format("读取生效卷算结果表完毕，共取出数据%s行，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(filters)));
        }
    }

    /**
     * Purchase price rows use version and aux property 0, item quantity 1, an empty calc basis and
     * an empty data type, with the creation time as both effect and expiry date. Because the
     * purchase flag is true, doCalcCompleted skips the date check, and doCalcCompletedRow posts
     * each price line to data types "2" and "1".
     */
    private void loadPurPrice(Map<MaterialKey, Map<MatStdCostKey, List<MatStdCostItem>>> matStdCosts, QFilter[] filters) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey(""), "cad_matcostinfo",
                "material.masterid matid,0 matverId,0 auxptyId,keycol,keycolid,"
                        + "id matcostid,material.masterid submatid,matversion.id submatverId,auxpty.id subauxptyId,"
                        + "keycol subkeycol,keycolid subkeycolId,createtime effectdate,createtime expdate,"
                        + "0 resourceid,'' calcbasis,entryentity.element.masterid elementid,entryentity.subelement.masterid subelementid,"
                        + "entryentity.subelement.type subelementtype,1 subqty,"
                        + "entryentity.standardcost stdprice,'' calcdatatype,1 ispurprice",
                filters, null)) {
            int rowCount = 0;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                MaterialKey matKey = new MaterialKey(row.getLong("matid"), row.getLong("matverId"),
                        row.getLong("auxptyId"), row.getString("keycol"), row.getLong("keycolid"), row.getLong("matcostid"));
                MatStdCostKey costKey = new MatStdCostKey(matKey.getMaterialId(), matKey.getMatVersionId(),
                        matKey.getAuxptyId(), row.getDate("effectdate"), row.getDate("expdate"), true, row.getString("subkeycol"), row.getLong("subkeycolId"));
                MatStdCostItem costItem = new MatStdCostItem(row.getLong("submatid"), row.getLong("submatverId"),
                        row.getLong("subauxptyId"), row.getLong("resourceid"), row.getString("calcbasis"), row.getLong("elementid"), row.getLong("subelementid"),
                        row.getString("subelementtype"), row.getBigDecimal("subqty"), row.getBigDecimal("stdprice"), row.getString("calcdatatype"), row.getString("subkeycol"), row.getLong("subkeycolId"));
                Map<MatStdCostKey, List<MatStdCostItem>> map = matStdCosts.computeIfAbsent(matKey, s -> new HashMap<>());
                List<MatStdCostItem> costItems = map.computeIfAbsent(costKey, s -> new ArrayList<>());
                costItems.add(costItem);
                rowCount++;
            }

            logger.info(String.format("读取外购物料价目表完毕，共取出数据%s行，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(filters)));
        }
    }

    /**
     * The first placeholder takes the data type column and the second the period value columns.
     * costobjectid is the header's object and belongobj the entry's object, matching
     * buildGroupKey(Row).
     */
    private String getSelectField() {
        return "id,org orgid,costaccount costaccountid,costobject costobjectid,entryentity.obj belongobj,entryentity.producttype producttype,"
                + "costcenter costcenterid,period periodid,entryentity.resource resourceid,"
                + "entryentity.costlevel costlevel,entryentity.calcbasis calcbasis,"
                + "entryentity.element elementid,entryentity.subelement subelementid,"
                + "entryentity.material materialid,entryentity.auxpty auxptyid,"
                + "entryentity.matversion matversionid,"
                + "entryentity.keycol keycol,entryentity.keycolid keycolid,"
                + "%s,entryentity.difftype difftype,entryentity.caltype caltype,"
                + "0 stdqty,0 stdcost,0 totalqty,0 totalamount,%s,"
                + "entryentity.diff diff,0 totalstdqty,0 totalstdamount,0 costupdatediffamt";
    }

    /**
     * A variant without belongobj or key columns. The cost object is taken from the entry and the
     * cost level is empty. It uses the same two placeholders as getSelectField.
     */
    private String getSelectFieldOfDatatype() {
        return "id,org orgid,costaccount costaccountid,entryentity.obj costobjectid,entryentity.producttype producttype,"
                + "costcenter costcenterid,period periodid,entryentity.resource resourceid,"
                + "'' costlevel,entryentity.calcbasis calcbasis,"
                + "entryentity.element elementid,entryentity.subelement subelementid,"
                + "entryentity.material materialid,entryentity.auxpty auxptyid,"
                + "entryentity.matversion matversionid,"
                + "%s,entryentity.difftype difftype,entryentity.caltype caltype,"
                + "0 stdqty,0 stdcost,0 totalqty,0 totalamount,%s,"
                + "entryentity.diff diff,0 totalstdqty,0 totalstdamount,0 costupdatediffamt";
    }

    /**
     * Selects every alias buildGroupKey(Row) needs. The accumulated entry values are mapped to the
     * total columns: stdqty and stdamount become totalstdqty and totalstdamount, and the period
     * values are zero.
     */
    private String getSelectField4TotalComp() {
        return "id,org orgid,costaccount costaccountid,costobject costobjectid,"
                + "entryentity.obj belongobj,entryentity.producttype producttype,"
                + "costcenter costcenterid,period periodid,entryentity.resource resourceid,"
                + "entryentity.costlevel costlevel,entryentity.calcbasis calcbasis,"
                + "entryentity.element elementid,entryentity.subelement subelementid,"
                + "entryentity.material materialid,entryentity.auxpty auxptyid,"
                + "entryentity.matversion matversionid,"
                + "entryentity.keycol keycol,entryentity.keycolid keycolid,"
                + "entryentity.datatype datatype,"
                + "entryentity.difftype difftype,entryentity.caltype caltype,"
                + "0 stdqty,0 stdcost,entryentity.totalqty totalqty,entryentity.totalamount totalamount,"
                + "0 pdstartqty,0 pdstartamount,0 pdcurrqty,0 pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount,"
                + "entryentity.diff diff,entryentity.stdqty totalstdqty,entryentity.stdamount totalstdamount,entryentity.costupdatediffamt costupdatediffamt";
    }

}
