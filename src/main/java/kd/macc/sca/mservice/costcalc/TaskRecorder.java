/*
 * Tracks one cost-calculation task run: it loads or creates a task record header holding one entry
 * row per configured subtask, updates progress, status and timing on the header and its rows,
 * copies that state into the cost calculation report, and records per-subtask errors as
 * check-detail rows and headers. loadOrCreateTaskRecord must run first, because most methods
 * return early while taskRecord is null, and getCurrentTaskRecordDetail and createTaskRecordDetail
 * read it without a check. Entry rows are keyed by their task config detail id, or by their own
 * entry id for rows added during the run. Each update writes only the header or row it touched.
 */
package kd.macc.sca.mservice.costcalc;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcReportEntryRow;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.TaskRecordEntryRow;
import kd.macc.sca.common.costcalc.TaskRecordHeader;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务执行实体记录 统计计算信息（CalcReport）<br>
 * TaskRecordHeader:执行任务记录单头 <br>
 * TaskRecordEntryRow:执行任务记录单列表 <br>
 * CalcReportHeader:成本计算单 <br>
 * CalcReportEntryRow:成本计算单子单据列表 <br>
 */
public class TaskRecorder {
	protected static final Log logger = LogFactory.getLog(TaskRecorder.class);
	
	/**
	 * Each row links an error message to a task record entry: FId holds that entry's id, which is
	 * also the id given to the sca_checkdetail header, so isNeedGenerateBill can count rows by
	 * FId.
	 */
	private static final String INSERT_CHECKDETAIL_ENTRY_SQL = "INSERT INTO t_sca_checkdetailentry (FId,FEntryId,fentrycostcenterid,fcheckdetail) VALUES (?,?,?,?)";

	/**
	 * Metadata types are resolved on first use by the getters below and then reused.
	 */
	private IDataEntityType recordHeadType;
	private IDataEntityType recordEntryType;

	/**
	 * The in-memory record that every update method reads and writes; it is set only by
	 * loadOrCreateTaskRecord.
	 */
	private TaskRecordHeader taskRecord;
	private CalcReportHeader calcReport;
	private CalcReportHeader checkReport;
	// 任务记录相关

	/**
	 * 获取任务记录主表数据实体类型
	 */
	public IDataEntityType getRecordHeadType() {
		if (recordHeadType == null) {
			recordHeadType = OrmUtils.getDataEntityType(TaskRecordHeader.class);
		}
		return recordHeadType;
	}

	/**
	 * 获取任务记录分录数据实体类型
	 */
	public IDataEntityType getRecordEntryType() {
		if (recordEntryType == null) {
			recordEntryType = OrmUtils.getDataEntityType(TaskRecordEntryRow.class);
		}
		return recordEntryType;
	}

	/**
	 * 获取SCA任务记录
	 */
	public TaskRecordHeader getTaskRecord() {
		return taskRecord;
	}
	
	/**
	 * 获取SCA成本计算单
	 */
	public CalcReportHeader getCalcReport() {
		return calcReport;
	}
	
	public void setCalcReport(CalcReportHeader calcReport) {
		this.calcReport = calcReport;
	}

	/** 
	 * copy一份回写进度用的calcReport   -->  checkReport
	 */
	public CalcReportHeader getCheckReport() {
		return checkReport;
	}

	public void setCheckReport(CalcReportHeader checkReport) {
		this.checkReport = checkReport;
	}

