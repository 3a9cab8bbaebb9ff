/*
 * Reads the absorbed-cost adjustment bills with status C for the current batch's cost objects and
 * period, sums their entry amounts by group, and writes each sum as a new entry of the batch's
 * calculation result. The groups are cost account, cost center, cost object, resource, element,
 * sub-element and data type. doExecute builds the query filters, getAbsorbAdjustRows streams the
 * bills into a two-level map keyed first by cost object and then by group key, and
 * handleAbsorbAdjust turns that map into result entries. The args field is assigned at the start
 * of doExecute and read by the later steps, so they only work when reached through it. Result
 * headers live in the batch result manager's map: a header that already exists for a cost object
 * is reused, and a new one is created only when it is missing.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CostAbsorbAdjustHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.groupkey.AbsorbAdjustGroupKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;

/**
 * 吸收成本调整单
 */
public class AbsorbAjustCalcAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(AbsorbAjustCalcAction.class);

    /**
     * Each bill entry is counted once under every code here, so one amount yields three result
     * entries that differ only in data type.
     */
    private static String dataTypes[] = new String[]{
        "1",
        "2",
        "3"
    };


    /**
     * Input arguments of the run; assigned at the start of doExecute and read when building
     * headers and entries.
     */
    CostCalcArgs args;

    @Override
    protected void doExecute() {
        args = this.getContext().getInputArgs();
        logger.info(String.format("吸收成本调整处理：开始，第 %s / %s批，共 %s 张",
            getSingleBatchContext().getCurrBatchSeq(),
            getSingleBatchContext().getBatchCount(),
            getSingleBatchContext().getCostObjectIds().size()));

        List<QFilter> filters = new ArrayList<>();

        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, args);
        getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "costobject", getSingleBatchContext().getCostObjectIds());
        filters.add(new QFilter("billstatus", "=", "C"));

        // 读取调整单
        Map<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> absorbAdjustRows = getAbsorbAdjustRows(filters);
        // 写结果
        handleAbsorbAdjust(absorbAdjustRows);
        logger.info("吸收成本调整计算结束");
    }


    /**
     * 汇总调整单数据
     */
    private void handleAbsorbAdjust(Map<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> absorbAdjustRows) {
        // Result headers are looked up by cost object id alone, so keys that differ only in org,
        // cost account or cost center share one header, which takes the cost center of the key met
        // first.
        for (Map.Entry<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> entry : absorbAdjustRows.entrySet()) {
            Long costObjectId = entry.getKey().getCostObjectId();
            CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults().get(costObjectId);
            if (calcResultHeader == null) {
                calcResultHeader = addNewCalcResultHeader(costObjectId, entry.getKey().getCostCenterId());
            }
            for (Map.Entry<AbsorbAdjustGroupKey, CalcResultEntryRow> absorbAdjustItem : entry.getValue().entrySet()) {
                // 写结果体
                AbsorbAdjustGroupKey absorbAdjustGroupKey = absorbAdjustItem.getKey();
                CalcResultEntryRow absorbEntryRow = absorbAdjustItem.getValue();
                // Each group becomes its own new entry on the header; it is not merged with
                // entries the header already holds.
                CalcResultEntryRow newEntry = calcResultHeader.addNew();
                newEntry.setCostObject(absorbAdjustGroupKey.getCostObjectId());
                newEntry.setProductType("C");
                newEntry.setElement(absorbAdjustGroupKey.getElementId());
                newEntry.setSubElement(absorbAdjustGroupKey.getSubElementId());
                newEntry.setResource(absorbAdjustGroupKey.getResourceId());
                newEntry.setCostLevel("2");
                newEntry.setCalcbasis("001");
                newEntry.setCalType(args.getMfgCalType());
                newEntry.setDataType(absorbAdjustGroupKey.getDataType());
                // The summed amount is rounded half-up to the currency amount scale, for example
                // 12.345 with scale 2 becomes 12.35; the unrounded sum stays in the group row.
                newEntry.setPdCurrAmount(absorbEntryRow.getPdCurrAmount().setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
                newEntry.setDiffType("2");
                // Copies the per-bill trace info collected while reading, so each result entry can
                // be traced back to the bill rows that fed it.
                newEntry.addAllTaskValInfos(absorbEntryRow, "PdCurrAmount");
            }
        }
    }

    /**
     * 创建新的结果头，放入结果集
     */
    private CalcResultHeader addNewCalcResultHeader(Long costObjectId, Long costCenterId) {
        CalcResultHeader calcResultHeader = new CalcResultHeader();
        // The header is registered in the shared result map before its fields are filled, so later
        // lookups for this cost object find it.
        getSingleBatchResultManager().getCalcResults().put(costObjectId, calcResultHeader);
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        calcResultHeader.setBillNo("NO." + System.currentTimeMillis());
        calcResultHeader.setOrg(args.getOrgId());
        calcResultHeader.setCostAccount(args.getCostAccountId());
        calcResultHeader.setCostCenter(costCenterId);
        calcResultHeader.setCurrency(args.getCurrencyId());
        calcResultHeader.setPeriod(args.getPeriodId());
        calcResultHeader.setCostObject(costObjectId);
        // The end-date helper may return a Date or a Calendar; any other result, or null, leaves
        // the business date unset.
        Object bizDate = TimeUtils.compareToEndDate(this.getContext().getInputArgs().getEndDate());
        if (bizDate != null) {
            if (bizDate instanceof Date) {
                calcResultHeader.setBizDate((Date)bizDate);
            } else if (bizDate instanceof Calendar) {
                calcResultHeader.setBizDate(((Calendar)bizDate).getTime());
            }
        }
        calcResultHeader.setBillStatus("A");
        calcResultHeader.setBizStatus("A");
        return calcResultHeader;
    }


    /**
     * 读出吸收成本调整单
     */
    private Map<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> getAbsorbAdjustRows(List<QFilter> filters) {
        Map<CostObjectKey, Map<AbsorbAdjustGroupKey, CalcResultEntryRow>> resultMap = new HashMap<>(16);
        String selectFields = "id,costobject,resource,entryentity.element as element,entryentity.subelement as subelement,entryentity.amount as amount,costcenter,costaccount,org";
        int rowCount = 0;
        // The DataSet is closed by try-with-resources even if reading fails; each row is one
        // entryentity line carrying its bill's header fields.
        try (DataSet ds = QueryServiceHelper.queryDataSet(CostAbsorbAdjustHelper.class.getName(), "sca_absorbadjust", selectFields, filters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                rowCount++;
                BigDecimal amount = row.getBigDecimal("amount");
                CostObjectKey costObjectKey = new CostObjectKey(row.getLong("org"), row.getLong("costaccount"), row.getLong("costcenter"), row.getLong("costobject"));
                // The outer map is created per cost object key on first use, and the inner map
                // groups that object's lines.
                Map<AbsorbAdjustGroupKey, CalcResultEntryRow> absorbMap = resultMap.computeIfAbsent(costObjectKey, s -> new HashMap<>());
                for (String dataType : dataTypes) {
                    AbsorbAdjustGroupKey key = buildGroupKey(row, dataType);
                    // Rows with the same grouping fields accumulate into one entry row: two bill
                    // lines of 100 and 50 give 150 under each of the three data types.
                    CalcResultEntryRow adjustEntryRow = absorbMap.computeIfAbsent(key, s -> new CalcResultEntryRow());
                    adjustEntryRow.addPdCurrAmount(amount);
                    // 任务跟踪信息
                    adjustEntryRow.addTaskValInfo("sca_absorbadjust", row.getLong("id").toString(), "amount", "PdCurrAmount", amount);
                }
            }
        }
        // Logs how many entry lines were read together with the filter text.
        logger.info(String.format("读取吸收调整单，共取出数据%s行，取数条件：\r\n %s", rowCount, getContext().getFilterBuilder().buildQFilterLogString(filters)));
        return resultMap;
    }

    /**
     * 创建吸收成本调整单分组KEY
     *
     */
    private AbsorbAdjustGroupKey buildGroupKey(Row row, String dataType) {
        // The group key leaves out org, which the outer cost object key already carries.
        return new AbsorbAdjustGroupKey(row.getLong("costaccount"), row.getLong("costcenter"), row.getLong("costobject")
            , row.getLong("resource"), row.getLong("element"), row.getLong("subelement"), dataType);
    }
}
