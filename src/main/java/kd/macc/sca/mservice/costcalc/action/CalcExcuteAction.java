/*
 * Builds the ordered chain of single-batch cost-calculation steps for the context's task type and
 * runs it over batches of cost-object ids. executeBatch walks the split lists in sequence inside a
 * caller-supplied context and result manager, giving each batch its own SingleBatchContext,
 * SingleBatchResultManager and progress share. executeTask builds a fresh concurrent context,
 * attaches the loaded calculation report header and runs exactly one batch, taking its sequence
 * and progress from the task parameters. Both paths hand every action the same batch context and
 * result manager before calling execute, so the steps run in the order createActions lists them.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.task.CalcTaskActionParam;

/**
 * 按任务类型组装并执行分批计算步骤
 */
public class CalcExcuteAction {

    private static final Log logger = LogFactory.getLog(CalcExcuteAction.class);

    /**
     * @param manuOrg    制造主体id,为空时不设置
     * @param batchCount 分批批次
     * @param batchParamArr 进度参数：[0]为累计的小数余量，[1]为每批进度
     */
    public void executeBatch(List<List<Object>> splitLists, Long manuOrg, int batchCount, int batchSize, CostCalcContext context,
                             CostCalcResultManager resultManager, Float[] batchParamArr) {
        // A null organisation leaves whatever manufacturing organisation the input arguments
        // already hold.
        if(manuOrg!=null){
            context.getInputArgs().setManuOrgId(manuOrg);
        }
        for (int i = 0; i < splitLists.size(); ++i) {
            // A new list of action instances is created for every batch, so no action object is
            // reused across batches.
            List<ISingleBatchAction> actions = createActions(context);
            SingleBatchContext singleBatchContext = new SingleBatchContext(context);
            singleBatchContext.setBatchCount(batchCount);
            singleBatchContext.setCurrBatchSeq(i + 1);
            singleBatchContext.setBatchSize(batchSize);
            singleBatchContext.setCostObjectIds(splitLists.get(i));
            // This call updates batchParamArr[0], so batches must be processed in order for the
            // carried fraction to add up correctly.
            singleBatchContext.setBatchProcess(getCurrBatchProcess(batchParamArr));
            SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);
            logger.info(String.format("分批计算：开始第%s批(共%s批)，%s张", singleBatchContext.getCurrBatchSeq(),
                    singleBatchContext.getBatchCount(), singleBatchContext.getCostObjectIds().size()));

            //记录分批进度
            context.setCurrentBatch(context.getCurrentBatch() + 1);

            // Steps run strictly in list order, and each step is bound to this batch's context and
            // result manager before it executes.
            for (ISingleBatchAction action : actions) {
                action.setSingleBatchContext(singleBatchContext);
                action.setSingleBatchResultManager(singleBatchResultManager);
                action.execute();
            }

        }
    }

    /**
     * Adds the per-batch progress to the carried fraction, returns the whole part and stores the
     * remainder back into the array. For example, with {0.5, 2.25} the sum is 2.75, so the method
     * returns 2 and stores 0.75; the next call sums to 3.0, returns 3 and stores 0. Both elements
     * are unboxed, so neither may be null.
     */
    private static int getCurrBatchProcess(Float[] batchParamArr){
        float process = batchParamArr[0];
        process += batchParamArr[1];
        int currP = (int)process;
        process -= (float)currP;
        batchParamArr[0] = process;
        return currP;
    }

    /**
     * Runs a single batch for a distributed task, building its context from the task parameters
     * instead of reusing a caller's context.
     */
    public void executeTask(List<Object> costObjectList, Long manuOrg, CalcTaskActionParam params) {
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(params.getInputArgs());
        context.setTaskType(params.getTaskType());
        context.setIsConcurrency(true);

        CostCalcResultManager resultManager = new CostCalcResultManager();
        IDataEntityType rptHeadType = CalcReportHeader.getDataEntityType();
        // If no report header is found for the id, the result manager is left without a
        // calculation report.
        Object[] rptObjs = BusinessDataServiceHelper.load(new Object[] { context.getInputArgs().getCalcReportId() }, rptHeadType);
        if (rptObjs != null && rptObjs.length > 0) {
            CalcReportHeader calcRpt = (CalcReportHeader)rptObjs[0];
            resultManager.setCalcReport(calcRpt);
        }

        if(manuOrg!=null){
            context.getInputArgs().setManuOrgId(manuOrg);
        }

        //封装action
        List<ISingleBatchAction> actions = createActions(context);
        SingleBatchContext singleBatchContext = new SingleBatchContext(context);
        //清空当量和对象信息缓存
        singleBatchContext.getEquivalentMap().clear();
        singleBatchContext.getObjectInfosMap().clear();
        singleBatchContext.setCostObjectIds(costObjectList);
        singleBatchContext.setCurrBatchSeq(params.getCurrBatchSeq());
        singleBatchContext.setBatchCount(params.getBatchCount());
        singleBatchContext.setBatchProcess(params.getBatchProcess());
        SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);

        for (ISingleBatchAction action : actions) {
            action.setSingleBatchContext(singleBatchContext);
            action.setSingleBatchResultManager(singleBatchResultManager);
            action.execute();
        }

    }


    /**
     * FinishCalc and RealtimeFinishCalc get eight steps. PeriodEndCalc additionally deletes
     * unconfirmed bills before summing, computes unabsorbed manufacturing fees after summing, and
     * saves finish differences and deletes out-of-range results after saving. It has no
     * cost-confirmation step. Any other task type yields an empty list, so nothing executes.
     */
    private List<ISingleBatchAction> createActions(CostCalcContext context) {

        List<ISingleBatchAction> actions = new ArrayList<>(10);
        switch (context.getTaskType()) {
            case FinishCalc:
            case RealtimeFinishCalc:
                actions.add(new MarkExpiredCalcResultAction());
                actions.add(new MatAllocAction());
                actions.add(new MatCalcAction());
                actions.add(new MfgFeeCalcAction());
                actions.add(new MatFinalCalcAction());
                actions.add(new SumAction());
                actions.add(new SaveCalcResultAction());
                actions.add(new CreateCostConfirmAction());
                break;
            case PeriodEndCalc:
                actions.add(new MarkExpiredCalcResultAction());
                actions.add(new MatAllocAction());
                actions.add(new MatCalcAction());
                actions.add(new MfgFeeCalcAction());
                actions.add(new MatFinalCalcAction());
                actions.add(new DeleteUnConfirmBillAction());
                actions.add(new SumAction());
                actions.add(new MfgUnAbsorbFeeCalcAction());
                actions.add(new SaveCalcResultAction());
                actions.add(new SaveFinishDiffAction());
                actions.add(new DeleteNotinCalcRangeResultAction());
                break;
            default:
                break;
        }
        return actions;
    }
}