	/**
	 * 创建或加载任务记录信息
	 * 
	 * @param context
	 */
	public TaskRecordHeader loadOrCreateTaskRecord(CostCalcContext context) {
		// A null or zero id means a fresh run, so a new global id is generated; a given id whose
		// header cannot be loaded falls through and creates a new record under that same id.
		Long taskRecordId = context.getInputArgs().getTaskRecordId();
		if (taskRecordId == null || Long.compare(0L, taskRecordId) == 0) {
			// 获取数据库ID
			taskRecordId = DBServiceHelper.genGlobalLongId();
		} else {
			taskRecord = loadTaskRecord(taskRecordId);
			if (taskRecord != null)
				return taskRecord;
		}
		taskRecord = createAndSaveTaskRecord(context,taskRecordId);
		// Writing the id back lets later calls with the same args load this record instead of
		// creating another.
		context.getInputArgs().setTaskRecordId(taskRecordId);
		return taskRecord;
	}

	/**
	 * 更新任务记录进度
	 *
	 */
	public void upateTaskRecord(int progress, String status) {
		// Passing currBat 0 leaves NextPagePara untouched.
		upateTaskRecord(progress, status, 0, 0, 0L);
	}

	/**
	 * 更新任务记录进度
	 */
	public void upateTaskRecord(int progress, String status, int currBat, int totalBat, Long checkResultId) {
		if (taskRecord == null) {
			return;
		}
		// progress is an increment, not an absolute value: a stored 60 plus 25 gives 85.
		int totalProgress = taskRecord.getProgress() + progress;
		
		//更新进度和计算节点信息
		logger.info(String.format("更新进度： %s + %s = %s", taskRecord.getProgress(),progress,totalProgress));
		// Only a single increment of 100 or more marks completion; accumulated increments are
		// capped at 99, so 95 + 10 = 105 is stored as 99.
		if(progress >= 100){
			taskRecord.setProgress(100);
		}else {
			
			
			if(totalProgress >= 100){
				taskRecord.setProgress(99);
			}else {
				taskRecord.setProgress(totalProgress);
			}
		}
		// Elapsed time is recomputed in seconds from the header's start time on every call.
		taskRecord.setTime(TimeUtils.getSecond(taskRecord.getStartTime(), new Date()));
		taskRecord.setStatus(status);
		// These properties are flagged as changed before the update.
		taskRecord.setDirtyFlag("Progress");
		taskRecord.setDirtyFlag("Time");
		taskRecord.setDirtyFlag("Status");

		// Batch info is stored only when a batch number is given, e.g. 2, 5 and 123 give
		// {"currBat":2,"totalBat":5,"checkResultId":123}.
		if(currBat != 0 ){
			String json =  String.format("{\"currBat\":%s,\"totalBat\":%s,\"checkResultId\":%s}", currBat,totalBat, checkResultId);
			taskRecord.setNextPagePara(json);
		}
		BusinessDataWriter.update(getRecordHeadType(), new Object[] { taskRecord });
	}

	/**
	 * 保存任务执行进度信息，流程管控
	 */
	public void saveHeader() {
		if (taskRecord != null) {
			BusinessDataWriter.update(getRecordHeadType(), new Object[] { taskRecord });
		}
	}
	
