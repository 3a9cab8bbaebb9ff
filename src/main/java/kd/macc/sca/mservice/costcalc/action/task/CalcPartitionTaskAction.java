/*
 * Splits a cost calculation run into background jobs and waits for them to finish. Cost objects
 * are grouped by manufacturing organization and cut into batches, and each batch is dispatched as
 * its own job. The shared input args get each organization's id just before that organization's
 * batches are serialized, and one float array carries fractional progress from batch to batch.
 * After dispatch, the method polls the scheduler's task table every five seconds, refreshing
 * progress records and the calculation report on each pass. It throws if any job ends failed,
 * timed out or aborted.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

public class CalcPartitionTaskAction {

	
	private static final Log logger = LogFactory.getLog(CalcPartitionTaskAction.class);
	public static final String TASK_STATUS_FAILED = "FAILED";
	/** 子任务未正常完成的状态：失败、超时、中止 */
	public static final String[] FAILED_TASK_STATUS = {TASK_STATUS_FAILED, "TIMEOUT", "ABORTED"};
	/**
	 * Holds every terminal status, FAILED, TIMEOUT and ABORTED among them, so the polling loop
	 * counts a failed job as done; failures are only looked for once all jobs are terminal.
	 */
	public static final Set<String> COMPLETED_TASK_STATUS = new HashSet<String>(16){
		
	private static final long serialVersionUID = 1L;

	{
			this.add("COMPLETED");
			this.add("FAILED");
			this.add("TIMEOUT");
			this.add("ABORTED");
			this.add("SKIP");
		}
	};

	/**
	 * 分批提交任务处理
	 * @param costCalcContext
	 * @param batchsize
	 * @param costCalcResultManager
	 */
	public void partitionTask(CostCalcContext costCalcContext, int batchsize,CostCalcResultManager costCalcResultManager) {
		long taskStartTime = System.currentTimeMillis();
		String taskName = null;
		
		// Completion costing and period-end costing differ in the job name used here and in the
		// progress steps updated further down.
		if(costCalcContext.isFinishCalc()) {
			taskName = ResManager.loadKDString("完工成本计算", "CalcPartitionTaskAction_0", "macc-sca-mservice", new Object[0]);
				
		}else {
			taskName = ResManager.loadKDString("期末成本计算", "CalcPartitionTaskAction_1", "macc-sca-mservice", new Object[0]);
		}
		
		Set<Long> manuOrgs = costCalcContext.getInputArgs().getManuOrgIds();
		
		Map<Long,List<Long>> manuOrgCostObjectsMap = new HashMap<>(16);
		
		Set<Long> costObjectList = costCalcContext.getInputArgs().getCostObjectIds();
		
		
		Map<Long,List<List<Object>>> manuOrgBatchMap = new HashMap<>(16);
		
		// With no organizations given, all cost objects go under key 0L, so 0L is later set as the
		// organization id on the input args.
		if(CadEmptyUtils.isEmpty(manuOrgs)) {
			manuOrgCostObjectsMap.put(0L, new ArrayList<>(costObjectList));
		}else {
			QFilter filter = new QFilter("id","in",costObjectList);
			// Cost objects are grouped by the manuorg column; an id with no row in cad_costobject
			// lands in no batch and gets no job.
			try (DataSet ds = QueryServiceHelper.queryDataSet("CalcAction-costobject", "cad_costobject", "id,manuorg", filter.toArray(), null)) {
				for(Row row :ds) {
					manuOrgCostObjectsMap.computeIfAbsent(row.getLong("manuorg"), t-> new ArrayList<>()).add(row.getLong("id"));
				}
			}
		}
		float totalbatch = 0F;
		for(Map.Entry<Long, List<Long>> entry : manuOrgCostObjectsMap.entrySet()) {
			// splitLists cuts an organization's list into chunks of batchsize; the chunk counts
			// are summed across organizations to share out progress.
			List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(entry.getValue()), batchsize);
			totalbatch +=splitLists.size();
			manuOrgBatchMap.put(entry.getKey(), splitLists);
		}
		int batchIndex =1;	
		Set<String> taskIds = new HashSet<>(16);
		Calendar calendar = Calendar.getInstance();
		// Sets the time one hour before now; the failure check below counts only tasks whose
		// runtime is at or after it. Calendar is lenient, so at hour 0 this rolls back to the
		// previous day.
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY)-1);
		//子任务共占89%的进度，按总批次数平均分配到每批
		if(totalbatch == 0F) {
			totalbatch =1F;
		}
		// Each batch gets 89/totalbatch percent. With 2 batches the unit is 44.5, and
		// getCurrBatchProcess then hands out 44 and 45, which add up to 89.
		float batchunit = (float)89/totalbatch;
		Float [] batchParamArr = {0F,batchunit};
		//按生产组织，计算任务处理分解
		for(Map.Entry<Long, List<List<Object>>> entry : manuOrgBatchMap.entrySet()) {		
			List<List<Object>> splitLists = entry.getValue();		
			int costobjctSize = manuOrgCostObjectsMap.get(entry.getKey()).size();
			// Must happen before sendTask, because sendTask serializes the shared input args to
			// JSON at once, fixing this organization id into each job's parameters.
			costCalcContext.getInputArgs().setManuOrgId(entry.getKey());
			logger.info(String.format("分批计算：开始，生产组织-%s,共%s张成本核算对象，分成%s批，每批%s张",entry.getKey(), costobjctSize, splitLists.size(), batchsize));
			//生产组织下的批次计算
			batchIndex = 1;
			for (int i = 0; i < splitLists.size(); i++) {
				List<Object> singleCostObjectList = splitLists.get(i);
				StringBuilder coIdstr = new StringBuilder();
				for(Object costObjectId : singleCostObjectList) {
					coIdstr.append(costObjectId).append(",");
				}
				logger.info("this-task-is: " + taskName + " total task currBatchDm:" + coIdstr);
				
				CalcTaskActionParam params = new CalcTaskActionParam();
				params.setInputArgs(costCalcContext.getInputArgs());
				params.setCostObjectIdList(singleCostObjectList);
				params.setTaskType(costCalcContext.getTaskType());
				params.setCurrBatchSeq(i+1);
				params.setBatchCount(splitLists.size());
				params.setBatchProcess(getCurrBatchProcess(batchParamArr));
				// The id returned by dispatch is kept in a set, and the poll below watches that
				// set.
				taskIds.add(this.sendTask(taskName, params, splitLists.size(), batchIndex++));
			}
			
		}
		
		logger.info("partitionTask  taskName={}, taskIds size={}, taskId={}",taskName, taskIds.size(), taskIds);
		int executedNum = 0;
		while (true) {			
			QFilter completedFilter = new QFilter("id", "in", taskIds);
			completedFilter.and("status", "in", COMPLETED_TASK_STATUS);
			DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
			
			// Counts the dispatched tasks that have reached any terminal status.
			executedNum = runningTasks.size();
			int totalNum = taskIds.size();
			// Progress is only pushed forward when the rounded percent done is higher than what is
			// already recorded.
			this.updateTaskRecord(costCalcResultManager, "2", executedNum, totalNum);
			this.updateTaskRecordDetail(costCalcContext, costCalcResultManager, "4", executedNum, totalNum);
			//子任务的检查结果已保存，这里汇总保存一次计算报告
			this.updateAndSaveCalcReport(costCalcContext,costCalcResultManager);
			// All jobs are terminal here. Failed, timed-out or aborted tasks whose runtime falls
			// inside the time window turn into an exception instead of a normal return.
			if(executedNum == totalNum) {
				QFilter failTaskFilter = new QFilter("id", "in", taskIds);
				failTaskFilter.and("status", "in", FAILED_TASK_STATUS);
				failTaskFilter.and("runtime", ">=", calendar.getTime());
				DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTaskFilter.toArray());
				if (!CadEmptyUtils.isEmpty(failTasks)) {
					throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
				}
				// The elapsed time runs from the start of this method, so dispatch time and the
				// waits are included. The detail steps are then written once more after their
				// times are set.
				this.upateTaskRecordDetailSubTime(costCalcContext, costCalcResultManager, System.currentTimeMillis() - taskStartTime);
				updateTaskRecordDetail(costCalcContext, costCalcResultManager, "4", executedNum, totalNum);
				return;
			}
			// Waits five seconds between polls. On interrupt, the flag is restored and the run is
			// aborted with a business exception.
			try {
				Thread.sleep(5000L);
			}catch(InterruptedException e) {
				logger.error(e);
				Thread.currentThread().interrupt();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * 子任务的检查结果已经保存，汇总更新成本核算报告的检查结果
	 * @param costCalcContext
	 * @param costCalcResultManager
	 */
	private void updateAndSaveCalcReport(CostCalcContext costCalcContext, CostCalcResultManager costCalcResultManager) {
		// Passes the run's checkWay to the recorder, which sums up the check results already saved
		// by the jobs and saves the report.
		int checkWay = costCalcContext.getInputArgs().getCheckWay();
		costCalcResultManager.getTaskRecorder().updateAndSaveCalcReport(checkWay);
	}
	
	/**
	 * Skips the recorder call when the increase is zero or negative, so a poll with no new
	 * finished jobs writes nothing.
	 */
	private void updateTaskRecord(CostCalcResultManager costCalcResultManager, String status,  int executedNum, int totalNum) {
		int increProgress = this.getIncrementProgess(costCalcResultManager, executedNum, totalNum);
		if(increProgress <=0) {
			return;
		}
		
		costCalcResultManager.getTaskRecorder().upateTaskRecord(increProgress, status, executedNum, totalNum, costCalcResultManager.getCheckResultId());
	}

	
	/**
	 * Returns how far the recorded progress should advance, not the absolute value. Example: 3 of
	 * 7 done gives 3/7 rounded to 0.43, times 100 is 43; with 20 already recorded it returns 23. A
	 * zero or negative count gives 0.
	 */
	private int getIncrementProgess(CostCalcResultManager costCalcResultManager,int executedNum, int totalNum) {
		if (executedNum <= 0 || totalNum <= 0) {
			return 0;
		}
		int progress = costCalcResultManager.getTaskRecorder().getTaskRecord().getProgress();
		BigDecimal executedDecimal = new BigDecimal(Integer.toString(executedNum));
		BigDecimal totalDecimal = new BigDecimal(Integer.toString(totalNum));
		return executedDecimal.divide(totalDecimal,2, RoundingMode.HALF_UP).multiply(new BigDecimal(Integer.toString(100))).intValue() - progress;
	}
	

	/**
	 * 更新进度。期末、完工成本计算，流程不完全一样
	 *
	 * @param costCalcContext
	 * @param costCalcResultManager
	 * @param status
	 * @param currentCount
	 * @param totalCount
	 */
	private void updateTaskRecordDetail(CostCalcContext costCalcContext,CostCalcResultManager costCalcResultManager,String status, int currentCount, int totalCount) {
		// 清除中间计算结果
		costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKCLEARCALCRES, status, currentCount, totalCount);
		// Completion costing updates five steps besides clearing (six in all); period-end costing
		// updates six besides clearing (seven in all). These match the divisors used for the step
		// times.
		if (costCalcContext.isFinishCalc()) {
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKABSORBEDFEE, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKGETBEGINFEE, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKTOTALFINISHFEE, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKTOTALCALCRESULT, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, status, currentCount, totalCount);
		} else {
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MATALLOC_TASKID, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MATCALC_TASKID, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MFGCALC_TASKID, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MFGALLOC_TASKID, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, status, currentCount, totalCount);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID, status, currentCount, totalCount);

		}
	}

	// 完工和期末成本计算的环节分别有6和7个，按环节平均分摊总耗时
	private void upateTaskRecordDetailSubTime(CostCalcContext costCalcContext,CostCalcResultManager costCalcResultManager, long cosTime) {
		if (costCalcContext.isFinishCalc()) {
			// Rounds up, so for example 10001 ms split over 6 steps gives 1667 ms each.
			long averageCostTime = (long)Math.ceil(cosTime*1.0/6);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKCLEARCALCRES, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKABSORBEDFEE, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKGETBEGINFEE, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKTOTALFINISHFEE, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKTOTALCALCRESULT, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, averageCostTime);
		}else {
			long averageCostTime = (long)Math.ceil(cosTime*1.0/7);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(FinshCalcCheck.CALCTASKCLEARCALCRES, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(TaskHelper.PDENDENTRY_MATALLOC_TASKID, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(TaskHelper.PDENDENTRY_MATCALC_TASKID, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(TaskHelper.PDENDENTRY_MFGCALC_TASKID, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(TaskHelper.PDENDENTRY_MFGALLOC_TASKID, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, averageCostTime);
			costCalcResultManager.getTaskRecorder().upateTaskRecordDetailSubTime(TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID, averageCostTime);
		}
	} 
	
	
	// 获得当前批次的进度整数部分，小数部分留给下一批累加
	private static int getCurrBatchProcess(Float[] batchParamArr) {
		// batchParamArr[0] holds the carried fraction and batchParamArr[1] the per-batch unit; the
		// array is changed in place so the next call picks up the remainder.
		float process = batchParamArr[0];
		process += batchParamArr[1];
		int currP = (int)process;
		process -= currP;//小数部分累加
		batchParamArr[0] = process;
		return currP;
	}
	
	/**
	 * Builds a business job whose parameters are the batch label and the JSON of params, runs it
	 * in the caller's language and as the caller's user, and returns the id from
	 * JobClient.dispatch.
	 */
	private String sendTask(String taskName, CalcTaskActionParam params, int totalBatch, int currbatch) {
		Map<String, Object> jobParams = new HashMap<>();
		jobParams.put("batchInfo", currbatch+"/"+ totalBatch);
		
		try {
			// A serialization failure is rethrown as a business exception, so no job is dispatched
			// for this batch.
			jobParams.put("param", JSONUtils.toString(params));
		} catch (IOException e) {		
			throw new KDBizException(e.getMessage());
		}
		
		// 任务名称追加时间戳
		long timestamp = System.currentTimeMillis();
		JobInfo job = new JobInfo();
		// 设置请求语言ID
		job.setRunByLang(Lang.get());

		String jobName = ResManager.loadKDString("【{0}】，第【{1}】批，开始执行操作人:{2}", "CalcPartitionTaskAction_2", "macc-sca-mservice", new Object[0]);
		// Fills the localized template: {0} is the task name with trace id and timestamp, {1} the
		// "n/total" batch label, {2} the current user name.
		jobName = MessageFormat.format(jobName, taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp, currbatch+"/"+ totalBatch,
				RequestContext.get().getUserName());

		// 设置任务名称
		job.setName(jobName);
		job.setJobType(JobType.BIZ);
		job.setParams(jobParams);
		job.setAppId("sca");
		// 设置任务处理类，类必须继承自AbstractTask
		job.setTaskClassname("kd.macc.sca.mservice.costcalc.action.task.CalcTaskAction");
		job.setRunByUserId(RequestContext.get().getCurrUserId());

		// 动态分派
		return JobClient.dispatch(job);
	
	}

}
