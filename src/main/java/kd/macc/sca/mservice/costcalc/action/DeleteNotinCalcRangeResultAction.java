/*
 * Clears out what earlier cost calculations left behind for cost objects the current run no longer
 * covers. doExecute does this only on the first batch and only when the run is not a source
 * update. It collects cost objects that have calculation results for the same org, cost account
 * and period but are not in this run's cost object list, and drops those already settled. It then
 * marks their calculation results as expired and deletes their unconfirmed cost confirmation
 * bills. The expired result IDs are also added to the result manager's expired set, the same
 * getter DeleteExpiredCalcResultAction reads its delete list from.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

public class DeleteNotinCalcRangeResultAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(DeleteNotinCalcRangeResultAction.class);

    private static final String ALGO_KEY_PRE = DeleteNotinCalcRangeResultAction.class.getCanonicalName();

    /**
     * Batch SQL run by expireCalcResult. The first placeholder takes the new org value and the
     * second the result ID, matching the order of each SqlParameter pair built there.
     */
    private static final String SQL_UPDATE_CALC_RESULT = "update t_sca_calcresult set forgid = ? where fid = ?";



    /**
     * Input arguments, assigned at the start of doExecute. Every private loader reads this field,
     * so the loaders must run after that assignment.
     */
    private CostCalcArgs args;



    @Override
    protected void doExecute() {
        args = getContext().getInputArgs();
        // A source update returns right away, so none of the cleanup below runs for it.
        if (args.getIsSourceUpdate()){//非源头更新时才需要执行重算失效删除逻辑
            return;
        }
        // Later batches skip the whole block, so the cleanup happens once per run even when the
        // cost objects are split over several batches.
        if (getSingleBatchContext().getCurrBatchSeq() == 1) { // 第一批次负责删除
            Set<Long> costObjectIds = loadOtherCostObjectIds();//获取未结算的核算对象
            if (costObjectIds.isEmpty()) {
                logger.info("DeleteNotinCalcRangeResultAction-无失效的计算结果表数据");
                return;
            }
            //成本核算对象已结算
            QFilter costAccountFilter = new QFilter("costaccount", "=", args.getCostAccountId())
                    .and("costobject", "in", costObjectIds)
                    .and("bizstatus", "=", "B");
            // Cost objects whose cad_costobjectaccount record for this cost account has bizstatus
            // B count as settled. Their results and bills are left untouched.
            DataSet closeCostObjectDs = QueryServiceHelper.queryDataSet("costobjectaccount",
                    "cad_costobjectaccount", "costobject", costAccountFilter.toArray(), null);
            Set<Long> settleCostobjectIds = ScaCalcHelper.getLongIdSetFromDs(closeCostObjectDs, "costobject",false);

            // Example: earlier results cover cost objects 1, 2 and 3 and this run calculates 2,
            // which gives {1, 3}. If 3 is settled, only 1 remains and is cleaned up.
            costObjectIds.removeAll(settleCostobjectIds);
            if(costObjectIds.isEmpty()){
                logger.info("DeleteNotinCalcRangeResultAction-无失效的计算结果表数据");
                return;
            }
            logCostobjectId(costObjectIds);
            Set<Long> resultIds = loadExpiredCalcResultIds(costObjectIds);
            if (!resultIds.isEmpty()) {
                // Results are first updated by SQL, not deleted. They are then queued in the
                // expired set, so whichever action reads that set can delete them.
                expireCalcResult(resultIds);//失效更新
                for (Long resultId : resultIds) {
                    getSingleBatchResultManager().getExpiredCalcResultIds().add(resultId);
                }
            }
            // Bills are looked up by the full remaining cost object set, not only by those cost
            // objects that had a result found above.
            Set<Long> unConfirmBillIds = loadUnConfirmBillIds(costObjectIds);
            if (!unConfirmBillIds.isEmpty()) {
                Object[] pks = unConfirmBillIds.toArray();
                MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_costconfirm");
                DeleteServiceHelper.delete(dt, pks);
                logger.info(String.format("删除未确认的成本确认单 %s 张 : %s",
                        unConfirmBillIds.size(), StringUtils.join(pks, ",")));
            }
        }
    }

    /**
     * Writes the IDs as comma-separated text and starts a new log line each time the buffer passes
     * 2000 characters, so a long list is split over several entries. The final line is written
     * even when the buffer is empty at that point.
     */
    private void logCostobjectId(Set<Long> costObjectIds) {
        StringBuilder sb = new StringBuilder();
        for(Long id:costObjectIds){
            sb.append(id).append(",");
            if(sb.length() > 2000){
                logger.info(String.format("DeleteNotinCalcRangeResultAction-失效的成本核算对象id:%s", sb.toString()));
                sb = new StringBuilder();
            }
        }
        logger.info(String.format("DeleteNotinCalcRangeResultAction-失效的成本核算对象id:%s", sb.toString()));
    }

    /**
     * Queries sca_calcresult for results of this org, cost account and period with bizstatus A.
     * The query is narrowed by cost centers when any are given and by manuorg when one is set.
     * Each cost object outside this run's list is kept, and duplicates across several result bills
     * collapse in the set.
     */
    private Set<Long> loadOtherCostObjectIds() {
        Set<Long> otherCostObjectIds = new HashSet(); // 之前作业计算范围内的核算对象（即计算结果包含的）
        QFilter orgFilter = new QFilter("org", "=", args.getOrgId());
        orgFilter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
        orgFilter.and(new QFilter("period", "=", args.getPeriodId()));
        orgFilter.and(new QFilter("bizstatus", "=", "A"));
        if (!CollectionUtils.isEmpty(args.getCostCenterIds())) {
            orgFilter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }
        // A null, zero or negative manuOrgId adds no manuorg condition.
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            orgFilter.and(new QFilter("costobject.manuorg", "=", args.getManuOrgId()));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadOtherCostObjectIds"),
                "sca_calcresult", "billno, costobject", new QFilter[]{orgFilter}, null)) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                Long costObjectId = row.getLong("costobject");
                // Cost objects in this run are excluded, so only ones outside the current range
                // are treated as stale.
                if (!args.getCostObjectIds().contains(costObjectId)) { // 需要排除本次计算的核算对象
                    otherCostObjectIds.add(costObjectId);
                }
            }
        }
        logger.info(String.format(
                "获取未结算的成本核算对象（从计算结果单取，排除本次成本计算会包含的核算对象），共取出 %s 张，取数条件：\r\n %s",
                otherCostObjectIds.size(), this.getContext().getFilterBuilder().buildQFilterLogString(orgFilter)));
        return otherCostObjectIds;
    }

    /**
     * Builds the shared calc-result filter for the given cost objects and adds the cost center
     * restriction when one is present. It collects the matching sca_calcresult IDs by reading the
     * first selected column, which is id.
     */
    private Set<Long> loadExpiredCalcResultIds(Set<Long> costObjectIds) {
        QFilter filter = this.getContext().getFilterBuilder().buildCalcResultCommonFilter(this.args, new ArrayList(costObjectIds), true, true, true);
        if (!CollectionUtils.isEmpty(args.getCostCenterIds())) {
            filter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }
        Set<Long> ids = new HashSet();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE, "sca_calcresult", "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        logger.info(String.format("读取失效的成本计算结果，共取出单据%s张，取数条件：\r\n %s", ids.size(), this.getContext().getFilterBuilder().buildQFilterLogString(filter)));
        return ids;
    }

    /**
     * 在非源头更新才需要执行
     * 只删除当期的未确认单。
     */
    private Set<Long> loadUnConfirmBillIds(Set<Long> costObjectIds) {
        // An empty set returns an empty result without querying.
        if (costObjectIds.isEmpty()) {
            return new HashSet(0);
        }
        QFilter filter = this.getContext().getFilterBuilder().buildCalcResultCommonFilter(this.args, new ArrayList(costObjectIds), true, true, true);
        if (!args.getCostCenterIds().isEmpty()) {
            filter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }
        // Only bills with bizstatus A are picked, so bills in any other status survive.
        filter.and(new QFilter("bizstatus", "=", "A"));
        Set<Long> ids = new HashSet();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadUnConfirmBillIds"),
                "sca_costconfirm", "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        logger.info(String.format("读取当期未确认失效的成本确认单%s张，待删除，取数条件：\r\n %s", ids.size(), this.getContext().getFilterBuilder().buildQFilterLogString(filter)));
        return ids;
    }

    /**
     * Sets forgid to the fixed value 999999 on each given calc result row in one batch, instead of
     * deleting the rows. An empty or null set does nothing.
     */
    private void expireCalcResult(Set<Long> calcResultIds) {
        if (calcResultIds == null || calcResultIds.isEmpty()) {
            return;
        }
        List<Object[]> paramsList = new ArrayList(calcResultIds.size());

        for (Long id : calcResultIds) {
            SqlParameter[] params = new SqlParameter[]{
                    new SqlParameter("org", Types.BIGINT, 999999L),
                    new SqlParameter("id", Types.BIGINT, id)
            };
            paramsList.add(params);
        }
        // The sharding hint on fperiodid equal to the run's period routes the update to that
        // period's data. try-with-resources closes the hint, so it applies only to this batch
        // execution.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult",
                new HintCondition[]{new HintCondition("fperiodid", "=", this.getContext().getInputArgs().getPeriodId())})) {
            DB.executeBatch(new DBRoute("cal"), SQL_UPDATE_CALC_RESULT, paramsList);
        }

    }

    private void deleteNotVoucher(Set<Long> costObjectIds) {
        QFilter filter = this.getContext().getFilterBuilder().buildCalcResultCommonFilter(args, new ArrayList(costObjectIds), true, true, true);

        filter.and("vouchernum", "=", " ");
        Set<Long> ids = new HashSet();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".deleteNotVoucher"),
                "sca_resourceabsorb", "id",  filter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        if(!ids.isEmpty()){
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_resourceabsorb"),ids.toArray());
        }
        logger.info(String.format("删除无凭证的资源费用吸收成本单 %s 张，删除条件：\r\n %s", ids.size(), this.getContext().getFilterBuilder().buildQFilterLogString(filter)));
    }

}