	/**
	 * 更新并保存成本计算单信息
	 * 
	 */
	public void updateAndSaveCalcReport(int checkWay) {
		//拷贝时间等信息，把任务刷新的信息进行刷新
		if (taskRecord == null) {
			return;
		}
		if (calcReport == null) {
			return;
		}
		// The report mirrors the header's time, progress, status and paging parameter.
		calcReport.setUseTime(taskRecord.getTime());
		calcReport.setProgress(taskRecord.getProgress());
		calcReport.setStatus(taskRecord.getStatus());
		calcReport.setNextPagePara(taskRecord.getNextPagePara());
		calcReport.setDirtyFlag("TaskName");
		calcReport.setDirtyFlag("UseTime");
		calcReport.setDirtyFlag("Progress");
		calcReport.setDirtyFlag("Status");
		calcReport.setDirtyFlag("NextPagePara");
		
		// With checkWay 0 the method returns before any write, so the header changes above stay in
		// memory only.
		if (checkWay == 0) {
			return;
		}
		//将任务记录分录全量回写到成本计算单分录
		calcReport.getEntryRows().clear();
		List<TaskRecordEntryRow> entryRows = new ArrayList<TaskRecordEntryRow>(taskRecord.getEntryRows().values());
		for (TaskRecordEntryRow entryRow : entryRows) {
			CalcReportEntryRow rptEntryRow = calcReport.addNewEntryRow();
			rptEntryRow.setSeq(entryRow.getSeq());
			rptEntryRow.setEntryId(entryRow.getEntryId());
			rptEntryRow.setDetailConfig(entryRow.getDetailConfig());
			rptEntryRow.setDetailStep(entryRow.getSubName());
			rptEntryRow.setSubNextEntity(entryRow.getSubNextEntity());
			rptEntryRow.setDetailStatus(entryRow.getSubStatus());
			rptEntryRow.setSubTime(entryRow.getSubTime());
			rptEntryRow.setSubParam(entryRow.getSubParam());
			rptEntryRow.setDetail(entryRow.getDetail());
			rptEntryRow.setSubStartTime(entryRow.getSubStartIime());
			// Rows in status 3 or 7 also copy their detail text into the error log.
			if (entryRow.getSubStatus().equals("3") || entryRow.getSubStatus().equals("7")) {
				rptEntryRow.setErrLog(entryRow.getDetail());
			}
		}
		// Stored rows with the rebuilt entry ids are deleted and then saved again, so repeating
		// the call replaces those rows rather than duplicating them.
		BusinessDataWriter.delete(CalcReportEntryRow.getDataEntityType(),
				calcReport.getEntryRows().stream().map(CalcReportEntryRow::getEntryId).toArray());
		BusinessDataWriter.save(CalcReportEntryRow.getDataEntityType(), calcReport.getEntryRows().toArray());
		BusinessDataWriter.update(CalcReportHeader.getDataEntityType(), new Object[] { calcReport });
	}
	
	/***
	 * 校验进度前创建校验明细头索引
	 * @param inputArgs 计算参数
	 */
	public boolean createCheckDetailHead(CostCalcArgs inputArgs){
		// Returns true if at least one subtask got a new check-detail header in this call.
		boolean isCreateFlag = false;
		if (taskRecord == null) {
			return isCreateFlag;
		}

		for(Map.Entry<Long, TaskRecordEntryRow> entry:taskRecord.getEntryRows().entrySet()){
			// The two check tasks themselves are skipped, so they are never marked as failed here.
			if(FinshCalcCheck.CALCTASKCHECK.equals(entry.getKey()) || TaskHelper.PDENDENTRY_CHECK_TASKID.equals(entry.getKey()))
				continue;
			// Each subtask for which a header is newly created is set to status 3 with a message
			// pointing to the errors; its SubParam is cleared to null.
			boolean flag = createCheckDetailHead(entry.getValue().getEntryId(),inputArgs,entry.getValue().getSubName());
			if(flag){
				isCreateFlag = true;
				upateTaskRecordDetail(entry.getKey(), "3");
				upateTaskRecordDetailPara(entry.getKey(),
						ResManager.loadKDString("计算过程中存在错误项，请点击查看。", "TaskRecorder_0", "macc-sca-mservice", new Object[0]),
						null
				);
			}
		}
		
		return isCreateFlag;
	}
	
	/**
	 * Creates a header only when error rows exist for this entry and no sca_checkdetail with this
	 * id exists yet, so a second call returns false and does not re-mark the subtask.
	 */
	private boolean createCheckDetailHead(Long taskDetailId,CostCalcArgs inputArgs,String curItem){
		//存在校验明细分录时才生成单据
		if(!isNeedGenerateBill(taskDetailId)){
			return false;
		}
		//生成过了，就不生成了，防止重复
		if(!QueryServiceHelper.exists("sca_checkdetail",taskDetailId)){
			DynamicObject checkDetail = createCheckDetailDyn(inputArgs,taskDetailId,curItem);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_checkdetail");
			SaveServiceHelper.save(mainEntityType, new DynamicObject[]{checkDetail});
		}else{
			return false;
		}

		return true;
	}
	
