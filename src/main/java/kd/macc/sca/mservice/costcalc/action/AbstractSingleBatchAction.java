/*
 * Supports actions that run inside one calculation batch. The context and result manager are taken
 * from the batch's SingleBatchContext and SingleBatchResultManager wrappers instead of the
 * parent's fields, so those wrappers must be set first. Progress is tracked against the batch's
 * process budget: each step adds a fixed share, and the last step adds whatever remains. The total
 * is stored in the batch context, then reported to the task recorder.
 */
package kd.macc.sca.mservice.costcalc.action;

import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * 单批次动作
 */
abstract class AbstractSingleBatchAction extends AbstractCalcAction implements ISingleBatchAction {

    private SingleBatchContext singleBatchContext;
    private SingleBatchResultManager singleBatchResultManager;

    @Override
    public CostCalcContext getContext() {
        return getSingleBatchContext().getContext();
    }

    @Override
    public CostCalcResultManager getResultManager() {
        return getSingleBatchResultManager().getResultManager();
    }

    @Override
    public SingleBatchContext getSingleBatchContext() {
        return singleBatchContext;
    }

    @Override
    public void setSingleBatchContext(SingleBatchContext singleBatchContext) {
        this.singleBatchContext = singleBatchContext;
    }

    @Override
    public SingleBatchResultManager getSingleBatchResultManager() {
        return singleBatchResultManager;
    }

    @Override
    public void setSingleBatchResultManager(SingleBatchResultManager singleBatchResultManager) {
        this.singleBatchResultManager = singleBatchResultManager;
    }

    /**
     * For example, a finish calculation with batchProcess 20 has a unit of 20/6 = 3. Five steps
     * add 15, and the cost-confirm step adds 20 - 15 = 5, so the total reaches exactly 20.
     */
    protected void upateTaskRecordProcess(long detailTaskConfigId, String status) {
        // 更新计算进度
        int batchProcess = this.singleBatchContext.getBatchProcess();
        // Once the used progress reaches the budget, later calls return early and update neither
        // the recorder nor the report.
        if (this.singleBatchContext.getUseProcess() >= this.singleBatchContext.getBatchProcess()) {
            return;
        }
        int currProcess = 0;
        if (getContext().isFinishCalc()) {
            // 完工入库处理向导
            int uintprocess = batchProcess / 6;
            if (detailTaskConfigId == FinshCalcCheck.CALCTASKGENCOSTCONFIRM) {
                // 最后一步会把剩余的进度都加上
                currProcess = batchProcess - this.singleBatchContext.getUseProcess();
            } else {
                currProcess = uintprocess;
            }
        } else {
            // 期间计算向导
            int uintprocess = batchProcess / 7;
            // The cost-center calculation step is the last period-end step, so it takes up the
            // remainder left by integer division by 7.
            if (detailTaskConfigId == TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID) {
                currProcess = batchProcess - this.singleBatchContext.getUseProcess();
            } else {
                currProcess = uintprocess;
            }
        }
        this.singleBatchContext.setUseProcess(this.singleBatchContext.getUseProcess() + currProcess);

        // 更新父进度
        this.getResultManager().getTaskRecorder().upateTaskRecord(currProcess > 0 ? currProcess : 0, status, getContext().getCurrentBatch(), getContext().getTotalBatch(),getResultManager().getCheckResultId());

        // 更新计算进度明细汇总报表
        if (currProcess > 0) {
            int checkWay = this.getContext().getInputArgs().getCheckWay();
            this.getResultManager().getTaskRecorder().updateAndSaveCalcReport(checkWay);
        }
    }

    /**
     * 更新子进度状态
     *
     */
    protected void upateTaskRecordDetail(long taskConfigDetailId, String status) {
        // Sets only the status of a sub-step and leaves the batch progress budget unchanged.
        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status, getContext().getCurrentBatch(), getContext().getTotalBatch());
    }
}
