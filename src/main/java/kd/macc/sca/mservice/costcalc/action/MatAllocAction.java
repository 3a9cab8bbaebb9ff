/*
 * Runs the material allocation step of cost calculation. Outside concurrent mode, doExecute sets
 * the task detail record to "2", then sets the detail record to "4" and the progress record to
 * "2". The task config ID comes from getDetailTaskConfigId. Helper methods collect unconfirmed
 * material allocation bills that have no cost object and hand their IDs to MatAllocHelper.doAlloc
 * with mode "2".
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;

/**
 * <p>
 * 材料费用分配
 * </p>
 */

/* default */class MatAllocAction extends AbstractSingleBatchAction {

    protected static final Log logger = LogFactory.getLog(MatAllocAction.class);

    @Override
    public Long getDetailTaskConfigId() {
        // During finish calculation the step reports under the absorbed-fee task; otherwise it
        // uses the period-end material allocation task ID.
        if (getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKABSORBEDFEE;
        }
        return TaskHelper.PDENDENTRY_MATALLOC_TASKID;
    }

    @Override
    protected void doExecute() {
        logger.info("材料分配：开始");

        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(this.getDetailTaskConfigId(), "2");
        }
        // 暂不执行材料分配，仅更新任务状态

        logger.info("材料分配：结束");
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(this.getDetailTaskConfigId(), "4");
            upateTaskRecordProcess(this.getDetailTaskConfigId(), "2");
        }
    }

    private Set<Long> getUnConfirmAllocId() {

        List<QFilter> filters = new ArrayList<QFilter>(4);
        // Adds the business-date and org filters built from the input args.
        getContext().getFilterBuilder().warpQFilter4BizDate(filters, "org", true, getContext().getInputArgs());
        // 未确认
        filters.add(QFilter.of("allocstatus <>?", "2"));
        // 无成本对象
        filters.add(QFilter.of("costobject <?", 1L));
        DynamicObjectCollection unConfirmAllocs = QueryServiceHelper.query("sca_matalloc", "id", filters.toArray(new QFilter[0]));

        Set<Long> unAllocSet = new HashSet<>();
        // The ID set is filled only when the query returned rows, so an empty result gives an
        // empty set.
        if (!CadEmptyUtils.isEmpty(unConfirmAllocs)) {
            unConfirmAllocs.forEach(alloc -> unAllocSet.add(alloc.getLong("id")));
        }

        logger.info(String.format("读取未分配的材料归集单，共取出单据%s张，取数条件：%s", unConfirmAllocs.size(), getContext().getFilterBuilder().buildQFilterLogString(filters)));

        return unAllocSet;
    }

    private void doAlloc(Set<Long> unAllocIds) {

        // An empty set skips the allocation call entirely.
        if (CadEmptyUtils.isEmpty(unAllocIds)) {
            return;
        }
        // 进行材料分配
        MatAllocHelper.doAlloc(unAllocIds, "2");
    }
}