	/***
	 * 校验进度前创建校验明细头索引
	 * @param inputArgs 计算参数
	 */
	public DynamicObject createCheckDetailDyn(CostCalcArgs inputArgs,long itemId,String curItem){
		// The header's id is the task record entry id, which ties it to the t_sca_checkdetailentry
		// rows whose FId holds the same value.
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
		checkDetail.set("id", itemId);
		checkDetail.set("org", inputArgs.getOrgId());
		checkDetail.set("costaccount", inputArgs.getCostAccountId());
		checkDetail.set("period",inputArgs.getPeriodId());
		checkDetail.set("currency", inputArgs.getCurrencyId());
		checkDetail.set("checkitemdesc", String.format(ResManager.loadKDString("“%s”存在错误信息。", "TaskRecorder_3", "macc-sca-mservice", new Object[0]),curItem));
		checkDetail.set("calcdate", TimeServiceHelper.now());
		// Every selected cost center is added to the multi-valued costcenter field; with none
		// selected the field stays empty.
		if(inputArgs.getCostCenterIds()!=null && !inputArgs.getCostCenterIds().isEmpty()){
			DynamicObjectCollection costcenterDyns = checkDetail.getDynamicObjectCollection("costcenter");
			for(Long costcenter:inputArgs.getCostCenterIds()){
				DynamicObject obj = costcenterDyns.addNew();
				obj.set("fbasedataid_id", costcenter);
			}
		}
		return checkDetail;
	}

	/***
	 * 本结果如果存在不正确项，则生成对应的校验结果
	 */
	private boolean isNeedGenerateBill(Long taskDetailId){
		int size = 0;
		// The id is a Long, so concatenating it yields a numeric literal.
		String strSql = "SELECT count(1) value FROM t_sca_checkdetailentry WHERE FId = " + taskDetailId;
		try (DataSet countData = DB.queryDataSet("TaskRecordGetEntrySize", CommonUtils.getCalDBRouteKey(), strSql)) {
			if (countData.hasNext()) {
				Row row = countData.next();
				// With no result row size stays 0 and no header is generated.
				size = Integer.parseInt(row.get("value").toString());
			}
		}
		return size > 0;
	}
	
	/**
	 * 获取当前层任务记录分录
	 */
	public Long getCurrentTaskRecordDetail() {
		// A row in status 2 wins at once; otherwise the first status-1 row in iteration order is
		// kept, e.g. statuses 4, 1, 2 pick the row in status 2, and 4, 1, 1 pick the first
		// status-1 row.
		long currentItem = 0L;
		for (Map.Entry<Long, TaskRecordEntryRow> entry : taskRecord.getEntryRows().entrySet()) {
			TaskRecordEntryRow entryRow = entry.getValue();
			if ("2".equals(entryRow.getSubStatus())) {
				// 优先执行计算中状态的任务
				currentItem = entry.getKey();
				break;
			}
			if (currentItem == 0L) {
				if ("1".equals(entryRow.getSubStatus())) {
					currentItem = entry.getKey();// 取第一个未执行的任务
				}
			}
		}
		
		// When no row is running or pending, a new scheduling row is added in status 2 and its
		// entry id returned.
		if (CadEmptyUtils.isEmpty(currentItem)) {
			String subName = ResManager.loadKDString("计算过程调度", "TaskRecorder_2", "macc-sca-mservice", new Object[0]);
			return createTaskRecordDetail(subName, "");
		}
		return currentItem;
	}

