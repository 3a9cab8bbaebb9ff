/*
 * Finishes a cost calculation task by marking the result-handling step on the task record and then
 * taking one of two paths chosen by task type. For the two check-only task types it serialises the
 * check counts into the task header's next-page parameter and saves the header. For the other
 * types it builds the full result parameters, sets progress and final status on the header, and
 * schedules an asynchronous delete of result rows for org 999999 in the current period. Both paths
 * then save the calc report and write the input cost object ids into the check report's JSON tag.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.TaskRecordEntryRow;
import kd.macc.sca.common.costcalc.TaskRecordHeader;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class AfterCalcAction extends AbstractCalcAction {

	private static final Log logger = LogFactory.getLog(AfterCalcAction.class);
	
	/**
	 * Assigned at the start of doExecute from the result manager; updateTaskRecord and
	 * buildNextPageParam read this field, so they must only run after that assignment.
	 */
	private TaskRecorder taskRecorder;
	
	@Override
	protected void doExecute() {
		logger.info("AfterCalcAction.doExecute() begin");
		taskRecorder = getResultManager().getTaskRecorder();
		// The result-handling detail is set to "2" before either branch and to "4" once that
		// branch returns; both paths write the same pair.
		taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKDEALCALCRESULT, "2");
		// Only FinishCalcCheck and PeriodEndCalcCheck take the check-only path; every other task
		// type goes through afterCalc.
		if(getContext().getTaskType() == CalcTaskType.FinishCalcCheck || getContext().getTaskType() == CalcTaskType.PeriodEndCalcCheck){
			afterCheckOnly();
			taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKDEALCALCRESULT, "4");
		} else {
			afterCalc();
			taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKDEALCALCRESULT, "4");
		}
		int checkWay = getContext().getInputArgs().getCheckWay();
	    // The calc report is saved with the check way from the input arguments, after either
	    // branch has updated the task header.
	    taskRecorder.updateAndSaveCalcReport(checkWay);
	    updateCheckReportCalc();
	}

	/**
	 * Loads the check report given by checkReportId, reading only id and nextpagepara_tag, and
	 * stores the input cost object ids under the costobjectIds key of its JSON tag, keeping any
	 * other keys already there. If no report is found, nothing is saved.
	 */
	private void updateCheckReportCalc() {
		long reportId = this.getContext().getInputArgs().getCheckReportId();
		DynamicObject reportDyn = BusinessDataServiceHelper.loadSingle(reportId,"sca_calcreport","id,nextpagepara_tag");
		if(reportDyn!=null) {
			String nextpageparaTag = reportDyn.getString("nextpagepara_tag");
			if(StringUtils.isEmpty(nextpageparaTag)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("costobjectIds", this.getContext().getInputArgs().getCostObjectIds());
				nextpageparaTag = jsonObject.toString();
			}else {
				try {
					JSONObject jsonObject = JSONObject.fromObject(nextpageparaTag);
					jsonObject.put("costobjectIds", this.getContext().getInputArgs().getCostObjectIds());
					nextpageparaTag = jsonObject.toString();
				}catch(Exception ex) {
					logger.error("转换类型出错",ex);
				}
			}
			reportDyn.set("nextpagepara_tag", nextpageparaTag);
			SaveServiceHelper.update(reportDyn);
		}
	}

	/**
	 * Builds the next-page parameters for a check-only task: it picks a page title from the task
	 * type, copies the check result id, timing and the no-pass and reminder counts, and saves them
	 * on the header. The header status moves to "4" only when it is "2"; with no task record
	 * nothing is written.
	 */
	private void afterCheckOnly(){
		CalcDataArgs args = new CalcDataArgs(); //本次计算的参数
		if(getContext().getTaskType()==CalcTaskType.PeriodEndCalc || getContext().getTaskType()==CalcTaskType.PeriodEndCalcCheck) {
			args.setFinishPageTitle(ResManager.loadKDString("期末成本计算合法性检查", "AfterCalcAction_2", "macc-sca-mservice", new Object[0]));
		}else {
			args.setFinishPageTitle(ResManager.loadKDString("完工产品结算合法性检查", "AfterCalcAction_3", "macc-sca-mservice", new Object[0]));
		}
    	TaskRecordHeader taskRecord = getResultManager().getTaskRecorder().getTaskRecord();
    	if(taskRecord != null){
    		if("2".equals(taskRecord.getStatus())){
    			taskRecord.setStatus("4");
    			taskRecord.setDirtyFlag("Status");
    		}
    		args.setCheckResultId(getResultManager().getCheckResultId());
    		args.setCusmTime(getContext().getCusmTimeForCheck());
			// *************** 检查结果更新 start ***************//
    		args.setCheckNoPassCount(getContext().getCheckNoPassCount().longValue());
    		args.setCheckRemaindCount(getContext().getCheckRemaindCount().longValue());
			// *************** 检查结果更新 end ***************//
			String params = SerializationUtils.toJsonString(args);//序列化
    		taskRecord.setNextPagePara(params);
    		taskRecord.setDirtyFlag("NextPagePara");
    		//提交单据，更新单据数据
    		getResultManager().getTaskRecorder().saveHeader();
		}
	}
	
	/**
	 * Updates and saves the task header first, then hands the cleanup to a thread pool, so this
	 * action returns without waiting for the delete. periodId is read into a local before the
	 * Runnable is built, so the thread uses the value at scheduling time.
	 */
	private void afterCalc() {
		updateTaskRecord(); //修改任务记录，更新进度、状态，当进度达到100%，任务记录流转
		// 异步删除组织为999999的计算结果记录
		long periodId = this.getContext().getInputArgs().getPeriodId();
		ThreadPools.executeOnce("DeleteExpiredCalcResultAction.deleteCalcResult", new Runnable() {
			@Override
			public void run() {
				deleteCalcResult(periodId);
			}
		});
	}

	/**
	 * Collects ids of sca_calcresult rows with org 999999 and the given period, then deletes them
	 * in chunks whose size comes from the stdCalcClearResult parameter, default 200. For example
	 * 450 ids with size 200 give chunks of 200, 200 and 50, so three delete calls run, and their
	 * returned counts are summed for the log.
	 */
	private void deleteCalcResult(long periodId) {
		QFilter filter = new QFilter("org", "=", 999999L);
		filter.and("period", "=", periodId);
		List<Long> idList = Lists.newArrayListWithCapacity(1000);
		try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("deleteCalcResult"), "sca_calcresult",
				"id", filter.toArray(), null)) {
			for (Row row : ds) {
				idList.add(row.getLong("id"));
			}
		}
		int count = 0;
		int size = CadBgParamUtils.getCadParamForInt("stdCalcClearResult", 200);
		List<List<Long>> spList = Lists.partition(idList, size);
		for(List<Long> listTmp : spList) {
			filter = new QFilter("id", "in", listTmp);
			count += DeleteServiceHelper.delete("sca_calcresult", filter.toArray());
		}
		logger.info("【标准成本计算】已删除 {} 条标识的记录", count);
	}

	/**
     * 设置计算结果到下一个页面，设置计算任务为已完成状态
     * 
     */
    private void updateTaskRecord() {
    	CalcDataArgs args = buildNextPageParam(); //本次计算的参数
    	if(getContext().getTaskType() == CalcTaskType.PeriodEndCalc){
    		args.setFinishPageTitle(ResManager.LoadKDString(ResManager.loadKDString("期末成本计算结果", "AfterCalcAction_0", "macc-sca-mservice", new Object[0]), "CalcHelper_0"));//期末成本计算-计算结果页面
    	}else{
    		args.setFinishPageTitle(ResManager.loadKDString("完工产品结算结果", "AfterCalcAction_1", "macc-sca-mservice", new Object[0]));//完工产品结算计算结果页面
    	}
    	args.setCusmTime(getContext().getCusmTimeForCheck());
			// *************** 检查结果更新 start ***************//
    	args.setCheckNoPassCount(getContext().getCheckNoPassCount().longValue());
    	args.setCheckRemaindCount(getContext().getCheckRemaindCount().longValue());
			// *************** 检查结果更新 end ***************//
    	boolean isCreateCheckHead = taskRecorder.createCheckDetailHead(getContext().getInputArgs());
    	if(!isCreateCheckHead){//生成完工检查单据失败
    		TaskRecordHeader taskRecord = taskRecorder.getTaskRecord();
    		for(TaskRecordEntryRow entryRow: taskRecord.getEntryRows().values()){
    			if("6".equals(entryRow.getSubStatus()) 
    				|| "3".equals(entryRow.getSubStatus())){
    				isCreateCheckHead = true;
    				break;
    			}
    		}
    	}
    	args.setCalcError(isCreateCheckHead);
    	String calcParam = SerializationUtils.toJsonString(args); //序列化
    	TaskRecordHeader taskRecord = taskRecorder.getTaskRecord();
    	taskRecord.setNextPagePara(calcParam);
    	// Progress is set to 100 on this path whatever status is chosen below.
    	taskRecord.setProgress(100);
    	// With the flag false, 0 no-pass and 2 reminders, status "2" becomes "5"; with 0 reminders
    	// it becomes "4"; a status other than "2" is left as is. A true flag or any no-pass count
    	// sets "3" regardless of the current status.
    	if(!isCreateCheckHead && args.getCheckNoPassCount()<=0){// 检查结果更新
    		if("2".equals(taskRecord.getStatus())){
    			if(args.getCheckRemaindCount()>0) {
    				taskRecord.setStatus("5");
				} else {
					taskRecord.setStatus("4");
				}
    		}
    	} else {
    		taskRecord.setStatus("3");
    	}
    	taskRecord.setDirtyFlag("Time");
    	taskRecord.setDirtyFlag("NextPagePara");
    	taskRecord.setDirtyFlag("Progress");
    	taskRecord.setDirtyFlag("Status");
    	//提交单据，更新单据数据 
    	taskRecorder.saveHeader();
    }
    
    /**
     * Fills the context's old-version args with the elapsed time, cost center success and fail
     * counts, the combined no-pass and reminder count and the check result id. For PeriodEndCalc
     * only, it also sets calc type 2 and the unabsorbed totals.
     */
    private CalcDataArgs buildNextPageParam() {
    	CalcDataArgs args = getContext().getOldVerInputArgs();
    	Long time = TimeUtils.getSecondTime(taskRecorder.getTaskRecord().getStartTime(), new Date());
    	// An elapsed time of 0 is stored as 1, so a zero duration is never recorded on the header
    	// or the args.
    	if (Long.compare(0, time) == 0) {
    		time = 1L;
    	}
    	taskRecorder.getTaskRecord().setTime(time);
    	args.setTime(time);
    	args.clearNotRequestData();
    	analysisCoscenter(args, getResultManager().getSuccessCoCounts());
    	// For example 3 no-pass and 2 reminders give a fail count of 5.
    	int failCount = getContext().getCheckNoPassCount()+getContext().getCheckRemaindCount();
    	args.setCheckfailCount(failCount); //检查失败数
    	args.setCheckResultId(getResultManager().getCheckResultId());
    	if(!CollectionUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())){
    		args.setCostCenterIds(getContext().getInputArgs().getCostCenterIds());
    	}
    	if(getContext().getTaskType() == CalcTaskType.PeriodEndCalc){
    		args.setCalcType(2);
    		// UnAbsorbCcCount is the number of map entries and UnAbsorbCoCount the sum of their
    		// values; {10:3, 11:2} gives 2 and 5.
    		args.setUnAbsorbCcCount(getResultManager().getUnAbsorbCoCounts().size());
    		int unAbsorbCount = 0;
    		for (Map.Entry<Long, Integer> entry : getResultManager().getUnAbsorbCoCounts().entrySet()) {
    			unAbsorbCount += entry.getValue();
    		}
    		args.setUnAbsorbCoCount((long) unAbsorbCount);
    	}
    	return args;
    }


    /**
     * Compares, for each cost center in the input, the number of selected cost objects with the
     * number that succeeded. A center counts as failed when it is absent from successCoCounts or
     * its count differs. Input {A:3, B:2, C:1} with success {A:3, B:1} gives 2 failed centers (B
     * and C) and 4 successful cost objects. The success center count is the size of
     * successCoCounts itself. With no input map the args are left untouched.
     */
    private void analysisCoscenter(CalcDataArgs args, Map<Long, Integer> successCoCounts) {
    	Map<Long, Integer> ccAndCoInfos = getContext().getInputArgs().getCcAndCoInfos();  // 本次参与计算的成本中心以及成本中心被勾选的成本对象的记录
    	if (ccAndCoInfos == null || ccAndCoInfos.isEmpty()) {
    		return;
    	}
    	int costcenterFail = 0;  // 失败的成本中心数
    	long costobjectSuccess = 0;  // 计算成功的成本对象数
    	for (Map.Entry<Long, Integer> entry : ccAndCoInfos.entrySet()) {
    		Long costCenterId = entry.getKey();
    		Integer successCount = successCoCounts.get(costCenterId);
    		if (successCount == null) {  // 该成本中心没有一个成本对象核算成功，未出现在核算成功列表中
    			costcenterFail++;
    			continue;
    		}
    		costobjectSuccess += successCount;  // 成功的成本对象数汇总
    		if (successCount.intValue() != entry.getValue().intValue()) {  // 该成本中心有成本对象核算失败
    			costcenterFail++;
    		}
    	}
    	args.setSuccessCcCount(successCoCounts.size());  // 有核算成功的成本对象的成本中心
    	args.setFailCcCount(costcenterFail);  // 存在核算失败成本对象的成本中心
    	args.setSuccessCoCount(costobjectSuccess);
    }

}
