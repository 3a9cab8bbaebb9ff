/*
 * Deletes the unconfirmed cost confirmation bills for the cost objects of the current batch.
 * doExecute captures the input args and filter builder from the context, and loadUnConfirmBillIds
 * uses both to build a filter and query bill IDs. The IDs found are deleted in one synchronous
 * call and logged. An empty result only logs a zero count.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;

/**
 * 删除未确认的成本确认单
 * 1.加载需删除的成本确认单ID列表
 * 2.删除
 */

class DeleteUnConfirmBillAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(DeleteUnConfirmBillAction.class);

    /**
     * Both fields are set at the start of doExecute and must be set before loadUnConfirmBillIds
     * runs, because it reads them.
     */
    private CostCalcArgs args;

    private CostCalcFilterBuilder filterBuilder;

    @Override
    protected void doExecute() {
        args = this.getContext().getInputArgs();
        filterBuilder = getContext().getFilterBuilder();

        Set<Long> unConfirmBillIds = loadUnConfirmBillIds();
        if (!unConfirmBillIds.isEmpty()) {
            Object[] pks = unConfirmBillIds.toArray();
            MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_costconfirm");
            DeleteServiceHelper.delete(dt, pks);
            logger.info(String.format("删除未确认的成本确认单 %s 张 : %s",
                    unConfirmBillIds.size(), StringUtils.join(pks, ",")));
        } else {
            logger.info("删除未确认的成本确认单0张");
        }
    }

    private Set<Long> loadUnConfirmBillIds() {
        // Unlike DeleteNotinCalcRangeResultAction, the cost objects come from this batch's
        // SingleBatchContext, so each batch deletes bills only for its own cost objects. An empty
        // list skips the query.
        List<Object> costObjectIds = getSingleBatchContext().getCostObjectIds();
        if (costObjectIds.isEmpty()) {
            return new HashSet(0);
        }
        QFilter filter = filterBuilder.buildCalcResultCommonFilter(args, costObjectIds, true, true, true);
        // Only bills with bizstatus A are selected, and no cost center condition is added here.
        filter.and(new QFilter("bizstatus", "=", "A"));
        Set<Long> ids = new HashSet();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadUnConfirmBillIds"),
                "sca_costconfirm", "id", new QFilter[]{filter}, null);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        logger.info(String.format("读取当期未确认的成本确认单%s张，待删除，取数条件：\r\n %s", ids.size(), this.getContext().getFilterBuilder().buildQFilterLogString(filter)));
        return ids;
    }

}