	/**
	 * 更新任务记录执行状态
	 *
	 * @param taskConfigDetailId
	 * @param status             1 未开始 2 计算中 3 异常 4 完成
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status) {
		upateTaskRecordDetail(taskConfigDetailId, status, null, null);
	}
	
	/**
	 * 更新任务记录执行状态
	 *
	 * @param taskConfigDetailId
	 * @param status             1 未开始 2 计算中 3 异常 4 完成
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status,int currBatch,int totalBatch) {
		// The status comment lists 1 to 4, but the full overload also handles status 7.
		upateTaskRecordDetail(taskConfigDetailId, status,null,null,currBatch,totalBatch);
	}

	/**
	 * 更新任务记录执行状态
	 * 
	 * @param taskConfigDetailId
	 * @param status
	 * @param errInfo            异常时填写
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status, String errInfo, String errMsg) {
		upateTaskRecordDetail(taskConfigDetailId, status ,errInfo,errMsg,0,0);
	}
	
	/**
	 * 更新任务记录执行状态
	 * 
	 * @param taskConfigDetailId
	 * @param status
	 * @param errInfo            异常时填写
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status, String errInfo, String errMsg,int currBatch,int totalBatch) {
		if (taskRecord == null || taskConfigDetailId == null) {
			return;
		}
		// Unknown ids and a missing record are ignored without error.
		TaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
		if (recordEntryRow == null) {
			return;
		}
		recordEntryRow.setSubStatus(status);
		recordEntryRow.setDirtyFlag("SubStatus");
		// A batch suffix such as "(2/5批)" is appended, or replaces everything from the last "(",
		// so "Calc(1/5批)" becomes "Calc(2/5批)"; a name starting with "(" gets the suffix appended
		// instead.
		if (currBatch != 0) {
			String batchName = String.format("(%1$s/%2$s%3$s)", currBatch, totalBatch, ResManager.loadKDString("批","TaskRecorder_4" ,"macc-sca-mservice",new Object[0]));
			
			int index = recordEntryRow.getSubName().lastIndexOf("(");
			if (index > 0) {
				recordEntryRow.setSubName(recordEntryRow.getSubName().substring(0, index) + batchName);
			}else {
				recordEntryRow.setSubName(recordEntryRow.getSubName() + batchName);
			}
			
		}
		// 开始状态
		if ("2".equals(status)) {
			// Entering status 2 restamps the start time, so each run of a subtask is timed from
			// its own start.
			recordEntryRow.setSubStartIime(TimeServiceHelper.now());
			recordEntryRow.setDirtyFlag("SubStartIime");
		}
		// 结束状态
		if ("4".equals(status)||"7".equals(status)) {
			// Finishing in status 4 or 7 adds the elapsed milliseconds to the stored total, e.g.
			// 3000 stored plus 2000 elapsed gives 5000, so repeated start and finish cycles
			// accumulate.
			long oldTime = recordEntryRow.getSubTime();
			Long subTime = TimeUtils.getMilliSecond(recordEntryRow.getSubStartIime(), TimeServiceHelper.now());

			recordEntryRow.setSubTime(subTime + oldTime);
			recordEntryRow.setDirtyFlag("SubTime");
		}

		if ("7".equals(status)) {
			if (!CadEmptyUtils.isEmpty(errInfo)) {
				// Error info is cut to 255 characters and copied into Detail only when Detail is
				// still null.
				recordEntryRow.setSubParam(StringUtils.substring(errInfo, 0, 255));
				recordEntryRow.setDirtyFlag("SubParam");
				if (recordEntryRow.getDetail() == null) {
					recordEntryRow.setDetail(recordEntryRow.getSubParam());
				}
			}
			if (!CadEmptyUtils.isEmpty(errMsg)) {
				recordEntryRow.setSubParam_Tag(errMsg);
				recordEntryRow.setDirtyFlag("SubParam_Tag");
			}
		}

		// Only this row is written; the header is left unchanged.
		BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
	}

	/**
	 * 更新任务记录执行状态 子任务执行时间
	 * 
	 * @param taskConfigDetailId
	 * @param costTime
	 */
	public void upateTaskRecordDetailSubTime(Long taskConfigDetailId, long costTime) {
		if (taskRecord == null || CadEmptyUtils.isEmpty(taskConfigDetailId)) {
			return;
		}
		TaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
		if (recordEntryRow == null) {
			return;
		}
		// A negative time is ignored; otherwise the value replaces, rather than adds to, the
		// accumulated time.
		if (costTime < 0) {
			return;
		}
		recordEntryRow.setSubTime(costTime);

		BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
	}

