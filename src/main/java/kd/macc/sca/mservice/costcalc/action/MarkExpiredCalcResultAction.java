/*
 * Marks earlier cost calculation results in this batch's cost-object scope as expired. doExecute
 * reads the input args and the batch's cost object IDs, then queries the matching sca_calcresult
 * IDs. It overwrites their forgid column in one batched SQL update and adds the same IDs to the
 * batch result manager's expired set. When the context is not concurrent, the task detail record
 * is set to "2" before this work; afterwards the progress record is set to "2" and the detail
 * record to "4". Two more methods query cost confirmation bills with the same filter and delete
 * them by ID.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 *
 * 标记失效结果
 *
 */

/* default */class MarkExpiredCalcResultAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(MarkExpiredCalcResultAction.class);

    private static final String ALGO_KEY_LOAD_CALC_RESULT = "kd.macc.sca.mservice.costcalc.action.MarkExpiredCalcResultAction.loadCalcResult";
    private static final String ALGO_KEY_LOAD_COST_CONFIRM = "kd.macc.sca.mservice.costcalc.action.MarkExpiredCalcResultAction.loadCostConfirm";

    private static final String SQL_UPDATE_CALC_RESULT = "update t_sca_calcresult set forgid = ? where fid = ?";

    private CostCalcArgs args;
    private List<Object> costObjectIds;

    /**
     * Stays null until doExecute assigns the set from loadExpiredCalcResultIds; after that it is
     * never null, though it may be empty.
     */
    private Set<Long> expiredCalcResultIds = null;

    @Override
    protected void doExecute() {
        logger.info("清除历史数据：开始");
        // 读取参数
        this.args = getContext().getInputArgs();
        // 获取计算的成本对象范围
        costObjectIds = getSingleBatchContext().getCostObjectIds();

        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(FinshCalcCheck.CALCTASKCLEARCALCRES, "2");
        }

        // 读取需标记失效的成本计算单
        expiredCalcResultIds = loadExpiredCalcResultIds();
        expireCalcResult(expiredCalcResultIds);
        // The set is added even when empty, because expireCalcResult just returns for an empty set
        // and the addAll then changes nothing.
        getSingleBatchResultManager().getExpiredCalcResultIds().addAll(expiredCalcResultIds);

        if (!getContext().getIsConcurrency()) {
            upateTaskRecordProcess(FinshCalcCheck.CALCTASKCLEARCALCRES, "2");
            upateTaskRecordDetail(FinshCalcCheck.CALCTASKCLEARCALCRES, "4");
        }

        logger.info(String.format("清除历史数据：结束。共标记失效成本计算单 %s 张", expiredCalcResultIds.size()));
    }

    private Set<Long> loadExpiredCalcResultIds() {
        // 取数条件
        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, costObjectIds, true, true, true);
        // 取数
        Set<Long> ids = new HashSet<>();
        // Only the id column is selected, so row.getLong(0) reads it. The HashSet drops duplicate
        // IDs, and try-with-resources closes the DataSet even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_LOAD_CALC_RESULT, "sca_calcresult", "id",
                new QFilter[] { filter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        // Logs how many IDs were found together with the readable filter text, so the log shows
        // which scope was expired.
        logger.info(String.format("读取历史成本计算结果，共取出单据%s张，取数条件：\r\n %s", ids.size(), getContext().getFilterBuilder().buildQFilterLogString(filter)));
        return ids;
    }

    private void expireCalcResult(Set<Long> calcResultIds) {
        // Null or empty input returns before any SQL parameters are built, so no batch is sent.
        if (calcResultIds == null || calcResultIds.isEmpty()) {
            return;
        }

        // Each array holds the two placeholders in SQL order: forgid first, fid second. For IDs
        // {11, 12} this gives two arrays, (999999, 11) and (999999, 12).
        final List<Object[]> paramsList = new ArrayList<>(calcResultIds.size());

        for (Long id : calcResultIds) {
            SqlParameter[] params = new SqlParameter[2];
            // Every matching row's forgid is overwritten with the same constant 999999L.
            params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
            params[1] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }

        // t_sca_calcresult表按期间加分片hint
        try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult", new HintCondition[] {
                new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId())})){
            // Runs on the "cal" route while the sharding hint pins t_sca_calcresult to the input
            // period's fperiodid. Closing the context at the end of the try removes the hint.
            DB.executeBatch(new DBRoute("cal"), SQL_UPDATE_CALC_RESULT, paramsList);
        }
    }

    @SuppressWarnings("unused")
    private Set<Long> loadExpiredCostConfirmIds() {
        // 取数条件
        QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, costObjectIds, true, true, true);
        // The cost-center condition is added only when the list is non-null and non-empty;
        // otherwise the common filter alone decides the scope.
        if (args.getCostCenterIds() != null && !args.getCostCenterIds().isEmpty()) {
            filter.and(new QFilter("costcenter", "=", args.getCostCenterIds()));
        }
        // 取数
        Set<Long> ids = new HashSet<>();
        // Same read pattern as loadExpiredCalcResultIds, but against sca_costconfirm.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_LOAD_COST_CONFIRM, "sca_costconfirm", "id",
                new QFilter[] { filter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        logger.info(String.format("读取历史成本确认单，共取出单据%s张，取数条件：\r\n %s", ids.size(), getContext().getFilterBuilder().buildQFilterLogString(filter)));
        return ids;
    }

    @SuppressWarnings("unused")
    private void deleteCostConfirm(Set<Long> costConfirmIds) {

        // Null or empty input returns without loading entity metadata.
        if (costConfirmIds == null || costConfirmIds.isEmpty()) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_costconfirm");
        // Deletes through the entity service with the sca_costconfirm type, passing the IDs as an
        // Object array.
        DeleteServiceHelper.delete(dt, costConfirmIds.toArray());
    }
}
