/*
 * Turns serialized calculation arguments into the older CalcDataArgs and works out which cost
 * objects finished in a period. getFinishedCostObject collects cost objects from audited planned
 * output bills that were closed inside the period, leaving out the listed split and merge source
 * bill types. It then removes the ones already settled in the cost account. Period bounds come
 * from PeriodHelper, and ScaCalcHelper reads the settled ids from the second query.
 */
package kd.macc.sca.algox.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 完工产品结算辅助类
 */
public class FinishCalcHelper {

    private static final Log logger = LogFactory.getLog(FinishCalcHelper.class);

    /**
     * 拆分、合并生成的计划产量单不作为关闭依据
     */
    private static final String[] EXCLUDE_SRC_BILL_TYPES = new String[]{"pom_xmftorderlog", "om_xmftorderlog",
            "pom_mftorder_splitlog", "om_mftorder_splitog"};

    /**
     * 生成旧版本 CalcDataArgs 参数：把新版 CostCalcArgs 的 JSON 按属性逐项转换
     *
     * @param costCalcArgsJson CostCalcArgs 序列化后的 JSON
     * @return 旧版本计算参数
     */
    public static CalcDataArgs getCalcDataArgs(String costCalcArgsJson) {
        CalcDataArgs dataArgs = new CalcDataArgs();
        // The JSON keys follow the CostCalcArgs property names. A key that is missing gives a null
        // for that setter rather than an error.
        JSONObject json = JSONObject.parseObject(costCalcArgsJson);
        dataArgs.setOrgId(json.getLong("orgId"));
        dataArgs.setCostAcctId(json.getLong("costAccountId"));
        dataArgs.setPeriodId(json.getLong("periodId"));
        dataArgs.setCurrencyId(json.getLong("currencyId"));
        dataArgs.setCheckResultId(json.getLong("checkResultId"));
        dataArgs.setEndDate(json.getDate("endDate"));
        // Cost centers are set only when the array has entries, so an empty array leaves whatever
        // CalcDataArgs holds by default.
        List<Long> costCenterIds = toLongList(json.getJSONArray("costCenterIds"));
        if (!costCenterIds.isEmpty()) {
            dataArgs.setCostCenterIds(costCenterIds);
        }
        List<Long> costObjectIds = toLongList(json.getJSONArray("costObjectIds"));
        // The ids are copied into a HashSet, so duplicate ids in the JSON collapse into one.
        dataArgs.setCostObjects(new HashSet<>(costObjectIds));
        return dataArgs;
    }

    /**
     * 获取当前期间的成本核算范围：本核算组织内，计划产量单已关闭且关闭时间在本期内、并且在本成本账簿下尚未结算的成本核算对象。
     *
     * @param args 计算参数，只用到核算组织、成本账簿、期间
     * @return 成本核算对象id
     */
    public static Set<Long> getFinishedCostObject(CalcDataArgs args) {
        Set<Long> costObjectIds = new HashSet<>(16);
        // Without an org or a period there is nothing to scope, so an empty set comes back and no
        // query runs.
        if (CadEmptyUtils.isEmpty(args.getOrgId()) || CadEmptyUtils.isEmpty(args.getPeriodId())) {
            return costObjectIds;
        }
        Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(args.getPeriodId());
        // Both bounds are used in the filter below, so a period that lacks either date also gives
        // an empty scope.
        if (periodDates == null || periodDates[0] == null || periodDates[1] == null) {
            logger.info(String.format("期间%s不存在或没有起止日期，完工结算范围为空", args.getPeriodId()));
            return costObjectIds;
        }
        // 关闭时间早于期间结束日期的次日零点
        Date endDate = nextDayStart(periodDates[1]);
        QFilter filter = new QFilter("accountorg", "=", args.getOrgId());
        filter.and("billstatus", "=", "C");
        filter.and("closestatu", "=", Boolean.TRUE);
        filter.and("closedatetime", ">=", periodDates[0]);
        // The range is half-open, [period start, day after period end at 00:00). A bill closed at
        // any time on the last day is therefore included, even if the stored end date carries a
        // time of day.
        filter.and("closedatetime", "<", endDate);
        filter.and("srcbilltype", "not in", EXCLUDE_SRC_BILL_TYPES);
        try (DataSet ds = QueryServiceHelper.queryDataSet("FinishCalcHelper.getFinishedCostObject",
                "cad_plannedoutputbill", "costobject", filter.toArray(), null)) {
            // Rows with an empty cost object are skipped. The set removes duplicates when several
            // bills point to the same object.
            for (Row row : ds) {
                Long costObjectId = row.getLong("costobject");
                if (!CadEmptyUtils.isEmpty(costObjectId)) {
                    costObjectIds.add(costObjectId);
                }
            }
        }
        // Without a cost account the settled-state check cannot be scoped, so the unfiltered
        // closed set is returned as is.
        if (costObjectIds.isEmpty() || CadEmptyUtils.isEmpty(args.getCostAcctId())) {
            return costObjectIds;
        }
        // 排除本成本账簿下已结算的成本核算对象
        QFilter settleFilter = new QFilter("costaccount", "=", args.getCostAcctId());
        settleFilter.and("bizstatus", "=", "B");
        settleFilter.and("costobject", "in", costObjectIds);
        try (DataSet settleDs = QueryServiceHelper.queryDataSet("FinishCalcHelper.getSettledCostObject",
                "cad_costobjectaccount", "costobject", settleFilter.toArray(), null)) {
            // Passing false iterates the data set directly; the try block closes it afterwards.
            costObjectIds.removeAll(ScaCalcHelper.getLongIdSetFromDs(settleDs, "costobject", false));
        }
        logger.info(String.format("当前期间的完工结算范围：核算组织%s，成本账簿%s，期间%s，共%s个成本核算对象", args.getOrgId(),
                args.getCostAcctId(), args.getPeriodId(), costObjectIds.size()));
        return costObjectIds;
    }

    /**
     * Truncates to midnight and then adds one day in the default time zone. Calendar carries month
     * and year over, so the last day of a month becomes the first of the next.
     */
    private static Date nextDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Each element is cast to Number and narrowed with longValue, so any fractional part is
     * truncated.
     */
    private static List<Long> toLongList(JSONArray array) {
        List<Long> values = new ArrayList<>();
        for (Object value : array) {
            values.add(((Number) value).longValue());
        }
        return values;
    }
}