	/**
	 * 更新任务记录详细信息及参数
	 * 
	 * @param taskConfigDetailId
	 * @param detail
	 * @param nextPagePara
	 */
	public void upateTaskRecordDetailPara(Long taskConfigDetailId, String detail, String nextPagePara) {
		if (taskRecord == null || taskConfigDetailId == null) {
			return;
		}
		TaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
		if (recordEntryRow == null) {
			return;
		}
		// Both fields are overwritten, and null is accepted, clearing them.
		recordEntryRow.setDetail(detail);
		recordEntryRow.setSubParam(nextPagePara);
		recordEntryRow.setDirtyFlag("Detail");
		recordEntryRow.setDirtyFlag("SubParam");

		BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
	}

	/**
	 * 新增任务记录（子任务）列表
	 * 
	 * @param subName
	 * @param subNextEntity
	 */
	public long createTaskRecordDetail(String subName, String subNextEntity) {
		long taskId = DBServiceHelper.genGlobalLongId();
		TaskRecordEntryRow recordRow = new TaskRecordEntryRow();
		TaskRecordEntryRow maxSeqEntryRow = null;
		// The new row's seq is one past the highest existing seq, e.g. 1, 2, 3 give 4, or 1 when
		// there are no rows.
		for (Map.Entry<Long, TaskRecordEntryRow> entry : taskRecord.getEntryRows().entrySet()) {
			if (maxSeqEntryRow == null || maxSeqEntryRow.getSeq() < entry.getValue().getSeq()) {
				maxSeqEntryRow = entry.getValue();
			}
		}
		int seq = 1;
		if (maxSeqEntryRow != null)
			seq = maxSeqEntryRow.getSeq() + 1;
		recordRow.setEntryId(taskId);
		recordRow.setId(taskRecord.getId());
		recordRow.setSeq(seq);
		// A zero config id makes loadTaskRecord key this row by its entry id, matching the key
		// used in the map below.
		recordRow.setDetailConfig(0L);
		recordRow.setSubName(subName);
		recordRow.setSubNextEntity(subNextEntity);
		// 正在计算
		recordRow.setSubStatus("2");
		recordRow.setSubStartIime(TimeServiceHelper.now());

		taskRecord.getEntryRows().put(taskId, recordRow);

		BusinessDataWriter.save(getRecordEntryType(), new Object[] { recordRow });

		return taskId;
	}

