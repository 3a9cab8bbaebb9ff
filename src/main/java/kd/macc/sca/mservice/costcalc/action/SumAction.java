/*
 * Builds one total row (calc type "5") per cost object key in the current single batch by merging
 * quantities and amounts from four sources into the shared map sumResultRows. doExecute checks
 * org, cost account and period, then doCalculate runs fixed steps: it loads force-finished cost
 * objects, then sums planned output quantities, completed quantities, previous-period total-row
 * quantities and current detail-row amounts into the map. addTotalRows turns each map entry into a
 * row on a new or existing calculation result header and counts entries per cost center.
 * analysisCoscenter then adds those counts into the result manager's shared per-cost-center
 * counts.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 汇总计算结果
 *
 */
class SumAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(SumAction.class);
    /**
     * Each query source gets its own algo key built from the class name, so the three datasets
     * carry distinct names.
     */
    private static final String ALGO_KEY_PLAN = SumAction.class.getName() + ".sumPlanQty";
    private static final String ALGO_KEY_COMP = SumAction.class.getName() + ".sumCompQty";
    private static final String ALGO_KEY_PRE_PERIOD = SumAction.class.getName() + ".sumPrePeriodQty";

    @Override
    public Long getDetailTaskConfigId() {

        // Chooses which task detail record receives the status and progress updates made in
        // doExecute: the finish-calc check task when finishing the calculation, otherwise the
        // period-end entry task.
        if (getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKTOTALCALCRESULT;
        }
        return TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID;
    }

    /**
     * Set at the start of doExecute and read by every step after it; null before doExecute runs.
     */
    private CostCalcArgs args;
    // 期末强制完工的成本对象
    private Set<Long> finishedCostObject = null;

    // Key == CostObjectKey, Value == CalcResultEntryRow
    private Map<CostObjectKey, CalcResultEntryRow> sumResultRows = new HashMap<>();

    @Override
    protected void doExecute() {
        // In concurrent runs no task record is touched here; otherwise status "2" is written
        // before the calculation and "4" after it.
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        args = getContext().getInputArgs();
        // If any of these three arguments is missing, the action only logs and returns, so no
        // rows, counts or task completion updates are written.
        if (args.getOrgId() == null || args.getCostAccountId() == null || args.getPeriodId() == null) {
            logger.info(String.format("args.isNullReqField() == false, return, orgId: %s, costAccountId: %s, periodId: %s", args.getOrgId(), args.getCostAccountId(), args.getPeriodId()));
            return;
        }
        logger.info("汇总计算结果：开始");
        doCalculate();
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
        }
        logger.info("汇总计算结果：结束");
    }

    private void doCalculate() {
        // Must be loaded first because addTotalRow dereferences finishedCostObject; the four sum
        // steps must all finish before addTotalRows, and analysisCoscenter needs the counts that
        // addTotalRows fills.
        finishedCostObject = loadFinishedCostObject();
        sumPlanQty();
        sumFinishQty();
        sumPrePeriodQty();
        sumCurrAmount();
        addTotalRows();
        analysisCoscenter();
    }

    private void sumPlanQty() {
        // dates[0] and dates[1] are the current period's start and end, and both bounds on bizDate
        // are inclusive.
        final Date[] dates = getContext().getCurrPeriodDate(args.getPeriodId());
        QFilter planBizDateFilter = new QFilter("bizDate", "<=", dates[1]);
        planBizDateFilter.and(new QFilter("bizDate", ">=", dates[0]));
        QFilter wipFilter = new QFilter("billstatus", "=", "C");
        wipFilter.and(new QFilter("accountorg", "=", args.getOrgId()));
        // Only the main and side cost objects of this batch are read, and only audited ("C") bills
        // of the accounting org from the sca application.
        wipFilter.and(new QFilter("costobject", "in", getSingleBatchContext().getMainSideCostObjectIds()));
        QFilter appnumQf = new QFilter("appnum", "=", "sca");
        final StringBuilder sb = new StringBuilder();
        sb.append("id, costobject.costcenter costcenterid,");
        sb.append("costobject.mainproobj costobjectid,costobject.id belongobj,costobject.producttype producttype,");
        sb.append("qty pdcurrqty");
        QFilter[] qFilters = new QFilter[] {wipFilter, planBizDateFilter, appnumQf};
        int rowCount = 0;
        try (final DataSet planQty = QueryServiceHelper.queryDataSet(ALGO_KEY_PLAN
                , "cad_plannedoutputbill", sb.toString(), qFilters, null)) {
            while (planQty.hasNext()) {
                Row row = planQty.next();
                rowCount++;
                Long costObjectId = row.getLong("costobjectid");
                // The header-level cost object id is mainproobj when present, else the cost
                // object's own id; the own id is still kept as the belong object on the key.
                if (CadEmptyUtils.isEmpty(costObjectId)) {
                    costObjectId = row.getLong("belongobj");
                }
                // Org and cost account come from args rather than the row, and the key is built
                // the same way in each sum step, so entries from different sources can merge into
                // one map entry.
                CostObjectKey key = new CostObjectKey(args.getOrgId(), args.getCostAccountId(), row.getLong("costcenterid"), null, null, costObjectId);
                key.setBelongObjectIdAndProductType(row.getLong("belongobj"), row.getString("producttype"));
                // The first row for a key creates an empty accumulator; later rows for the same
                // key add to it.
                CalcResultEntryRow sumRow = sumResultRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                sumRow.addPdCurrQty(row.getBigDecimal("pdcurrqty"));
                // Records the source bill id and field behind each PdCurrQty contribution, so the
                // total can be traced back to its bills.
                sumRow.addTaskValInfo("cad_plannedoutputbill", row.getString("id"), "qty",
                        "PdCurrQty", getBigDecimal(row.getBigDecimal("pdcurrqty")));
            }
        }
        logger.info(String.format("读取本期计划数量归集单，共取出数据%s行，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
    }

    /**
     * Same grouping as sumPlanQty, but it reads completed quantities from entry lines of
     * cad_factnedoutputbill, filtered on bookdate within the current period.
     */
    private void sumFinishQty() {
        List<QFilter> filters = new ArrayList<>();
        final Date[] dates = getContext().getCurrPeriodDate(args.getPeriodId());
        filters.add(new QFilter("bookdate", ">=", dates[0]));
        filters.add(new QFilter("bookdate", "<=", dates[1]));
        // 过滤组织，成本中心
        getContext().getFilterBuilder().wrapQFilter4OrgAndCostCenter(filters, "org", "costcenter", args);
        // 过滤成本对象
        getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "entryentity.costobject", getSingleBatchContext().getMainSideCostObjectIds());
        // 单据状态：已审核
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("appnum", "=", "sca"));
        final StringBuilder sb = new StringBuilder();
        sb.append("id, entryentity.costobject.costcenter costcenterid,");
        sb.append("entryentity.costobject.mainproobj costobjectid,entryentity.costobject.id belongobj,entryentity.costobject.producttype producttype,");
        sb.append("entryentity.qty pdcompqty");
        int rowCount = 0;
        try (final DataSet finishInputQty = QueryServiceHelper.queryDataSet(ALGO_KEY_COMP
                , "cad_factnedoutputbill", sb.toString(), filters.toArray(new QFilter[0]), null)) {
            while (finishInputQty.hasNext()) {
                Row row = finishInputQty.next();
                rowCount++;
                Long costObjectId = row.getLong("costobjectid");
                if (CadEmptyUtils.isEmpty(costObjectId)) {
                    costObjectId = row.getLong("belongobj");
                }
                CostObjectKey key = new CostObjectKey(args.getOrgId() , args.getCostAccountId(), row.getLong("costcenterid"), null,null, costObjectId);
                key.setBelongObjectIdAndProductType(row.getLong("belongobj"), row.getString("producttype"));
                CalcResultEntryRow sumRow = sumResultRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                sumRow.addPdCompQty(row.getBigDecimal("pdcompqty"));
                sumRow.addTaskValInfo("cad_factnedoutputbill", row.getString("id"), "qty",
                        "PdCompQty", getBigDecimal(row.getBigDecimal("pdcompqty")));
            }
        }
        logger.info(String.format("读取本期完工数量归集单，共取出数据%s行，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(filters)));
    }

    private void sumPrePeriodQty() {
        // Reads the previous period's total rows, which have calc type "5", the value addTotalRow
        // writes. Their pdendqty becomes this period's PdStartQty, and totalqty and stdqty carry
        // forward as running totals.
        final QFilter calcTypeFilter = new QFilter("entryentity.caltype", "=", "5");
        final Long prePeriodId = args.getPrePeriodId();
        final QFilter orgAndCcFilter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, null, false, false, true);
        final QFilter periodFilter = new QFilter("period", "=", prePeriodId);
        QFilter coFilter = new QFilter("entryentity.obj", "in", getSingleBatchContext().getMainSideCostObjectIds());
        final StringBuilder sb = new StringBuilder();
        // The cost center is taken by its masterid, whereas the two bill queries read the cost
        // center id stored on the cost object.
        sb.append("id, costcenter.masterid costcenterid,");
        sb.append("costobject costobjectid,entryentity.obj belongobj,entryentity.producttype producttype,");
        sb.append("entryentity.totalqty totalqty,");
        sb.append("entryentity.stdqty stdqty,");
        sb.append("entryentity.pdendqty pdstartqty");
        final QFilter[] qFilters = new QFilter[]{orgAndCcFilter, coFilter, periodFilter, calcTypeFilter};
        int rowCount = 0;
        try (final DataSet prePeriodQty = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE_PERIOD
                , "sca_calcresult", sb.toString(), qFilters, null)) {
            while (prePeriodQty.hasNext()) {
                Row row = prePeriodQty.next();
                rowCount++;
                Long costObjectId = row.getLong("costobjectid");
                if (CadEmptyUtils.isEmpty(costObjectId)) {
                    costObjectId = row.getLong("belongobj");
                }
                CostObjectKey key = new CostObjectKey(args.getOrgId(), args.getCostAccountId(), row.getLong("costcenterid"), null, null, costObjectId);
                key.setBelongObjectIdAndProductType(row.getLong("belongobj"), row.getString("producttype"));
                CalcResultEntryRow sumRow = sumResultRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                sumRow.addTotalQty(row.getBigDecimal("totalqty"));
                sumRow.addStdQty(row.getBigDecimal("stdqty"));
                sumRow.addPdStartQty(row.getBigDecimal("pdstartqty"));
                // Each of the three carried quantities gets its own trace entry pointing at the
                // previous result row id.
                sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "pdendqty",
                        "PdStartQty", getBigDecimal(row.getBigDecimal("pdstartqty")));
                sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "totalqty",
                        "TotalQty", getBigDecimal(row.getBigDecimal("totalqty")));
                sumRow.addTaskValInfo("sca_calcresult", row.getString("id"), "stdqty",
                        "StdQty", getBigDecimal(row.getBigDecimal("stdqty")));
            }
        }
        logger.info(String.format("读取上期期末计算汇总行，共取出数据%s行，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
    }

    /**
     * Amounts are not queried. They come from the detail rows already held by this batch's result
     * manager, and only rows with data type "2" are summed.
     */
    private void sumCurrAmount() {
        for (CalcResultHeader calcResult : getSingleBatchResultManager().getCalcResults().values()) {
            for (final CalcResultEntryRow detailRow : calcResult.getEntryRows()) {
                // Org, cost account and cost center come from the header here, not from args,
                // while the belong object and product type come from the detail row.
                CostObjectKey key = new CostObjectKey(calcResult.getOrg(), calcResult.getCostAccount()
                        , calcResult.getCostCenter(), null, null, calcResult.getCostObject());
                key.setBelongObjectIdAndProductType(detailRow.getCostObject(), detailRow.getProductType());
                if (StringUtils.equals("2", detailRow.getDataType())) {
                    CalcResultEntryRow sumRow = sumResultRows.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    // Only this step sets the cost object and product type on the accumulator.
                    // Keys created by the quantity steps alone keep them unset, which is harmless
                    // because addTotalRow takes both from the key.
                    sumRow.setCostObject(detailRow.getCostObject());
                    sumRow.setProductType(detailRow.getProductType());
                    sumRow.addPdStartAmount(detailRow.getPdStartAmount());
                    sumRow.addPdCurrAmount(detailRow.getPdCurrAmount());
                    sumRow.addPdCompAmount(detailRow.getPdCompAmount());
                    sumRow.addPdEndAmount(detailRow.getPdEndAmount());
                    sumRow.addTotalAmount(detailRow.getTotalAmount());
                    sumRow.addStdAmount(detailRow.getStdAmount());
                    sumRow.addDiffAmount(detailRow.getDiffAmount());
                    sumRow.addCostUpdateDiffAmount(detailRow.getCostUpdateDiffAmount());
                    // Copies the detail row's trace entries for each amount field it just added,
                    // so every summed amount stays traceable.
                    sumRow.addAllTaskValInfos(detailRow, "PdStartAmount");
                    sumRow.addAllTaskValInfos(detailRow, "PdCurrAmount");
                    sumRow.addAllTaskValInfos(detailRow, "PdCompAmount");
                    sumRow.addAllTaskValInfos(detailRow, "PdEndAmount");
                    sumRow.addAllTaskValInfos(detailRow, "TotalAmount");
                    sumRow.addAllTaskValInfos(detailRow, "StdAmount");
                    sumRow.addAllTaskValInfos(detailRow, "DiffAmount");
                    sumRow.addAllTaskValInfos(detailRow, "CostUpdateDiffAmount");
                }
            }
        }
    }

    private void addTotalRows() {
        // An empty map means nothing was found for this batch, so no headers are created and no
        // counts are recorded.
        if (sumResultRows.isEmpty()) {
            return;
        }
        for (final Map.Entry<CostObjectKey, CalcResultEntryRow> entry : sumResultRows.entrySet()) {
            final CostObjectKey key = entry.getKey();
            final CalcResultEntryRow sumRow = entry.getValue();
            // Counts one per map key, not per distinct header, so two keys sharing a cost object
            // id and cost center add two.
            addSuccessCount(key.getCostCenterId());
            // Headers are looked up by the key's cost object id, not the belong id. Keys sharing
            // that id append rows to the same header, and setTotalRow ends up pointing at the last
            // one added.
            CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults().get(key.getCostObjectId());
            if (calcResultHeader == null) {
                calcResultHeader = createCalcResult(key);
                // Storing the new header makes later keys with the same cost object id reuse it
                // instead of creating another.
                getSingleBatchResultManager().getCalcResults().put(calcResultHeader.getCostObject(), calcResultHeader);
            }
            addTotalRow(key, calcResultHeader, sumRow);
        }
    }

    private CalcResultHeader createCalcResult(final CostObjectKey key) {
        final CalcResultHeader calcResultHeader = new CalcResultHeader();
        // A new header gets a globally generated id, a bill number built from the current time in
        // milliseconds, period and currency from args, and status "A" for both bill and business
        // status.
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        calcResultHeader.setBillNo("NO." + System.currentTimeMillis());
        calcResultHeader.setOrg(key.getOrgId());
        calcResultHeader.setCostAccount(key.getCostAccountId());
        calcResultHeader.setCostCenter(key.getCostCenterId());
        calcResultHeader.setCostObject(key.getCostObjectId());
        calcResultHeader.setCurrency(args.getCurrencyId());
        calcResultHeader.setPeriod(args.getPeriodId());
        // compareToEndDate may return a Date or a Calendar; if it returns anything else, bizDate
        // stays unset.
        final Object bizDate = TimeUtils.compareToEndDate(args.getEndDate());
        if (bizDate instanceof Date) {
            calcResultHeader.setBizDate((Date) bizDate);
        } else if (bizDate instanceof Calendar) {
            calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
        }
        calcResultHeader.setBillStatus("A");
        calcResultHeader.setBizStatus("A");
        return calcResultHeader;
    }

    private CalcResultEntryRow addTotalRow(final CostObjectKey key, final CalcResultHeader calcResultHeader, final CalcResultEntryRow sumRow) {
        // The row is created on the header and marked as its total row before any values are
        // filled in.
        final CalcResultEntryRow row = calcResultHeader.addNew();
        calcResultHeader.setTotalRow(row);
        row.setCalType("5");
        // Material calc type "1" gives data type "99"; any other value, including null, gives
        // "98".
        if ("1".equals(args.getMatCalType()))
            row.setDataType("99");
        else
            row.setDataType("98");
        // The row carries the belong cost object id, while the header carries the key's cost
        // object id.
        row.setCostObject(key.getBelongCostObjectId());
        row.setProductType(key.getProductType());
        row.setPdStartQty(sumRow.getPdStartQty());
        row.setPdStartAmount(sumRow.getPdStartAmount());
        row.setPdCompQty(sumRow.getPdCompQty());
        row.setPdCompAmount(sumRow.getPdCompAmount());
        row.setPdCurrQty(sumRow.getPdCurrQty());
        row.setPdCurrAmount(sumRow.getPdCurrAmount());
        row.setPdEndQty(sumRow.getPdEndQty());
        row.setPdEndAmount(sumRow.getPdEndAmount());
        row.setTotalQty(sumRow.getTotalQty());
        row.setTotalAmount(sumRow.getTotalAmount());
        row.setStdQty(sumRow.getStdQty());
        row.setStdAmount(sumRow.getStdAmount());
        row.setDiffAmount(sumRow.getDiffAmount());
        row.setCostUpdateDiffAmount(sumRow.getCostUpdateDiffAmount());
        // Copies every trace entry from the accumulator, then drops those for PdEndQty because the
        // end quantity is recomputed below.
        row.addAllTaskValInfos(sumRow, null);
        row.clearTaskValInfos("PdEndQty");
        //完工100%
        if (finishedCostObject.contains(key.getCostObjectId())) {
            row.setPdEndQty(BigDecimal.ZERO);
        } else {
            // PdEndQty = PdStartQty + PdCurrQty - PdCompQty; for example, 10 + 50 - 45 gives 15.
            final BigDecimal pdendqty = sumRow.getPdStartQty().add(sumRow.getPdCurrQty())
                    .subtract(sumRow.getPdCompQty());
            row.setPdEndQty(pdendqty);
            row.addTaskValInfo("this", "", String.format("PdStartQty %s + PdCurrQty %s - PdCompQty %s",
                    sumRow.getPdStartQty(), sumRow.getPdCurrQty()
                    , sumRow.getPdCompQty()), "PdEndQty", pdendqty);
        }
        // Running totals add this period's completion to the carried-forward value; for example, a
        // previous totalqty of 200 plus a completion of 45 gives 245. StdQty is built the same
        // way.
        row.setTotalQty(sumRow.getTotalQty().add(sumRow.getPdCompQty()));
        row.addTaskValInfo("this", "", "PdCompQty", "TotalQty", sumRow.getPdCompQty());
        row.setStdQty(sumRow.getStdQty().add(sumRow.getPdCompQty()));
        row.addTaskValInfo("this", "", "PdCompQty", "StdQty", sumRow.getPdCompQty());
        return row;
    }
    // 各成本中心汇总的成本对象数
    private Map<Long, Integer> successCoCounts = new HashMap<>();

    /**
     * The first key seen for a cost center starts its count at 1, and each later key adds 1.
     */
    private void addSuccessCount(final Long costCenterId) {
        if (!successCoCounts.containsKey(costCenterId)) {
            successCoCounts.put(costCenterId, 1);
        } else {
            Integer currSuccess = successCoCounts.get(costCenterId);
            currSuccess = currSuccess + 1;
            successCoCounts.put(costCenterId, currSuccess);
        }
    }

    /**
     * Adds this batch's per-cost-center counts to the result manager's counts, starting absent
     * cost centers at 0, so counts from several batches accumulate rather than overwrite each
     * other.
     */
    private void analysisCoscenter() {
        for (Map.Entry<Long, Integer> entry : successCoCounts.entrySet()) {
            Long costCenterId = entry.getKey();
            Integer count = getResultManager().getSuccessCoCounts().computeIfAbsent(costCenterId, s -> 0);
            count += entry.getValue();
            getResultManager().getSuccessCoCounts().put(costCenterId, count);
        }
    }

    /**
     * 获取期末强制完工的成本对象，其余情况返回空集合。
     */
    private Set<Long> loadFinishedCostObject() {
        // Force-finished cost objects are looked up only for material calc type "1"; otherwise an
        // empty set is returned, which keeps the contains check in addTotalRow safe.
        if ("1".equals(getContext().getInputArgs().getMatCalType()))
            return getFinishedCostobject();
        else
            return new HashSet<>(10);
    }

    /**
     * 根据会计期间和核算组织获取已触发期末强制完工的所有成本对象。
     *
     * @return Set<Long> 期间和核算组织下已触发期末强制完工的所有成本对象
     */
    private Set<Long> getFinishedCostobject() {
        // Selects audited planned output bills for this batch's cost objects whose closedatetime
        // falls from the start date up to, but not including, midnight after the end date.
        QFilter plannedoutputFilter = new QFilter("billstatus", "=", "C"); //默认加审核的状态
        plannedoutputFilter.and(new QFilter("accountorg", "=", args.getOrgId()));
        plannedoutputFilter.and(new QFilter("costobject", "in", getSingleBatchContext().getMainSideCostObjectIds()));  //成本对象过滤
        // For example, an end date at 15:30 is trimmed to 00:00 that day and then moved 24 hours
        // later, so closes at any time on the end day are included.
        Date endDate = trimDate(args.getEndDate());
        endDate = DateUtils.addHours(endDate,24);  //截止日期取次日零点
        plannedoutputFilter.and(new QFilter("closedatetime", "<", endDate)); //强制完工时间早于截止日期次日零点
        //强制完工时间不早于开始日期
        plannedoutputFilter.and(new QFilter("closedatetime", ">=", args.getStartDate()));
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) { //增加生产组织过滤
            plannedoutputFilter.and(new QFilter("manuorg", "in", args.getManuOrgIds()));
        }
        // 如果成本中心为空，则默认选择所有
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            plannedoutputFilter.and("costcenter", "in", args.getCostCenterIds()); //成本中心过滤
        }
        try (DataSet plannedoutputData = QueryServiceHelper.queryDataSet("getplan", "cad_plannedoutputbill",
                "costobject.id costobjectid,closestatu,billstatus,closedatetime", plannedoutputFilter.toArray(), null)) {
            // Collects costobject.id values, which addTotalRow compares with the key's cost object
            // id.
            final Set<Long> allcostObject = new HashSet<>(16);
            for (Row row : plannedoutputData) {
                //跳过已审核但未强制完工的单据，以及强制完工时间晚于截止日期的单据
                if ((!row.getBoolean("closestatu") && "C".equals(row.getString("billstatus")))||( row.getBoolean("closestatu") && row.getDate("closedatetime").after(endDate))) {
                    continue;
                }
                allcostObject.add(row.getLong("costobjectid"));
            }
            return allcostObject;
        }
    }

    private static Date trimDate(Date date) {
        // Zeroes the time of day in the JVM's default time zone, leaving the date part unchanged.
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);
        ca.set(Calendar.MILLISECOND, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        return ca.getTime();
    }
}