	/**
	 * 根据计算参数创建并保存任务记录信息
	 *
	 * @param context       计算上下文
	 * @param taskRecordId  数据库ID
	 */
	private TaskRecordHeader createAndSaveTaskRecord(CostCalcContext context,Long taskRecordId) {
		// Builds the header in running status with zero progress and time, owned by the current
		// user.
		DynamicObject taskConfig = context.getTaskConfig();
		TaskRecordHeader recordHeader = new TaskRecordHeader();
		Date startTime = TimeServiceHelper.now();
		recordHeader.setId(taskRecordId);
		recordHeader.setTaskName(taskConfig.getString("name"));
		recordHeader.setStartTime(startTime);
		recordHeader.setTime(0L);
		// 计算中
		recordHeader.setStatus("2");
		recordHeader.setProgress(0);
		recordHeader.setExecutor(Long.parseLong(RequestContext.get().getUserId()));
		recordHeader.setNextPage(taskConfig.getString("nextentity"));
		recordHeader.setTaskConfig(context.getTaskConfigId());

		DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
		int seq = 1;
		// Config entries become rows in status 1 numbered from 1, keyed by the config entry's
		// primary key; only the first row gets a start time.
		for (DynamicObject entry : taskConfigEntrys) {
			TaskRecordEntryRow recordRow = new TaskRecordEntryRow();
			recordRow.setEntryId(DBServiceHelper.genGlobalLongId());
			recordRow.setId(taskRecordId);
			recordRow.setSeq(seq);
			recordRow.setDetailConfig((Long)entry.getPkValue());
			recordRow.setSubName(entry.getString("subname"));
			recordRow.setSubNextEntity(entry.getString("subnextentity"));
			// 赋默认值
			// 未开始
			recordRow.setSubStatus("1");
			if (seq == 1) {
				recordRow.setSubStartIime(startTime);
			}

			recordHeader.getEntryRows().put(recordRow.getDetailConfig(), recordRow);
			seq++;
		}

		// The header is saved before its rows, and rows are saved only if the config has entries.
		SaveServiceHelper.save(getRecordHeadType(), new Object[] {recordHeader});
		if (!recordHeader.getEntryRows().isEmpty()) {
			SaveServiceHelper.save(getRecordEntryType(), recordHeader.getEntryRows().values().toArray());
		}
		return recordHeader;
	}

	/**
	 * 根据ID加载任务记录信息
	 *
	 * @param taskRecordId
	 */
	private TaskRecordHeader loadTaskRecord(Long taskRecordId) {
		// Returns null when no header is stored, which makes loadOrCreateTaskRecord create a new
		// record.
		Object[] recordObjs = BusinessDataServiceHelper.load(new Object[] { taskRecordId }, getRecordHeadType());
		if (recordObjs != null && recordObjs.length != 0) {
			TaskRecordHeader recordHead = (TaskRecordHeader) recordObjs[0];
			// 加载任务记录（子任务）信息
			IDataManager dataManager = DataManagerUtils.getDataManager(this.getRecordEntryType());
			// Reading only the entry table, filtered by fid, loads the rows belonging to this
			// header.
			dataManager.setSelectHeadOnly(true);
			List<SqlParameter> sqlParams = new ArrayList<SqlParameter>(1);
			sqlParams.add(new SqlParameter("fid", Types.BIGINT, taskRecordId));
			ReadWhere where = new ReadWhere("fid = ?", sqlParams);
			Object[] entryObjs = dataManager.read(where);
			for (Object entryObj : entryObjs) {
				TaskRecordEntryRow entryRow = (TaskRecordEntryRow) entryObj;
				// 运行中新增的子任务（无任务配置）按分录id登记，与新增时一致
				Long key = CadEmptyUtils.isEmpty(entryRow.getDetailConfig()) ? entryRow.getEntryId() : entryRow.getDetailConfig();
				recordHead.getEntryRows().put(key, entryRow);
			}
			return recordHead;
		}
		return null;
	}
	
	//校验明细插入方法
	public void insertCalcErrorInfo(Long taskConfigDetailId,Long costcenter, String errorInfo) {
		if (taskRecord == null) {
			return;
		}
		TaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
		if (recordEntryRow == null) {
			return;
		}
		if (StringUtils.isEmpty(errorInfo)) {
			return;
		}
		// A missing cost center is stored as 0 so the row can still be inserted.
		if (costcenter == null) {
			costcenter = 0L;
		}
		// Messages longer than 255 characters are truncated, e.g. a 300-character message keeps
		// its first 255.
		if (errorInfo.length() > 255) {
			errorInfo = errorInfo.substring(0, 255);
		}
		List<Object[]> entrys = new ArrayList<>();
		Object[] entry = { recordEntryRow.getEntryId(), ID.genLongId(), costcenter, errorInfo };
		entrys.add(entry);
		DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entrys);
	}

}
