/*
 * Computes each period's unabsorbed manufacturing fee per cost center, main cost object, product
 * and subelement. It writes the result onto cost calculation result headers as mfg entry rows and
 * rebuilds the unabsorbed-difference bills and total-fee bills. doExecute first runs a pass for
 * the batch's own cost objects, then, on the first batch only, collects out-of-range objects that
 * still carry fees and either processes them in chunks here or dispatches them as scheduled jobs
 * and waits. Each unAbsorbCalc pass deletes stale bills, loads previous-period balances and the
 * allocated, absorbed and vouchered amounts, then calls doCalculate. doCalculate takes allocated
 * minus absorbed, prorates it between completed output and work in process, spreads the completed
 * share over main and joint products, and nets off vouchered amounts. Instance maps carry state
 * between these steps, so they are cleared between passes and the loads must precede doCalculate.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.MfgUnAbsorbFeeHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultMfgEntryRow;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.helper.ProAllocStdHelper;
import kd.macc.sca.mservice.costcalc.ProAllocHelper;
import kd.macc.sca.mservice.costcalc.action.task.CalcPartitionTaskAction;
import kd.macc.sca.mservice.costcalc.action.task.CalcTaskActionParam;
import kd.macc.sca.mservice.costcalc.groupkey.UnAbsorbFeeGroupKey;

/**
 * Runs as one action of a single-batch cost calculation, using inherited accessors for the
 * context, result managers, batch context and task records. The instance maps hold the state of
 * one pass. They are reset at the start of doExecute, in clearVariable and before each
 * out-of-range chunk.
 */
public class MfgUnAbsorbFeeCalcAction extends AbstractSingleBatchAction {

	private static final Log logger = LogFactory.getLog(MfgUnAbsorbFeeCalcAction.class);

	//获取总制造费用（cad_mfgfeeallocco）
	private static final String LOAD_CAD_MFGFEE_ALLOCCO = "load_cad_mfgfeeallocco";
	//获取子要素吸收制造费用
	private static final String LOAD_SCA_CALCRESULT_SUBELEMENT_MFGFEEAL = "load_sca_calcresult_subelement_mfgfeeal";
	//获取子要素未吸收费用
	private static final String LOAD_SCA_UNABSORB_DIFF_SUBELEMENT = "load_sca_unabsorbdiff_subelement";
	//删除本期未结转的制造费用差异单
	private static final String DEL_SCA_UNABSORB_DIFF = "del_sca_unabsorb_diff";
	//删除可能已经存在总制造费用
	private static final String DEL_SCA_TOTAL_MFGFEE = "del_sca_totalmfgfee";

	/**
	 * Changes only forgid, matched by id. expireCalcResult binds a fixed org value and each result
	 * id to it and runs the batch under a sharding hint on fperiodid.
	 */
	private static final String SQL_UPDATE_CALC_RESULT = "update t_sca_calcresult set forgid = ? where fid = ?";

	/**
	 * Set by doExecute from the context input or by the five-argument constructor. Every query
	 * filter and every bill header in this class reads org, cost account, period, currency and
	 * manufacturing org from it.
	 */
	public CostCalcArgs args;
	/**
	 * Holds the cost objects of the current pass. It is typed Object because ids arrive both from
	 * the batch context and from split lists, so code converts them with casts or Long.parseLong.
	 * The set is refilled before each pass, and in out-of-range passes the expired ids are removed
	 * from it.
	 */
	public Set<Object> currCostObjectIds = new HashSet<>();
	/**
	 * Once doExecute sets this for out-of-range objects, it stays true for the rest of the
	 * instance. It switches the absorbed-fee source to stored calc results, forces allocation
	 * standard 0, uses finished headers for sum rows, inserts entry rows by SQL, and leaves
	 * proallocgen off the difference bills.
	 */
	public boolean isOtherCostObjectIds = false;
	public MfgUnAbsorbFeeCalcAction() {
	}

	@Override
	public Long getDetailTaskConfigId() {
		// In finish-calc context this returns 0, so task-record updates and error entries use
		// config id 0 rather than the cost-center detail task.
		if (getContext().isFinishCalc()) {
			return 0L;
		}
		return TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID;
	}

	/**
	 * Takes the same values that sendTask serializes into job parameters (args, the expire set and
	 * the element details), plus a cost object list and the out-of-range flag. Field initializers
	 * run before this body whatever their position in the source, so the clears act on fresh empty
	 * collections. The passed sets are then held by reference.
	 */
	public MfgUnAbsorbFeeCalcAction(CostCalcArgs args, Set<Object> currCostObjectIds, Set<Long> expireObjectIds,
									boolean isOtherCostObjectIds, Map<Long, Long> elementDetails) {
		this.totalDiffs.clear();
		this.createdMfgEntryRow.clear();
		this.currCostObjectIds.clear();
		this.args = args;
		this.currCostObjectIds = currCostObjectIds;
		this.expireObjectIds = expireObjectIds;
		this.isOtherCostObjectIds = isOtherCostObjectIds;
		this.elementDetails = elementDetails;
	}

	// 制造费用差异汇总，一次计算多个成本核算对象或重算过程，结果保存在Map里：key：成本中心、主产品对象、子要素 value：差异金额
	private Map<UnAbsorbFeeGroupKey, BigDecimal> totalDiffs = new HashMap<>(32);
	//制造费用分录行
	private Map<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> createdMfgEntryRow =new HashMap<>(32);
	//写入未结转单集合
	private List<DynamicObject> saveUnAbsorbDiffList = new ArrayList<>();
	//写入总制造费用单集合
	private List<DynamicObject> saveMfgfeeList = new ArrayList<>();
	//记录未结转单成本中的某些成本对象个数 主产品+联副产品个数
	private Map<Long, Set<Long>> unabsorbCostObjectIds = new HashMap<>();
	//获取子要素明细，子要素、要素
	private Map<Long, Long> elementDetails = null;
	//加载生成了凭证的未结转信息
	private Set<Long> unabsorbDiffIds_voucher;

	/**
	 * Out-of-range cost objects whose current-period calc result has bizstatus A, minus any
	 * already settled. Their old bills are still deleted in unAbsorbCalc, but they are removed
	 * from the pass afterwards, so no new bills are built for them.
	 */
	public Set<Long> expireObjectIds = new HashSet<>();
	/**
	 * Out-of-range objects found only through fee allocation or a non-zero previous-period
	 * balance, with no current-period calc result of their own. genCalcResultObject creates
	 * headers for them before any chunk is calculated.
	 */
	private Set<Long> needGenCalcResultObjectIds = new HashSet<>();

	/**
	 * Reads the whole cad_elementdetail table, unfiltered, into a subelement-to-element map; a
	 * repeated subelement keeps the last row read. A lookup of an unknown subelement yields null,
	 * and that null ends up in the element fields of rows and bills.
	 */
	private Map<Long, Long> getElementDetails() {
		Map<Long, Long> elementIds = new HashMap<>(10);
		DataSet dataSet = QueryServiceHelper.queryDataSet("loadElementDetail",
				"cad_elementdetail",
				"subelement, element",
				null,
				null);
		try (dataSet) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				elementIds.put(row.getLong("subelement"), row.getLong("element"));
			}
		}
		return elementIds;
	}

	@Override
	protected void doExecute() {
		// Re-read on every run, so the action follows the current context rather than any args
		// given to the constructor.
		args = getContext().getInputArgs();
		//计算分析直接返回，不需要走制造费用未结转的逻辑
		if(!args.isCalc()){
			return;
		}

		// Task-record updates are skipped in concurrent mode. The matching process and detail
		// updates at the end of this method follow the same rule.
		if(!this.getContext().getIsConcurrency()){
			upateTaskRecordDetail(getDetailTaskConfigId(), "2");
		}

		logger.info("未吸收费用计算：开始");
		// Clears state left by an earlier run of this instance. unabsorbCostObjectIds is left as
		// is, so the counts it feeds below are built from everything this instance has recorded.
		totalDiffs.clear();
		createdMfgEntryRow.clear();

		saveUnAbsorbDiffList.clear();
		saveMfgfeeList.clear();

		needGenCalcResultObjectIds.clear();

		currCostObjectIds.clear();
		// The in-range pass covers every cost object of the current single batch.
		currCostObjectIds.addAll(getSingleBatchContext().getCostObjectIds());

		// Loaded before any pass because proration, bill lines and previous-period rows all map
		// subelements to elements through this map.
		elementDetails = getElementDetails();

		// The in-range pass always runs first, while isOtherCostObjectIds is still false.
		if(!currCostObjectIds.isEmpty()) {
			unAbsorbCalc();
		}

		// Only the first batch looks for out-of-range objects, so they are handled once per
		// calculation rather than once per batch.
		if(getSingleBatchContext().getCurrBatchSeq() == 1) {
			//处理范围外已完工成本对象，未结转分摊计算
			Set<Object> otherUnAbCostObjectIds = loadOtherCostObjectIds();

			// Lazily creates the shared set on the context. Every out-of-range id is recorded
			// there, expired ones included, whether or not a bill is later produced for it.
			if (getContext().getUnAbsorbFactCostobjectIds() == null) {
				getContext().setUnAbsorbFactCostobjectIds(new HashSet<>(10));
			}
			Set<Long> unAbsorbFactCostobjectIds = getContext().getUnAbsorbFactCostobjectIds();
			for (Object id : otherUnAbCostObjectIds) {
				unAbsorbFactCostobjectIds.add((Long) id);
			}

			if (!otherUnAbCostObjectIds.isEmpty()) {
				logger.info("otherUnAbCostObjectIds:size={},info={}", otherUnAbCostObjectIds.size(), otherUnAbCostObjectIds);
				isOtherCostObjectIds = true;
				// Runs before the split, so the generated headers and their entry rows exist
				// before any chunk of out-of-range objects is calculated.
				if (!needGenCalcResultObjectIds.isEmpty()) {
					//先为缺少本期计算结果单的成本对象生成计算结果单
					genCalcResultObject();
				}
				// Chunk size and concurrency come from background parameters. The defaults are 500
				// objects per chunk and serial processing inside this task.
				int otherMfgUnAbsorbBatch = CadBgParamUtils.getCadParamForInt("otherMfgUnAbsorbBatch", 500);
				boolean isMfgUnAbsorbConcurrency = CadBgParamUtils.getCadParamForInt("isMfgUnAbsorbConcurrency", 0) == 1;

				// Concurrent mode dispatches each chunk as a scheduled job and blocks until all of
				// them finish. Serial mode reuses this instance for every chunk.
				if(isMfgUnAbsorbConcurrency) {
					List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(otherUnAbCostObjectIds),
							otherMfgUnAbsorbBatch);
					executeByTask(splitLists);
				} else {
					//在当前任务内分批计算
					List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(otherUnAbCostObjectIds),
							otherMfgUnAbsorbBatch);
					for (List<Object> curCostObjects : splitLists) {
						// Each chunk starts from empty diff and row maps, so amounts from the
						// previous chunk are not carried over. getFinishCalcResult then loads this
						// chunk's finished headers and deletes their old unabsorbed entries before
						// unAbsorbCalc writes new ones.
						totalDiffs.clear();
						createdMfgEntryRow.clear();

						currCostObjectIds.clear();
						currCostObjectIds.addAll(curCostObjects);
						getFinishCalcResult(curCostObjects);
						logger.info("other unAbCostObjectIds, size = {}", curCostObjects.size());
						unAbsorbCalc();
					}
				}
			}
		}

		// Merges the per-center sets of distinct cost objects into the shared counts. For example,
		// an existing count of 3 for a center plus a set of 2 objects here gives 5.
		for (Map.Entry<Long, Set<Long>> entry : unabsorbCostObjectIds.entrySet()) {
			Integer count =
					getResultManager().getUnAbsorbCoCounts().computeIfAbsent(entry.getKey(), s -> Integer.valueOf(0));
			count += entry.getValue().size();
			getResultManager().getUnAbsorbCoCounts().put(entry.getKey(), count);
		}

		if(!this.getContext().getIsConcurrency()){
			upateTaskRecordProcess(getDetailTaskConfigId(), "2");
			//写入明细表完成信息
			upateTaskRecordDetail(getDetailTaskConfigId(), "4");
		}

		logger.info("未吸收费用计算：结束");
	}

	/**
	 * Dispatches one job per chunk, each carrying the full args, its object list and its position.
	 * It then polls sch_task every five seconds until the number of ids in a completed status
	 * equals the number of dispatched ids. Only then are failures checked, and a failed task with
	 * a runtime after the cutoff raises KDBizException for the whole action. The only other exit
	 * is an interrupted sleep, which restores the interrupt flag and also throws.
	 */
	private void executeByTask(List<List<Object>> splitLists) {
		String taskName = String.format(ResManager.loadKDString("未吸收费用计算分批生产组织:%s", "MfgUnAbsorbFeeCalcAction_33",
				"macc-sca-mservice", new Object[0]), args.getManuOrgId());
		StringBuilder coIdstr;
		Set<String> taskIds = new HashSet<>(16);
		int batchIndex = 1;
		for (int i = 0; i < splitLists.size(); i++) {
			List<Object> singleCostObjectList = splitLists.get(i);
			coIdstr = new StringBuilder();
			for (Object str : singleCostObjectList) {
				coIdstr.append(str).append(",");
			}
			logger.info("未吸收费用计算分批生产组织: "+ args.getManuOrgId() +" total task currBatchDm:" + coIdstr);
			CalcTaskActionParam params = new CalcTaskActionParam();
			params.setInputArgs(args);
			params.setCostObjectIdList(singleCostObjectList);
			params.setTaskType(getContext().getTaskType());
			params.setCurrBatchSeq(i + 1);
			params.setBatchCount(splitLists.size());
			// taskIds is a set, so totalNum counts the distinct task ids returned by dispatch.
			taskIds.add(sendTask(taskName, params, splitLists.size(), batchIndex++));
		}
		Calendar calendar = Calendar.getInstance();
		// Subtracting one from HOUR_OF_DAY on a lenient Calendar rolls back across midnight. At
		// 00:30, for example, the cutoff becomes 23:30 of the previous day.
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
		while (true) {
			QFilter completedFilter = new QFilter("id", "in", taskIds);
			completedFilter.and("status", "in", CalcPartitionTaskAction.COMPLETED_TASK_STATUS);
			DynamicObjectCollection runningTasks =
					QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
			int executedNum = runningTasks.size();
			int totalNum = taskIds.size();
			if (executedNum == totalNum) {
				QFilter failTaskFilter = new QFilter("id", "in", taskIds);
				failTaskFilter.and("status", "in", CalcPartitionTaskAction.FAILED_TASK_STATUS);
				// Failed tasks count only if their runtime is at or after the cutoff, an hour
				// before polling began.
				failTaskFilter.and("runtime", ">=", calendar.getTime());
				DynamicObjectCollection failTasks =
						QueryServiceHelper.query("sch_task", "id", failTaskFilter.toArray());
				if (!CadEmptyUtils.isEmpty(failTasks)) {
					throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
				}
				break;
			}
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				logger.error(e);
				Thread.currentThread().interrupt();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * Serializes the chunk parameters, expire set, args and element details into the job
	 * parameters as JSON strings; an IOException here becomes KDBizException before anything is
	 * dispatched. The job name carries the trace id, a millisecond timestamp and a position such
	 * as 2/5, and the job runs under the current user and language. Returns the scheduler's task
	 * id, which executeByTask polls.
	 */
	private String sendTask(String taskName, CalcTaskActionParam params, int totalBatch, int currbatch) {
		String jobName;
		Map<String, Object> jobParams = new HashMap<>();
		jobParams.put("batchInfo", currbatch + "/" + totalBatch);
		try {
			jobParams.put("param", JSONUtils.toString(params));
			jobParams.put("expireObjectIds", JSONUtils.toString(expireObjectIds));
			jobParams.put("args", JSONUtils.toString(args));
			jobParams.put("elementDetails", JSONUtils.toString(elementDetails));
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
		// 重复提交标识符
		long timestamp = System.currentTimeMillis();
		//创建任务
		JobInfo job = new JobInfo();
		job.setRunByLang(Lang.get());
		jobName = ResManager.loadKDString("【{0}】，第【{1}】批，开始执行操作人:{2}",
				"MfgUnAbsorbFeeCalcAction_34", "macc-sca-mservice", new Object[0]);
		jobName = MessageFormat.format(jobName,
				taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp,
				currbatch + "/" + totalBatch, RequestContext.get().getUserName());
		job.setName(jobName);
		job.setJobType(JobType.BIZ);
		job.setParams(jobParams);
		job.setAppId("sca");
		job.setTaskClassname("kd.macc.sca.mservice.costcalc.action.task.MfgUnAbsorbFeeCalcTaskAction");
		job.setRunByUserId(RequestContext.get().getCurrUserId());
		return JobClient.dispatch(job);
	}

	/**
	 * Runs one pass for currCostObjectIds: deletes stale bills, loads balances and amounts,
	 * calculates, then persists. Callers must clear createdMfgEntryRow first, because
	 * clearVariable resets only the diffs, the pending saves and the voucher cache.
	 */
	public void unAbsorbCalc( ) {
		clearVariable();
		//如果标准成本差异单(成本调整单)存在已被删除的未结转单关联信息，则反审核删除引用的标准成本差异单。
		delCostAdjustByUnabsorbdiff();
		// Must follow delCostAdjustByUnabsorbdiff, which finds the adjustment bills through the
		// same DEL_SCA_UNABSORB_DIFF filter. Deleting the difference bills first would leave their
		// adjustment bills unfound.
		delUnabsorbDiff();
		delTotalMfgfee();

		if(isOtherCostObjectIds) {
			//不需要清理两次失效对象，因为会跳过计算。
			currCostObjectIds.removeAll(expireObjectIds);
			if(currCostObjectIds.isEmpty()) {
				return;
			}
		}
		//添加上期成本的制造费用未结转金额
		loadPrePeriodMfgFee();
		//加载总制造费用数据
		loadTotalMfgFeeal();
		//加载子要素吸收制造费用
		loadSubElementMfgFeeal();
		//加载子要素未吸收费用
		loadSubElementUnAbsorb();
		//计算分摊
		doCalculate();

		if(isOtherCostObjectIds) {
			//如果是外部成本中心，则在计算结束后，直接将分摊的数据写入未吸收分录
			Map<Long, CalcResultHeader> finResults = getSingleBatchResultManager().getFinResults();
			List<CalcResultMfgEntryRow> saveCalcMfgEntryRows = new ArrayList<>(10);
			for (Map.Entry<Long, CalcResultHeader> calcResultHeaderEntry : finResults.entrySet()) {
				CalcResultHeader value = calcResultHeaderEntry.getValue();
				saveCalcMfgEntryRows.addAll(value.getMfgEntryRows());
			}
			if(!saveCalcMfgEntryRows.isEmpty()) {
				// Rows go straight into the entry table with their own entry ids, 2,000 per batch.
				// For example, 4,500 rows become batches of 2,000, 2,000 and 500, each executed
				// under the period sharding hint.
				String absobEntrySql = "insert into T_SCA_UNABSORBENTRY(fentryid,fid,fseq,ftype,felementid,fsubelementid,fpdstartqty,fpdstartamt,fpdcurrqty,"
						+ "fpdcurramt,fpdendqty,fpdendamt,fpddiffqty,fpddiffamt,ftotaldiffqty,ftotaldiffamt,"
						+ "fsourceinfo,fmfgobjid,fmfgprotype) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				List<List<CalcResultMfgEntryRow>> splitLists = Lists.partition(saveCalcMfgEntryRows, 2000);
				List<Object[]> paramList = new ArrayList<>(10);
				for(List<CalcResultMfgEntryRow> list : splitLists) {
					for (CalcResultMfgEntryRow row : list) {
						Object[] paramArr = new Object[] {row.getEntryId(), row.getId(), row.getSeq(), row.getType(),
								row.getMfgElement(), row.getMfgSubElement(),
								row.getMfgPdStartQty(), row.getMfgPdStartAmt(), row.getMfgPdCurrQty(),
								row.getMfgPdCurrAmt(), row.getMfgPdEndQty(), row.getMfgPdEndAmt(),
								row.getMfgPdDiffQty(), row.getMfgPdDiffAmt(), row.getMfgTotalDiffQty(),
								row.getMfgTotalDiffAmt(), row.getMfgSourceInfo()
								, row.getCostObjectId(), row.getProductType()
						};
						paramList.add(paramArr);
					}
					try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult", new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId()));) {
						this.executeBatch(absobEntrySql, paramList);
					}
					// Cleared after each batch, so the next partition does not resend the earlier
					// parameter arrays.
					paramList.clear();
				}
			}
			for (Map.Entry<Long, CalcResultHeader> calcResultHeaderEntry : finResults.entrySet()) {
				CalcResultHeader value = calcResultHeaderEntry.getValue();
				// Empties the in-memory rows so that a later chunk, which reuses finResults, does
				// not insert them a second time.
				value.getMfgEntryRows().clear();
			}
		}

		// The bills built by doCalculate are saved only now, after the entry rows, with one save
		// call per bill type.
		if(!saveUnAbsorbDiffList.isEmpty()) {
			SaveServiceHelper.save(saveUnAbsorbDiffList.toArray(new DynamicObject[0]));
			logger.info(String.format("生成未吸收费用差异单 %s 张", saveUnAbsorbDiffList.size()));
		}
		if(!saveMfgfeeList.isEmpty()){
			SaveServiceHelper.save(saveMfgfeeList.toArray(new DynamicObject[0]));
			logger.info(String.format("生成子要素总制造费用单 %s 张", saveMfgfeeList.size()));
		}

		//根据参数设置，提交未结转单的自动调整
		boolean isAdjectBill = isAdjectBill(args);
		if(isAdjectBill){
			String param = CostCalcArgs.toJSONString(args);
			// The auto-adjust call receives the pass's main and side cost objects as both its
			// cost-object set and its unabsorbed cost-object set.
			CalcDataArgs oldVarArgs = FinishCalcHelper.getCalcDataArgs(param);
			Set<Long> mfgMainSideObjIds = getSingleBatchContext().getMfgMainSideObjIds(currCostObjectIds);
			oldVarArgs.setCostObjects(new HashSet<>(mfgMainSideObjIds));
			oldVarArgs.setUnAbCostObjects(new HashSet<>(mfgMainSideObjIds));
			MfgUnAbsorbFeeHelper.unabsorbFeeToCalNotCheck(oldVarArgs);
		}
	}

	/***
	 * 系统参数中未设置逐项冲减策略时，需要自动调整未结转单
	 */
	private static boolean isAdjectBill(CostCalcArgs param){
		// Ids pass through their string form, so a null org or cost account becomes the text null
		// and throws NumberFormatException.
		Long orgId = Long.valueOf(String.valueOf(param.getOrgId()));
		Long costAccountId = Long.valueOf(String.valueOf(param.getCostAccountId()));

		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("costaccount", "=", costAccountId);
		QFilter qfAppNum = new QFilter("appnum", "=", "sca");
		QFilter qfStrategy = new QFilter("reductstrategy", "=", "ITEMIZED_REDUCT");
		return !QueryServiceHelper.exists("cad_sysparam", new QFilter[] { qfOrg, qfCostAccount, qfAppNum, qfStrategy });
	}

	/**
	 * 保存需要新生成的计算结果单表头，并通过sql批量写入其分录
	 */
	private void saveFinishCalcResult() {
		// Drains the headers queued by genCalcResultObject. Headers are saved through the ORM and
		// their ids registered with the result manager. Entry rows are renumbered from 1 within
		// each header and inserted by SQL in batches of 1,000 under the period sharding hint.
		List<CalcResultHeader> saveCalcResultHeaders = new ArrayList<>(10);
		List<CalcResultEntryRow> saveCalcResultEntryRows = new ArrayList<>(10);
		Long userId = RequestContext.get().getCurrUserId();
		// All headers saved in one call share the same modifier and modify time.
		Date modifyTime = TimeServiceHelper.now();
		if (!CadEmptyUtils.isEmpty(getSingleBatchResultManager().getNeedGenCalcResult())) {
			for (CalcResultHeader calcResult : getSingleBatchResultManager().getNeedGenCalcResult()) {
				saveCalcResultHeaders.add(calcResult);
				getResultManager().getCalcResultIds().add(calcResult.getId());
				// 设置修改人修改时间
				calcResult.setModifier(userId);
				calcResult.setModifyTime(modifyTime);
				for (int i = 0; i < calcResult.getEntryRows().size(); i++) {
					CalcResultEntryRow entryRow = calcResult.getEntryRows().get(i);
					entryRow.setSeq(i + 1);
					saveCalcResultEntryRows.add(entryRow);
				}
			}
		}
		if (!saveCalcResultHeaders.isEmpty()) {
			SaveServiceHelper.save(CalcResultHeader.getDataEntityType(), saveCalcResultHeaders.toArray());
		}
		if (!saveCalcResultEntryRows.isEmpty()) {
			String entryInsertSql =
					"insert into t_sca_calcresultentry(fentryid,fid,fseq,fdatatype,fcaltype,fdifftype,felementid,fsubelementid,fresourceid,fcalcbasis,fcostlevel,fcostobjectid,fproducttype,fmaterialid,fauxpty,fmatversionid,fkeycol,fkeycolid,fpdstartqty,fpdstartamount,"
							+ "fpdcurrtqty,fpdcurramount,fpdcompqty,fpdcompanount,fpdendqty,fpdendamount,ftotalqty,ftotalamount,fstdqty,fstdamount,fdiffqty,fdiff,fcostupdatediff,fcostupdatediffamt,fsourceinfo) "
							+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			List<List<CalcResultEntryRow>> splitLists = Lists.partition(saveCalcResultEntryRows, 1000);
			List<Object[]> paramList = new ArrayList<>(10);
			for(List<CalcResultEntryRow> list : splitLists) {
				for (CalcResultEntryRow row : list) {
					// Rows without a data type are not inserted, though they have already taken
					// their place in the seq numbering.
					if(row.getDataType() == null){
						continue;
					}
					Object[] paramArr = new Object[] {row.getEntryId(), row.getId(), row.getSeq(), row.getDataType(),
							row.getCalType(), getDbStr(row.getDiffType()), row.getElement(), row.getSubElement(),
							row.getResource(), getDbStr(row.getCalcbasis()), getDbStr(row.getCostLevel()),
							row.getCostObject(), row.getProductType(), row.getMaterial(), row.getAuxpty(),
							row.getMatVersion(), getDbStr(row.getKeycol()), row.getKeycolId(), row.getPdStartQty(),
							row.getPdStartAmount(), row.getPdCurrQty(), row.getPdCurrAmount(), row.getPdCompQty(),
							row.getPdCompAmount(), row.getPdEndQty(), row.getPdEndAmount(), row.getTotalQty(),
							row.getTotalAmount(), row.getStdQty(), row.getStdAmount(), row.getDiffQty(),
							row.getDiffAmount(), row.getCostUpdateDiffQty(), row.getCostUpdateDiffAmount(),
							row.getSourceInfo()};
					paramList.add(paramArr);
				}
				try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult", new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId()));) {
					this.executeBatch(entryInsertSql, paramList);
				}
				paramList.clear();
			}
		}
	}

	/**
	 * Nullable string columns get a single space instead of null, the same blank value this class
	 * compares vouchernum against.
	 */
	private String getDbStr(String key){
		if(key == null){
			return " ";
		}
		return key;
	}

	/**
	 * 读取上期本月末差异金额（成本计算结果单）
	 */
	private void loadPrePeriodMfgFee() {
		// Reads the previous period's type-1 unabsorbed entries for the pass's main and side
		// objects. It seeds createdMfgEntryRow with them as this period's start quantity and
		// amount, along with the prior cumulative totals.
		List<QFilter> qFilterList = Lists.newArrayList();
		qFilterList.add(new QFilter("org", "=", this.args.getOrgId()));
		qFilterList.add(new QFilter("costaccount", "=", this.args.getCostAccountId()));
		qFilterList.add(new QFilter("period", "=", this.args.getPrePeriodId()));
		if (!CadEmptyUtils.isEmpty(this.args.getCostCenterIds())) {
			qFilterList.add(new QFilter("costcenter", "in", this.args.getCostCenterIds()));
		}
		qFilterList.add(new QFilter("unabsorbentry.mfgType", "=", "1"));
		// Restricts the query to the main and side objects of the pass, not just the pass ids
		// themselves.
		qFilterList.add(new QFilter("costobject", "in", getSingleBatchContext().getMfgMainSideObjIds(currCostObjectIds)));

		String selectedFields =
				"costobject,costcenter,period,unabsorbentry.mfgtype as mfgtype,0 as type,unabsorbentry.mfgsubelement subelement,unabsorbentry.mfgpdendqty pdendqty,unabsorbentry.mfgpdendamt amount,unabsorbentry.mfgtotaldiffqty totaldiffqty,unabsorbentry.mfgtotaldiffamt totaldiffamt,unabsorbentry.mfgobj belongobj,unabsorbentry.mfgprotype producttype";
		int rowCount = 0;
		DataSet preCalcResultDs = QueryServiceHelper.queryDataSet("mfgUnAbsorbFeeCalcAction.loadPrePeriodMfgFee",
				"sca_calcresult",
				selectedFields,
				qFilterList.toArray(new QFilter[0]),
				"id desc,unabsorbentry.mfgtype desc");
		try (preCalcResultDs) {
			while (preCalcResultDs.hasNext()) {
				Row entryRow = preCalcResultDs.next();
				BigDecimal preEndAmt = entryRow.getBigDecimal("amount");
				BigDecimal preEndQty = entryRow.getBigDecimal("pdendqty");
				rowCount ++;
				Long subElementId = entryRow.getLong("subelement");
				// The source type comes from the constant 0 in the select, the same type
				// totalSubtractAbsorb uses. Start balances and current amounts therefore meet on
				// one row per product and subelement.
				UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(entryRow.getLong("costcenter"),
						entryRow.getLong("costobject"), entryRow.getLong("belongobj"), entryRow.getString("producttype"), entryRow.getLong("subelement"), entryRow.getInteger("type"));
				//添加制造费用未结转金额
				CalcResultMfgEntryRow mfgEntryRow =
						createdMfgEntryRow.computeIfAbsent(key, s -> new CalcResultMfgEntryRow());
				if (!CadEmptyUtils.isEmpty(subElementId)) {
					mfgEntryRow.setMfgElement(elementDetails.get(subElementId));
				}
				mfgEntryRow.setMfgSubElement(subElementId);
				// These setters replace rather than add. With rows ordered by id descending, a key
				// read twice keeps the values of its lower-id row.
				mfgEntryRow.setMfgPdStartQty(preEndQty);
				mfgEntryRow.setMfgPdStartAmt(preEndAmt);
				mfgEntryRow.addTaskValInfo("this",
						"",
						String.format("PreEndAmt %s", preEndAmt),
						"PdStartAmt",
						preEndAmt);
				mfgEntryRow.setMfgPreTotalDiffQty(entryRow.getBigDecimal("totaldiffqty"));
				mfgEntryRow.setMfgPreTotalDiffAmt(entryRow.getBigDecimal("totaldiffamt"));
			}
		}
		logger.info(String.format("读取上期计算结果单（sca_calcresult）制费未吸收数据，共取出数据%s行，取数条件：\r\n %s",
				rowCount,
				getContext().getFilterBuilder().buildQFilterLogString(qFilterList)));
	}

	/**
	 * Resetting the voucher cache makes getQfilters reload the vouchered bill ids in each pass.
	 * createdMfgEntryRow is left for callers to clear.
	 */
	private void clearVariable() {
		totalDiffs.clear();
		saveUnAbsorbDiffList.clear();
		saveMfgfeeList.clear();
		unabsorbDiffIds_voucher = null;
	}

	/**
	 * Works on local maps keyed without source type. unAbsorbMap starts as allocated minus
	 * absorbed, is prorated, gains joint-product keys, is netted against vouchered amounts and is
	 * then grouped per product into difference bills; subTotalMap becomes the total-fee bills.
	 * Calc result rows are written before the voucher netting, so they carry the full prorated
	 * amounts.
	 */
	private void doCalculate() {
		Map<UnAbsorbFeeGroupKey, BigDecimal> subTotalMap = new HashMap<>();  // 总制造费用
		Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap = new HashMap<>();   //制造费用未结转金额
		Map<UnAbsorbFeeGroupKey, BigDecimal> costobjectUnAbsorbMap = new HashMap<>(); // 本期差异
		Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> subTotalResultMap = new HashMap<>(); // 总制造费用
		Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbResultMap = new HashMap<>(); // 制造费用未结转
		Map<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> sumRowMap = new HashMap<>(8);

		totalSubtractAbsorb(unAbsorbMap, subTotalMap); //总制造费用减去吸收金额

		Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap =
				getSingleBatchContext().getMfgObjectInfosMap(currCostObjectIds);
		// With no object info for the pass, nothing is written: no rows and no bills.
		if (CadEmptyUtils.isEmpty(objectInfosMap)) {
			logger.info("未查询到成本核算对象信息，跳过");
			return;
		}

		unAbsorbProAlloc(unAbsorbMap, objectInfosMap);// 制造费用未结转
		// Must run after proration, which creates the joint-product rows this consumes and removes
		// from createdMfgEntryRow. addExtraRow then writes whatever is left, and the sum rows come
		// last so they include both.
		addMainJoinRow(unAbsorbMap, objectInfosMap);
		addExtraRow();
		addMainJoinSumRow(sumRowMap, objectInfosMap);

		// An empty map means no amounts and no start balances were found, so no bills are built
		// even though rows may already have been added.
		if (CadEmptyUtils.isEmpty(unAbsorbMap)) {
			return;
		}

		removeVoucher(unAbsorbMap); //扣除已生成凭证的未吸收差异

		totalCostObjectUnAbsorbAmount(unAbsorbMap, costobjectUnAbsorbMap);

		// Both maps are grouped by the key without subelement, giving a subelement-to-amount map
		// for each product.
		unAbsorbResultMap = getResultAbsorbMap(unAbsorbMap); //按成本对象分组；
		subTotalResultMap = getResultAbsorbMap(subTotalMap);

		insetUnabsorb(unAbsorbResultMap, costobjectUnAbsorbMap);
		insetTotalMfgFee(subTotalResultMap);
	}

	//将剩余的制造费用行补充到计算结果单
	public void addExtraRow(){
		if(!createdMfgEntryRow.isEmpty()) {
			for(Map.Entry<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> extraRow : createdMfgEntryRow.entrySet() ) {
				UnAbsorbFeeGroupKey key = extraRow.getKey();
				Long costObjectId = key.getCostObjectId();
				CalcResultHeader calcResultHeader =
						getSingleBatchResultManager().getCalcResults().get(costObjectId);
				if (calcResultHeader == null) {
					calcResultHeader = getSingleBatchResultManager().getFinResults().get(costObjectId);
				}
				if (calcResultHeader == null) {
					DynamicObject costObjectDy =
							BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "name");
					getResultManager().getTaskRecorder().insertCalcErrorInfo(getDetailTaskConfigId(), key.getCostCenterid(), ResManager.loadKDString("成本核算对象:",
							"MfgUnAbsorbFeeCalcAction_25", "macc-sca-mservice", new Object[0])
							.concat(costObjectDy == null ? "" : costObjectDy.getString("name"))
							.concat(ResManager.loadKDString("未找到计算结果单。",
									"MfgUnAbsorbFeeCalcAction_26", "macc-sca-mservice", new Object[0])));
					continue;
				}
				CalcResultMfgEntryRow joinRow = createdMfgEntryRow.get(key);
				// The row is appended to the header, whose cost object is the main object, while
				// the row itself carries the product from the key.
				CalcResultMfgEntryRow entryRow = calcResultHeader.addMfgFeeEntry("1");
				entryRow.setCostObjectId(key.getBelongObjectId());
				entryRow.setProductType(key.getProductType());
				entryRow.setMfgPdDiffQty(joinRow.getMfgPdDiffQty());
				entryRow.setMfgPdDiffAmt(joinRow.getMfgPdDiffAmt());
				entryRow.setMfgPdStartQty(joinRow.getMfgPdStartQty());
				entryRow.setMfgPdStartAmt(joinRow.getMfgPdStartAmt());
				entryRow.setMfgPdCurrQty(joinRow.getMfgPdCurrQty());
				entryRow.setMfgPdCurrAmt(joinRow.getMfgPdCurrAmt());
				entryRow.setMfgPdEndQty(joinRow.getMfgPdEndQty());
				entryRow.setMfgPdEndAmt(joinRow.getMfgPdEndAmt());
				entryRow.setMfgElement(joinRow.getMfgElement());
				entryRow.setMfgSubElement(joinRow.getMfgSubElement());
				entryRow.addMfgTotalDiffQty(joinRow.getMfgPreTotalDiffQty());
				entryRow.addMfgTotalDiffAmt(joinRow.getMfgPreTotalDiffAmt());

				// 记录计算过程
				entryRow.addAllTaskValInfos(joinRow, "PdStartQty");
				entryRow.addAllTaskValInfos(joinRow, "PdStartAmount");
				entryRow.addAllTaskValInfos(joinRow, "PdCurrQty");
				entryRow.addAllTaskValInfos(joinRow, "PdCurrAmount");
				entryRow.addAllTaskValInfos(joinRow, "DiffAmount");
				entryRow.addAllTaskValInfos(joinRow, "PdEndQty");
				entryRow.addAllTaskValInfos(joinRow, "PdEndAmount");
				entryRow.addAllTaskValInfos(joinRow, "DiffQty");
				entryRow.addAllTaskValInfos(joinRow, "DiffAmt");
				entryRow.addAllTaskValInfos(joinRow, "TotalDiffQty");
				entryRow.addAllTaskValInfos(joinRow, "TotalDiffAmt");
			}
		}
	}

	 /**
	  * Loads the current-period calc results with bizstatus B for the chunk into finResults
	  * headers keyed by cost object; an empty list loads every such result. It then deletes all
	  * their unabsorbed entries by SQL, in groups of up to 10,000 ids. The delete must come first
	  * because unAbsorbCalc inserts the recalculated entries for these headers.
	  */
	 public void getFinishCalcResult(List<Object> batchObjIds) {
		 CostCalcArgs inputArgs = getContext().getInputArgs();
		 Long orgId = inputArgs.getOrgId();
		 Long costAccountId = inputArgs.getCostAccountId();
		 Long periodId = inputArgs.getPeriodId();
		 QFilter orgQf = new QFilter("org", "=", orgId);
		 QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
		 QFilter periodQf = new QFilter("period", "=", periodId);
		 if (!CadEmptyUtils.isEmpty(batchObjIds)) {
			 Set<Long> costObjectIds = new HashSet<>(batchObjIds.size());
			 for (Object currentObjId : batchObjIds) {
				 costObjectIds.add(Long.parseLong(String.valueOf(currentObjId)));
			 }
			 periodQf.and("costobject", "in", costObjectIds);
		 }
		 QFilter bizStatusQf = new QFilter("bizstatus", "=", "B");
		 Set<Long> resultIds = new HashSet<>(64);
		 try (DataSet calcDataSet =
				 QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcAction_getFinishCalcResult",
						 "sca_calcresult",
						 "id",
						 new QFilter[] {orgQf, costAccountQf, periodQf, bizStatusQf},
						 "id desc")) {
			 while (calcDataSet.hasNext()) {
				 Row row = calcDataSet.next();
				 resultIds.add(row.getLong("id"));
			 }
		 }
		 //加载计算结果单表头，并清理其未吸收分录
		 if (!CadEmptyUtils.isEmpty(resultIds)) {
			 DynamicObject[] calcResults =
					 BusinessDataServiceHelper.load("sca_calcresult",
							 "id,billno,org.id,costaccount.id,costcenter.id,currency.id,period.id,costobject.id,bizdate,billstatus,bizstatus",
							 new QFilter[] {new QFilter("id", "in", resultIds)});
			 if (!CadEmptyUtils.isEmpty(calcResults)) {
				 for (DynamicObject calcResult : calcResults) {
					 // When two results share a cost object, the later one overwrites the header
					 // fields, so the header carries the id of the last result loaded.
					 CalcResultHeader calcResultHeader = getSingleBatchResultManager().getFinResults()
							 .computeIfAbsent(calcResult.getLong("costobject.id"), s -> new CalcResultHeader());
					 calcResultHeader.setId(calcResult.getLong("id"));
					 calcResultHeader.setBillNo(calcResult.getString("billno"));
					 calcResultHeader.setOrg(calcResult.getLong("org.id"));
					 calcResultHeader.setCostAccount(calcResult.getLong("costaccount.id"));
					 calcResultHeader.setCostCenter(calcResult.getLong("costcenter.id"));
					 calcResultHeader.setCurrency(calcResult.getLong("currency.id"));
					 calcResultHeader.setPeriod(calcResult.getLong("period.id"));
					 calcResultHeader.setCostObject(calcResult.getLong("costobject.id"));
					 calcResultHeader.setBizDate(calcResult.getDate("bizdate"));
					 calcResultHeader.setBillStatus(calcResult.getString("billstatus"));
					 calcResultHeader.setBizStatus(calcResult.getString("bizstatus"));
				 }
			 }
			 DBRoute dbRoute = new DBRoute("cal");
			 try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult", new HintCondition("fperiodid", "=", periodId));) {
				 // Guava partition keeps every id list non-empty, so the IN text built below
				 // always has at least one id.
				 List<List<Long>> allList = Lists.partition(Lists.newArrayList(resultIds), 10000);
				 for(List<Long> list : allList) {
					 this.deleteUnAbsorbEntryData(dbRoute, list);
				 }
			 }
		 }
	 }

	/**
	 * Deletes by header id. The ids are written into the SQL text through getInStringFromList
	 * rather than bound as parameters.
	 */
	private void deleteUnAbsorbEntryData(DBRoute dbRoute, List<Long> list) {
		String deleteSql = "delete from t_sca_unabsorbentry where fid in " + MfgUnAbsorbFeeCalcAction.getInStringFromList(
				list);
		DB.execute(dbRoute, deleteSql);
	}

	/**
	 * Builds text such as " (1,2,3) " from each element's toString. Returns null for a null or
	 * empty list.
	 */
	public static String getInStringFromList(List<Long> list) {
		if (list == null || list.size() == 0) {
			return null;
		}
		StringBuilder in = new StringBuilder();
		in.append(" (");
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			in.append(iter.next().toString());
			if (iter.hasNext()) {
				in.append(",");
			}
		}
		in.append(") ");
		return in.toString();
	}

	/**
	 * Creates current-period headers for out-of-range objects that lack one. First their existing
	 * results are expired. Then the latest-period result with bizstatus B for each object is
	 * copied under a new id, and its type-1 unabsorbed entries seed createdMfgEntryRow, with end
	 * balances becoming start balances.
	 */
	private void genCalcResultObject(){
		//先将原来的计算结果单置为过期；
		expireCalcResult(needGenCalcResultObjectIds);

		CostCalcArgs inputArgs = getContext().getInputArgs();
		Long orgId = inputArgs.getOrgId();
		Long costAccountId = inputArgs.getCostAccountId();
		QFilter orgQf = new QFilter("org", "=", orgId);
		QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
		QFilter bizStatusQf = new QFilter("bizstatus", "=", "B");
		bizStatusQf.and("costobject", "in", needGenCalcResultObjectIds);
		Set<Long> resultIds = new HashSet<>(64);
		// No period filter here: every period's results with bizstatus B are read, and the
		// grouping below keeps the latest per object.
		try (DataSet calcDataSet = QueryServiceHelper.queryDataSet("MfgUnAbsorbFeeCalcAction_getFinishCalcResult",
				"sca_calcresult",
				"id,costobject,period",
				new QFilter[] {orgQf, costAccountQf,  bizStatusQf},
				null);
				// 每个成本对象取最新期间的计算结果单
				DataSet lastCalcDataSet = calcDataSet.groupBy(new String[] { "costobject" }).maxP("period", "id").finish()) {
			for (Row row : lastCalcDataSet) {
				resultIds.add(row.getLong("id"));
			}
		}
		if(CadEmptyUtils.isEmpty(resultIds)){
			return;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType("sca_calcresult");
		DynamicObject[] calcResults =
				BusinessDataServiceHelper.load(resultIds.toArray(new Object[0]), type);

		if (CadEmptyUtils.isEmpty(calcResults)) {
			return;
		}
		for (DynamicObject calcResult : calcResults) {
			Long costobjectId = calcResult.getLong("costobject.id");
			// Objects already in finResults keep their header. Only new ones are queued in
			// getNeedGenCalcResult for saving.
			if(!getSingleBatchResultManager().getFinResults().containsKey(costobjectId)) {
				CalcResultHeader calcResultHeader = getSingleBatchResultManager().getFinResults()
						.computeIfAbsent(costobjectId, s -> new CalcResultHeader());
				getSingleBatchResultManager().getNeedGenCalcResult().add(calcResultHeader);

				calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
				// loadOtherCostObjectIds skips results whose bill number starts with NO.WQ, so
				// these generated results are not read back as out-of-range sources by its first
				// query.
				calcResultHeader.setBillNo("NO.WQ." + System.currentTimeMillis());
				calcResultHeader.setOrg(calcResult.getLong("org.id"));
				calcResultHeader.setCostAccount(calcResult.getLong("costaccount.id"));
				calcResultHeader.setCostCenter(calcResult.getLong("costcenter.id"));
				calcResultHeader.setCurrency(calcResult.getLong("currency.id"));
				calcResultHeader.setPeriod(inputArgs.getPeriodId());
				calcResultHeader.setCostObject(calcResult.getLong("costobject.id"));
				// bizDate may come back as a Date or a Calendar. Null or any other type leaves the
				// header's business date unset.
				Object bizDate = TimeUtils.compareToEndDate(getContext().getInputArgs().getEndDate());
				if (bizDate != null) {
					if (bizDate instanceof Date) {
						calcResultHeader.setBizDate((Date) bizDate);
					} else if (bizDate instanceof Calendar) {
						calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
					}
				}
				calcResultHeader.setBillStatus(calcResult.getString("billstatus"));
				calcResultHeader.setBizStatus(calcResult.getString("bizstatus"));

				DynamicObjectCollection calcResultEntry = calcResult.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : calcResultEntry) {
					CalcResultEntryRow entryRow = calcResultHeader.addNew();
					entryRow.setResource(entry.getLong("resource.id"));
					entryRow.setCostLevel(entry.getString("costlevel"));
					entryRow.setCalcbasis(entry.getString("calcbasis"));
					entryRow.setElement(entry.getLong("element.id"));
					entryRow.setSubElement(entry.getLong("subelement.id"));
					entryRow.setMaterial(entry.getLong("material.id"));
					entryRow.setAuxpty(entry.getLong("auxpty.id"));
					entryRow.setMatVersion(entry.getLong("matversion.id"));
					entryRow.setCostObject(entry.getLong("obj.id"));
					entryRow.setProductType(entry.getString("producttype"));
					entryRow.setDataType(entry.getString("datatype"));
					entryRow.setCalType(entry.getString("caltype"));
					entryRow.setDiffType(entry.getString("difftype"));
					entryRow.setStdAmount(entry.getBigDecimal("stdamount"));
					entryRow.setStdQty(entry.getBigDecimal("stdqty"));
					entryRow.setTotalAmount(entry.getBigDecimal("totalamount"));
					entryRow.setTotalQty(entry.getBigDecimal("totalqty"));
					entryRow.setCostUpdateDiffAmount(entry.getBigDecimal("costupdatediffamt"));
					entryRow.setCostUpdateDiffQty(entry.getBigDecimal("costupdatediffqty"));
				}

				DynamicObjectCollection calcMftEntry = calcResult.getDynamicObjectCollection("unabsorbentry");
				for (DynamicObject mftentry : calcMftEntry) {
					String mfgType = mftentry.getString("mfgType");
					// Only type "1" unabsorbed rows are carried over; the type "5" sum rows are
					// rebuilt by addSumRowByHeader.
					if(!"1".equals(mfgType)) {
						continue;
					}
					Long subelementId = mftentry.getLong("mfgsubelement.id");
					UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(
							calcResult.getLong("costcenter.id"), calcResult.getLong("costobject.id"), mftentry.getLong("mfgobj.id"),
							mftentry.getString("mfgprotype"), subelementId, mftentry.getInt("mfgtype"));
					CalcResultMfgEntryRow mfgEntryRow =
							createdMfgEntryRow.computeIfAbsent(key, s -> new CalcResultMfgEntryRow());
					if (!CadEmptyUtils.isEmpty(subelementId)) {
						mfgEntryRow.setMfgElement(elementDetails.get(subelementId));
					}
					mfgEntryRow.setMfgSubElement(subelementId);
					mfgEntryRow.setMfgPdStartQty(mftentry.getBigDecimal("mfgpdendqty"));
					mfgEntryRow.setMfgPdStartAmt(mftentry.getBigDecimal("mfgpdendamt"));
					mfgEntryRow.setMfgPreTotalDiffQty(mftentry.getBigDecimal("mfgtotaldiffqty"));
					mfgEntryRow.setMfgPreTotalDiffAmt(mftentry.getBigDecimal("mfgtotaldiffamt"));
				}
			}
		}

		// Saves the generated headers and copied entry rows at once, before any chunk is
		// processed.
		saveFinishCalcResult();
	}

	/**
	 * Finds the calc results that the common filter matches for these objects and rewrites their
	 * forgid in one SQL batch, with one parameter pair per id. Nothing runs when no result
	 * matches.
	 */
	private void expireCalcResult(Set<Long> resultObjectIds) {
		List<Object> costobjectIds = new ArrayList<>();
		costobjectIds.addAll(resultObjectIds);
		QFilter filter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, costobjectIds, true, true, true);
		// 先查询要过期的计算结果id，再通过sql按id批量更新
		Set<Long> calcResultIds = new HashSet<>();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("calcResult",
				"sca_calcresult",
				"id",
				new QFilter[] {filter},
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				calcResultIds.add(row.getLong(0));
			}
		}
		if (calcResultIds == null || calcResultIds.isEmpty()) {
			return;
		}
		List<Object[]> paramsList = new ArrayList<>(calcResultIds.size());
		for (Long id : calcResultIds) {
			SqlParameter[] params = new SqlParameter[2];
			params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
			params[1] = new SqlParameter("id", Types.BIGINT, id);
			paramsList.add(params);
		}
		try (ShardingHintContext ctx =
				 ShardingHintContext.createAndSet("t_sca_calcresult",
						 new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId()));) {
			DB.executeBatch(new DBRoute("cal"), SQL_UPDATE_CALC_RESULT, paramsList);
		}
	}

	/**
	 * In-range passes sum over the batch's calc results; out-of-range passes sum over the finished
	 * headers.
	 */
	private void addMainJoinSumRow(Map<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> sumRowMap,Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {
		if(!isOtherCostObjectIds) {
			addSumRowByHeader(getSingleBatchResultManager().getCalcResults(), sumRowMap, objectInfosMap);
		}else {
			addSumRowByHeader(getSingleBatchResultManager().getFinResults(), sumRowMap, objectInfosMap);
		}
	}

	/**
	 * For each pass object with a header, accumulates its mfg rows into one sum per center,
	 * object, product and product type, then appends the sums as type "5" rows. Quantities come
	 * from object info when present; amounts are added across subelements, while the cumulative
	 * quantity keeps the last row's value. It reads rows that addMainJoinRow and addExtraRow added
	 * just before, so it must run after them.
	 */
	private void addSumRowByHeader(Map<Long, CalcResultHeader> resultMap, Map<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> sumRowMap, Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {
		for (Object currCostObjectId : currCostObjectIds) {
			Long costObjectId = Long.parseLong(String.valueOf(currCostObjectId));
			if (resultMap.containsKey(costObjectId)) {
				CalcResultHeader header = resultMap.get(costObjectId);
				long costObject = header.getCostObject();
				long costCenter = header.getCostCenter();
				List<CalcResultMfgEntryRow> mfgEntryRows = header.getMfgEntryRows();
				for (CalcResultMfgEntryRow mfgEntryRow : mfgEntryRows) {
					long belongObjId = mfgEntryRow.getCostObjectId(); // 产品
					String productType = mfgEntryRow.getProductType(); // 产品类型

					UnAbsorbFeeGroupKey sumKey = new UnAbsorbFeeGroupKey(costCenter, costObject, belongObjId, productType, 0L, 0);
					CalcResultMfgEntryRow sumRow = sumRowMap.computeIfAbsent(sumKey, s -> new CalcResultMfgEntryRow());
					if (!CadEmptyUtils.isEmpty(objectInfosMap)) {
						Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosMap.get(costObject);
						if (!CadEmptyUtils.isEmpty(objectInfoMap)) {
							CalcResultObjectInfo objectInfo = objectInfoMap.get(belongObjId);
							if (objectInfo != null) {
								BigDecimal startQty = objectInfo.getStartQty();
								BigDecimal planQty = objectInfo.getPlanQty();
								BigDecimal finishQty = objectInfo.getFinishQty();
								sumRow.setMfgPdStartQty(startQty);
								sumRow.setMfgPdCurrQty(planQty);
								sumRow.setMfgPdDiffQty(finishQty);
								// 期末数量=期初数量+本期数量-完工入库数量
								sumRow.setMfgPdEndQty(startQty.add(planQty).subtract(finishQty));
							}
						}
					} else {// 无对象信息时取分录行的数量
						sumRow.setMfgPdStartQty(mfgEntryRow.getMfgPdStartQty());
						sumRow.setMfgPdCurrQty(mfgEntryRow.getMfgPdCurrQty());
						sumRow.setMfgPdDiffQty(mfgEntryRow.getMfgPdDiffQty());
						sumRow.setMfgPdEndQty(mfgEntryRow.getMfgPdEndQty());
					}
					sumRow.addMfgPdStartAmt(mfgEntryRow.getMfgPdStartAmt());
					sumRow.addMfgPdCurrAmt(mfgEntryRow.getMfgPdCurrAmt());
					sumRow.addMfgPdEndAmt(mfgEntryRow.getMfgPdEndAmt());
					sumRow.addMfgPdDiffAmt(mfgEntryRow.getMfgPdDiffAmt());
					sumRow.setMfgTotalDiffQty(mfgEntryRow.getMfgTotalDiffQty());
					sumRow.addMfgTotalDiffAmt(mfgEntryRow.getMfgTotalDiffAmt());
				}
			}
		}
		if (!CadEmptyUtils.isEmpty(sumRowMap)) {
			for (Map.Entry<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> sumRowEntry : sumRowMap.entrySet()) {
				UnAbsorbFeeGroupKey key = sumRowEntry.getKey();
				Long costObjectId = key.getCostObjectId();
				long belongObjectId = key.getBelongObjectId();
				String productType = key.getProductType();
				CalcResultMfgEntryRow sumRow = sumRowEntry.getValue();
				CalcResultHeader calcResultHeader = resultMap.get(costObjectId);
				if (calcResultHeader == null) {
					return;
				}
				CalcResultMfgEntryRow mfgSumRow = calcResultHeader.addMfgFeeEntry("5");
				mfgSumRow.setCostObjectId(belongObjectId);
				mfgSumRow.setProductType(productType);
				mfgSumRow.setMfgPdStartQty(sumRow.getMfgPdStartQty());
				mfgSumRow.setMfgPdStartAmt(sumRow.getMfgPdStartAmt());
				mfgSumRow.setMfgPdCurrQty(sumRow.getMfgPdCurrQty());
				mfgSumRow.setMfgPdCurrAmt(sumRow.getMfgPdCurrAmt());
				mfgSumRow.setMfgPdEndQty(sumRow.getMfgPdEndQty());
				mfgSumRow.setMfgPdEndAmt(sumRow.getMfgPdEndAmt());
				mfgSumRow.setMfgPdDiffQty(sumRow.getMfgPdDiffQty());
				mfgSumRow.setMfgPdDiffAmt(sumRow.getMfgPdDiffAmt());
				mfgSumRow.setMfgTotalDiffQty(sumRow.getMfgTotalDiffQty());
				mfgSumRow.setMfgTotalDiffAmt(sumRow.getMfgTotalDiffAmt());
			}
		}
		// Cleared so that the caller's map is empty again after the call.
		sumRowMap.clear();
	}

	/**
	 * For every unabsorbed key, looks up each product of the cost object in createdMfgEntryRow
	 * under the same center, subelement and source type. A row found there is moved onto the
	 * header as a type "1" row, and removing it keeps addExtraRow from writing it again. Products
	 * not yet in unAbsorbMap are gathered in joinMap and added after the loop, since putting new
	 * keys while iterating its entry set would throw ConcurrentModificationException.
	 */
	private void addMainJoinRow(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap, Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {
		Map<UnAbsorbFeeGroupKey, BigDecimal> joinMap = new HashMap<>(16);
		for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {
			UnAbsorbFeeGroupKey key = unAbsorbEntry.getKey();
			Long costObjectId = key.getCostObjectId();
			CalcResultHeader calcResultHeader =
					getSingleBatchResultManager().getCalcResults().get(costObjectId);
			if (calcResultHeader == null) {
				calcResultHeader = getSingleBatchResultManager().getFinResults().get(costObjectId);
			}
			if (calcResultHeader == null) {
				DynamicObject costObjectDy =
						BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "name");
				getResultManager().getTaskRecorder().insertCalcErrorInfo(getDetailTaskConfigId(), key.getCostCenterid(),ResManager.loadKDString("成本核算对象:", "MfgUnAbsorbFeeCalcAction_25", "macc-sca-mservice", new Object[0])
						.concat(costObjectDy == null ? "" : costObjectDy.getString("name"))
						.concat(ResManager.loadKDString("未找到计算结果单。", "MfgUnAbsorbFeeCalcAction_26", "macc-sca-mservice", new Object[0])));
				continue;
			}
			// Objects without product info get no joint rows, and their own row stays in
			// createdMfgEntryRow for addExtraRow to write.
			Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosMap.get(costObjectId);
			if (objectInfoMap == null || objectInfoMap.isEmpty()) {
				continue;
			}
			for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
				CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
				String productType = objectInfo.getProductType();
				long joinSideCostObjectId = objectInfo.getCostObjectId();
				UnAbsorbFeeGroupKey joinSideKey = new UnAbsorbFeeGroupKey(key.getCostCenterid(), key.getCostObjectId(),
						joinSideCostObjectId, productType, key.getSubelementId(), key.getSourceType());
				if (createdMfgEntryRow.containsKey(joinSideKey)) {
					CalcResultMfgEntryRow joinRow = createdMfgEntryRow.remove(joinSideKey);
					CalcResultMfgEntryRow entryRow = calcResultHeader.addMfgFeeEntry("1");
					entryRow.setCostObjectId(joinSideCostObjectId);
					entryRow.setProductType(productType);
					entryRow.setMfgPdDiffQty(joinRow.getMfgPdDiffQty());
					entryRow.setMfgPdDiffAmt(joinRow.getMfgPdDiffAmt());
					entryRow.setMfgPdStartQty(joinRow.getMfgPdStartQty());
					entryRow.setMfgPdStartAmt(joinRow.getMfgPdStartAmt());
					entryRow.setMfgPdCurrQty(joinRow.getMfgPdCurrQty());
					entryRow.setMfgPdCurrAmt(joinRow.getMfgPdCurrAmt());
					entryRow.setMfgPdEndQty(joinRow.getMfgPdEndQty());
					entryRow.setMfgPdEndAmt(joinRow.getMfgPdEndAmt());
					entryRow.setMfgElement(joinRow.getMfgElement());
					entryRow.setMfgSubElement(joinRow.getMfgSubElement());
					entryRow.addMfgTotalDiffQty(joinRow.getMfgTotalDiffQty());
					entryRow.addMfgTotalDiffAmt(joinRow.getMfgTotalDiffAmt());

					// 记录计算过程
					entryRow.addAllTaskValInfos(joinRow, "PdStartQty");
					entryRow.addAllTaskValInfos(joinRow, "PdStartAmount");
					entryRow.addAllTaskValInfos(joinRow, "PdCurrQty");
					entryRow.addAllTaskValInfos(joinRow, "PdCurrAmount");
					entryRow.addAllTaskValInfos(joinRow, "DiffAmount");
					entryRow.addAllTaskValInfos(joinRow, "PdEndQty");
					entryRow.addAllTaskValInfos(joinRow, "PdEndAmount");

					entryRow.addAllTaskValInfos(joinRow, "DiffQty");
					entryRow.addAllTaskValInfos(joinRow, "DiffAmt");
					entryRow.addAllTaskValInfos(joinRow, "TotalDiffQty");
					entryRow.addAllTaskValInfos(joinRow, "TotalDiffAmt");
					// The first amount seen for a product is kept; later keys for the same product
					// do not overwrite it.
					if (!unAbsorbMap.containsKey(joinSideKey) && !joinMap.containsKey(joinSideKey)) {
						joinMap.put(joinSideKey, entryRow.getMfgPdDiffAmt());
					}
				}
			}
		}
		if (!CadEmptyUtils.isEmpty(joinMap)) {
			unAbsorbMap.putAll(joinMap);
		}
	}

	/**
	 * Splits each unabsorbed amount (start plus current) between completed output and work in
	 * process, following the cost center's allocation standard. It writes the quantities and
	 * amounts onto the key's row in createdMfgEntryRow and replaces the map value with the amount
	 * allocated to completion. Failing to find a standard, object info, an equivalent factor or a
	 * non-zero divider logs a task error and skips the rest of that key.
	 */
	private void unAbsorbProAlloc(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap,
			Map<Long, Map<Long, CalcResultObjectInfo>> objectInfosMap) {
		Map<String, String> unAbsorbAllocStdMap = ProAllocStdHelper
				.getUnAbsorbAllocStdMap(getContext().getInputArgs().getOrgId(), getContext().getInputArgs().getCostAccountId());
		// An empty standard table aborts the whole action rather than skipping keys.
		if (CadEmptyUtils.isEmpty(unAbsorbAllocStdMap)) {
			throw new KDBizException(ResManager.loadKDString("未找到在产品分配标准，制费未吸收在产分摊失败。",
					"MfgUnAbsorbFeeCalcAction_32",
					"macc-sca-mservice",
					new Object[0]));
		}
		for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {
			UnAbsorbFeeGroupKey key = unAbsorbEntry.getKey();
			Long costObjectId = key.getCostObjectId();
			Long costCenterId = key.getCostCenterid();
			Long subElementId = key.getSubelementId();
			String proAllocStd = null;
			// 范围外已完工的成本对象不分配在产品
			if(this.isOtherCostObjectIds) {
				proAllocStd = "0";
			} else {
				proAllocStd = ProAllocStdHelper.getProAllocStd(unAbsorbAllocStdMap,
						getContext().getInputArgs().getCostAccountId(), costCenterId, subElementId);
			}
			// Objects in different cost centers or with different subelements can use different
			// standards, so this check is made per key.
			if (StringUtils.isEmpty(proAllocStd)) {
				DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
						"bos_costcenter",
						"id,name");
				DynamicObject subElementDy =
						BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");
				String errDesc =
						String.format(ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本子要素“%2$s”未找到“在产品分配标准”。",
								"MfgUnAbsorbFeeCalcAction_27",
								"macc-sca-mservice",
								new Object[0]),
								getDynamicObjectName(costCenterDy),
								getDynamicObjectName(subElementDy));
				logger.info(errDesc);
				getResultManager().getTaskRecorder().insertCalcErrorInfo(getDetailTaskConfigId(), costCenterId, errDesc);
				continue;
			}
			// The row may be created before the object-info check, so a key that fails afterwards
			// still leaves a row holding only its start and current values.
			CalcResultMfgEntryRow entryRow =
					createdMfgEntryRow.computeIfAbsent(key, s -> new CalcResultMfgEntryRow());
			Map<Long, CalcResultObjectInfo> objectInfoMap = objectInfosMap.get(costObjectId);
			if (CadEmptyUtils.isEmpty(objectInfoMap)) {
				DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(),
						"cad_costobject",
						"name");
				String errDesc = String.format(
						ResManager.loadKDString("未找到成本核算“%s”对象信息，计算失败。", "MfgUnAbsorbFeeCalcAction_28", "macc-sca-mservice", new Object[0]),
						getDynamicObjectName(costObjectDy));
				logger.info(errDesc);
				getResultManager().getTaskRecorder().insertCalcErrorInfo(getDetailTaskConfigId(), costCenterId, errDesc);
				continue;
			}
			entryRow.setCostObjectId(costObjectId);
			// The allocated row always belongs to the main product; joint shares go to separate
			// rows below.
			entryRow.setProductType("C");
			BigDecimal proEndQty = ProAllocHelper.getMainAndJoinEndQty(objectInfosMap.get(costObjectId));
			BigDecimal proFinishQty = ProAllocHelper.getMainAndJoinFinQty(objectInfosMap.get(costObjectId));
			BigDecimal mfgPdStartQty = entryRow.getMfgPdStartQty();
			BigDecimal mfgPdStartAmt = entryRow.getMfgPdStartAmt();
			BigDecimal mfgPdCurrQty = entryRow.getMfgPdCurrQty();
			BigDecimal mfgPdCurrAmt = entryRow.getMfgPdCurrAmt();

			BigDecimal pdendqty = BigDecimal.ZERO;
			BigDecimal pdendamount = BigDecimal.ZERO;
			BigDecimal diffQty = BigDecimal.ZERO;
			BigDecimal diffAmt = BigDecimal.ZERO;

			// The branch order picks the case: out-of-range first; then zero finished quantity,
			// which sends everything to work in process; then standard 0 or no work in process,
			// which sends everything to completion; then standard 5 (all to work in process) or
			// standards 1 and 2 (prorated). Any other standard leaves all four results at zero.
			if (this.isOtherCostObjectIds) {
				diffQty = mfgPdStartQty.add(mfgPdCurrQty);
				entryRow.addTaskValInfo("this",
						"",
						String.format("Std:Fin,PdStartQty %s + PdCurrQty %s", mfgPdStartQty, mfgPdCurrQty),
						"DiffQty",
						diffQty);
				// Amounts are rounded to the context's currency scale, while quantities are left
				// unrounded.
				diffAmt = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
				entryRow.addTaskValInfo("this",
						"",
						String.format("Std:Fin,PdStartAmount %s + PdCurrAmount %s", mfgPdStartAmt, mfgPdCurrAmt),
						"DiffAmount",
						diffAmt);

				 unAbsorbEntry.setValue(diffAmt);
			}else if (proFinishQty.compareTo(BigDecimal.ZERO) == 0) { // 完工数量为零，全部结转至期末在产
				pdendqty = mfgPdStartQty.add(mfgPdCurrQty);
				entryRow.addTaskValInfo("this",
						"",
						String.format("Std:FinQty=0,PdStartQty %s + PdCurrQty %s", mfgPdStartQty, mfgPdCurrQty),
						"PdEndQty",
						pdendqty);
				pdendamount = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
				entryRow.addTaskValInfo("this",
						"",
						String.format("Std:FinQty=0,PdStartAmount %s + PdCurrAmount %s", mfgPdStartAmt, mfgPdCurrAmt),
						"PdEndAmount",
						pdendamount);
				unAbsorbEntry.setValue(BigDecimal.ZERO);
			} else if ("0".equals(proAllocStd) || proEndQty.compareTo(BigDecimal.ZERO) <= 0) { // 期末在产数量为零，或在产品标准=不分摊，本期增减数量全部结转至本期完工量
				diffQty = mfgPdStartQty.add(mfgPdCurrQty);
				entryRow.addTaskValInfo("this",
						"",
						String.format("Std:0/EndQty=0,PdStartQty %s + PdCurrQty %s", mfgPdStartQty, mfgPdCurrQty),
						"DiffQty",
						diffQty);
				diffAmt = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
				entryRow.addTaskValInfo("this",
						"",
						String.format("Std:0/EndQty=0,PdStartAmount %s + PdCurrAmount %s", mfgPdStartAmt, mfgPdCurrAmt),
						"DiffAmount",
						diffAmt);
				unAbsorbEntry.setValue(diffAmt);
			} else { // 在完工与期末在产之间分摊
				if ("5".equals(proAllocStd)) { // 分配标准5：全部留在期末在产
					pdendqty = mfgPdStartQty.add(mfgPdCurrQty);
					entryRow.addTaskValInfo("this",
							"",
							String.format("Std:5,PdStartQty %s + PdCurrQty %s ", mfgPdStartQty, mfgPdCurrQty),
							"PdEndQty",
							pdendqty);
					pdendamount = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
					entryRow.addTaskValInfo("this",
							"",
							String.format("Std:5,PdStartAmount %s + PdCurrAmount %s ", mfgPdStartAmt, mfgPdCurrAmt),
							"PdEndAmount",
							pdendamount);
					unAbsorbEntry.setValue(BigDecimal.ZERO);
				} else if ("1".equals(proAllocStd) || "2".equals(proAllocStd)) { // 在产品标准为：按数量分配或约当产量法
					// Standard 1 weights work in process by 1. Standard 2 uses the equivalent
					// factor set for the cost center, object and subelement.
					BigDecimal equivalent = BigDecimal.ONE;
					if ("2".equals(proAllocStd)) { // 按照约当产量法分配，取子要素的约当系数明细
						equivalent = ScaCalcHelper.getCostobjectEquivalent(getSingleBatchContext().getEquivalentMap(),
								getSingleBatchContext().getContext().getInputArgs().getCostAccountId(),
								getSingleBatchContext().getContext().getInputArgs().getManuOrgId(),
								key.getCostCenterid(),
								key.getCostObjectId(),
								key.getSubelementId());
						if (equivalent == null) {
							DynamicObject costCenterDy =
									BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(),
											"bos_costcenter",
											"id,name");
							DynamicObject costObjectDy =
									BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(),
											"cad_costobject",
											"name");
							DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(),
									"cad_subelement",
									"name");
							String errDesc = String.format(ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本对象“%2$s”子要素“%3$s”未设置约当系数。",
									"MfgUnAbsorbFeeCalcAction_29",
									"macc-sca-mservice",
									new Object[0]),
									getDynamicObjectName(costCenterDy),

									getDynamicObjectName(costObjectDy),
									getDynamicObjectName(subElementDy));
							logger.info(errDesc);
							getResultManager().getTaskRecorder().insertCalcErrorInfo(getDetailTaskConfigId(), costCenterId, errDesc);
							continue;
						}
					}
					// For example: start 100 + current 200 = 300, finished 40, work in process 20,
					// factor 0.5. The divider is 20 × 0.5 + 40 = 50, the completion share is 300 ×
					// 40 / 50 = 240, and work in process keeps 60.
					BigDecimal divider = proEndQty.multiply(equivalent).add(proFinishQty); // 在产品数*约当系数+完工入库数量
					if (divider.compareTo(BigDecimal.ZERO) == 0) {
						DynamicObject costCenterDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostCenterid(),
								"bos_costcenter",
								"id,name");
						DynamicObject costObjectDy = BusinessDataServiceHelper.loadSingleFromCache(key.getCostObjectId(),
								"cad_costobject",
								"name");
						DynamicObject subElementDy = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(),
								"cad_subelement",
								"name");
						String errDesc = String.format(ResManager.loadKDString("成本中心:%1$s ,子要素: %2$s , 成本核算对象 :%3$s , 期末在产品数量*约当系数+完工入库数量=0。",
								"MfgUnAbsorbFeeCalcAction_30",
								"macc-sca-mservice",
								new Object[0]),
								getDynamicObjectName(costCenterDy),
								getDynamicObjectName(costObjectDy),
								getDynamicObjectName(subElementDy));
						logger.info(errDesc);
						getResultManager().getTaskRecorder().insertCalcErrorInfo(getDetailTaskConfigId(), costCenterId, errDesc);
						continue;
					}
					BigDecimal totalQty = mfgPdStartQty.add(mfgPdCurrQty); // 期初量+本期增减量
					BigDecimal totalAmt = mfgPdStartAmt.add(mfgPdCurrAmt).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
					// The amount is divided straight to currency scale and work in process takes
					// the remainder, so the two always add back to the rounded total. Quantities
					// keep 10 decimal places.
					diffQty = totalQty.multiply(proFinishQty).divide(divider, 10, RoundingMode.HALF_UP).setScale(10, RoundingMode.HALF_UP); // 完工分摊数量
					diffAmt = totalAmt.multiply(proFinishQty)
							.divide(divider, getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP); // 完工分摊金额
					pdendqty = totalQty.subtract(diffQty);
					pdendamount = totalAmt.subtract(diffAmt);

					entryRow.addTaskValInfo("this",
							"",
							String.format(
									"Std:1/2,(PdStartQty %s + PdCurrQty %s )* ProFinQty %s /(ProEndQty %s* Equivalent %s + ProFinQty %s)",
									mfgPdStartQty,
									mfgPdCurrQty,
									proFinishQty,
									proEndQty,
									equivalent,
									proFinishQty), "DiffQty", diffQty);
					entryRow.addTaskValInfo("this",
							"",
							String.format(
									"Std:1/2,(PdStartAmt %s + PdCurrAmt %s )* ProFinQty %s /(ProEndQty %s* Equivalent %s + ProFinQty %s)",
									mfgPdStartAmt,
									mfgPdCurrAmt,
									proFinishQty,
									proEndQty,
									equivalent,
									proFinishQty), "DiffAmount", diffAmt);
					entryRow.addTaskValInfo("this",
							"",
							String.format("Std:1/2,(PdStartQty %s + PdCurrQty %s ) -DiffQty %s",
									mfgPdStartQty,
									mfgPdCurrQty,
									diffQty),
							"PdEndQty",
							pdendqty);
					entryRow.addTaskValInfo("this",
							"",
							String.format("Std:1/2,(PdStartAmt %s + PdCurrAmt %s ) -DiffAmount %s",
									mfgPdStartAmt,
									mfgPdCurrAmt,
									diffAmt),
							"PdEndAmount",
							pdendamount);
					unAbsorbEntry.setValue(diffAmt);
				}
			}
			// Added rather than set, so the end values accumulate onto whatever the row already
			// holds.
			entryRow.addMfgPdEndQty(pdendqty);
			entryRow.addMfgPdEndAmt(pdendamount);

			// Joint allocation runs only when ScaCalcHelper.isContainsProductFacted reports type
			// "A" for the object's products and there is a non-zero quantity or amount to
			// allocate. Otherwise the whole completion share stays on the main row.
			if(ScaCalcHelper.isContainsProductFacted(objectInfoMap, "A")
					&& (BigDecimal.ZERO.compareTo(diffQty)!=0 ||BigDecimal.ZERO.compareTo(diffAmt)!=0)){
				logger.info("成本核算对象:{}存在联产品完工需要按权重分摊完工结算差异", costObjectId);
				Map<Long, CalcResultObjectInfo> objInfoMap = objectInfosMap.get(costObjectId);
				//分母
				BigDecimal totalRatio = BigDecimal.ZERO;
				BigDecimal maxRatio = null;
				boolean isAllFinQtyZero = true;
				for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objInfoMap.entrySet()) {
					CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
					if("B".equals(objectInfo.getProductType())){ // 过滤副产品
						continue;
					}
					BigDecimal finQty = objectInfo.getFinishQty();
					// Products with zero finished quantity add nothing to the denominator and do
					// not count toward isAllFinQtyZero.
					if(BigDecimal.ZERO.compareTo(finQty) == 0){ // 排除0的完工量
						continue;
					}
					isAllFinQtyZero = false;

					BigDecimal weight = objectInfo.getWeight();
					BigDecimal finRatio = finQty.multiply(weight);
					totalRatio = totalRatio.add(finRatio);
					if(maxRatio == null || !(maxRatio.compareTo(finRatio.abs()) >=0)){
						maxRatio = finRatio.abs();// 记录绝对值最大的分摊比例
					}
				}
				// 完工比例求和为0时，取最大比例作为分母
				if(totalRatio.compareTo(BigDecimal.ZERO) == 0 && maxRatio != null){
					totalRatio = maxRatio;
				}
				// When every finished quantity is zero, this passes and all ratios stay zero, so
				// the whole difference ends up as remainder on the first eligible row.
				if(totalRatio.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero){
					DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,
							"cad_costobject",
							"costcenter,name");
					DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(),
							"cad_subelement",
							"name");
					String errDesc = String.format(ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，成本对象【%1$s】，子要素【%2$s】。",
							"MfgUnAbsorbFeeCalcAction_31",
							"macc-sca-mservice",
							new Object[0]),
							costObjectDyo != null ? costObjectDyo.getString("name") : "",
							subElementDyo != null ? subElementDyo.getString("name") : "");
					logger.info(errDesc);
					getResultManager().getTaskRecorder().insertCalcErrorInfo(getDetailTaskConfigId(), costCenterId, errDesc);
					continue;
				}
				BigDecimal diffFinQty = diffQty;
				BigDecimal diffFinAmt = diffAmt;
				CalcResultMfgEntryRow allocMaxRow = null;
				boolean isContainMainFact = false;
				boolean isContainJoinFact = false;
				// This second pass visits every non-"B" product, including those with zero
				// finished quantity, which get zero shares. With the 30:20 example, a difference
				// of 100 gives 60 to the main row and 40 to the joint row.
				for (Map.Entry<Long, CalcResultObjectInfo> entry : objectInfoMap.entrySet()) {
					CalcResultObjectInfo objectInfo = entry.getValue();
					if("B".equals(objectInfo.getProductType())){ // 过滤副产品
						continue;
					}
					BigDecimal qty = objectInfo.getFinishQty();
					BigDecimal weight = objectInfo.getWeight();
					BigDecimal finRatio = qty.multiply(weight);
					BigDecimal ratio = BigDecimal.ZERO;
					if(totalRatio.compareTo(BigDecimal.ZERO) != 0) {
						ratio = finRatio.divide(totalRatio, 10, RoundingMode.HALF_UP);
					}
					// Shares are rounded one at a time and the leftover goes to allocMaxRow. For
					// example, three equal ratios of 0.3333333333 on 100.00 give 33.33 each,
					// leaving 0.01 for that row.
					BigDecimal allocAmt = ratio.multiply(diffAmt).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
					BigDecimal allocQty = ratio.multiply(diffQty).setScale(10, RoundingMode.HALF_UP);
					// 累计剩余尾差
					diffFinQty = diffFinQty.subtract(allocQty);
					diffFinAmt = diffFinAmt.subtract(allocAmt);
					if("C".equals(objectInfo.getProductType())){
						entryRow.addMfgPdDiffAmt(allocAmt);
						entryRow.addTaskValInfo("this",
								"",
								String.format("DiffAmt %s * FinRatio %s / TotalRatio %s",
										diffAmt,
										finRatio,
										totalRatio),
								"DiffAmt",
								allocAmt);
						entryRow.addMfgPdDiffQty(allocQty);
						entryRow.addTaskValInfo("this",
								"",
								String.format("DiffQty %s * FinRatio %s / TotalRatio %s",
										diffQty,
										finRatio,
										totalRatio),
								"DiffQty",
								allocQty);
						// Compares against the amount already on the candidate row; on a tie the
						// earlier row is kept.
						if(allocMaxRow == null || allocMaxRow.getMfgPdDiffAmt().compareTo(allocAmt) < 0){
							allocMaxRow = entryRow;
						}
						isContainMainFact = true;
					}else{ // 联产品行
						String productType = objectInfo.getProductType();
						long joinCostObjectId = objectInfo.getCostObjectId();
						UnAbsorbFeeGroupKey joinKey = new UnAbsorbFeeGroupKey(key.getCostCenterid(), key.getCostObjectId(),
								joinCostObjectId, productType, key.getSubelementId(), key.getSourceType());
						// Joint rows share the main key except for product and product type,
						// matching the keys addMainJoinRow looks up. They add their share to the
						// cumulative difference here, while the main row gets its cumulative total
						// only below.
						CalcResultMfgEntryRow joinRow =
								createdMfgEntryRow.computeIfAbsent(joinKey, s -> new CalcResultMfgEntryRow());
						joinRow.setCostObjectId(joinCostObjectId);
						joinRow.setProductType(productType);
						joinRow.setMfgElement(entryRow.getMfgElement());
						joinRow.setMfgSubElement(entryRow.getMfgSubElement());
						joinRow.addMfgPdDiffQty(allocQty);
						joinRow.addTaskValInfo("this",
								"",
								String.format("DiffQty %s * FinRatio %s / TotalRatio %s",
										diffQty,
										finRatio,
										totalRatio),
								"DiffQty",
								allocQty);
						joinRow.addMfgPdDiffAmt(allocAmt);
						joinRow.addTaskValInfo("this",
								"",
								String.format("DiffAmt %s * FinRatio %s / TotalRatio %s",
										diffAmt,
										finRatio,
										totalRatio),
								"DiffAmt",
								allocAmt);
						joinRow.addMfgTotalDiffAmt(allocAmt);
						joinRow.addTaskValInfo("this",
								"",
								String.format("MfgTotalDiffAmt %s + DiffAmt %s",
										joinRow.getMfgTotalDiffAmt(),
										allocAmt),
								"TotalDiffAmt",
								joinRow.getMfgTotalDiffAmt());
						if(allocMaxRow == null || allocMaxRow.getMfgPdDiffAmt().compareTo(allocAmt) < 0){
							allocMaxRow = joinRow;
						}
						isContainJoinFact = true;
					}
				}
				// 尾差计入分摊金额最大的行
				if(diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null){
					allocMaxRow.addMfgPdDiffQty(diffFinQty);
				}
				if(diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null){
					allocMaxRow.addMfgPdDiffAmt(diffFinAmt);
				}
				// When no product of type "C" took part, the main row gets only zero trace entries
				// and its diff stays as it was.
				if(!isContainMainFact && isContainJoinFact){
					entryRow.addMfgPdDiffAmt(BigDecimal.ZERO);
					entryRow.addTaskValInfo("this",
							"",
							"Not exists mainProduct finishQty",
							"DiffQty",
							BigDecimal.ZERO);
					entryRow.addMfgPdDiffQty(BigDecimal.ZERO);
					entryRow.addTaskValInfo("this",
							"",
							"Not exists mainProduct finishQty",
							"DiffAmt",
							BigDecimal.ZERO);
				}
			}else {
				// Without joint allocation, the main row takes the whole completion share.
				entryRow.addMfgPdDiffQty(diffQty);
				entryRow.addMfgPdDiffAmt(diffAmt);
			}
			// The map value becomes the main row's diff amount, which is only the main product's
			// share when joint allocation ran. Joint shares reach unAbsorbMap through
			// addMainJoinRow.
			unAbsorbEntry.setValue(entryRow.getMfgPdDiffAmt());
			BigDecimal mfgPreTotalDiffQty = entryRow.getMfgPreTotalDiffQty();
			BigDecimal mfgPdDiffQty = entryRow.getMfgPdDiffQty();
			// Cumulative equals previous cumulative plus this period's diff, e.g. 15 + 240 = 255,
			// and is added onto the row's existing total.
			BigDecimal totalDiffQty = mfgPreTotalDiffQty.add(mfgPdDiffQty);
			entryRow.addMfgTotalDiffQty(totalDiffQty);
			entryRow.addTaskValInfo("this",
					"",
					String.format("PreTotalDiffQty %s + DiffQty %s ", mfgPreTotalDiffQty, mfgPdDiffQty),
					"TotalDiffQty",
					totalDiffQty);
			BigDecimal mfgPreTotalDiffAmt = entryRow.getMfgPreTotalDiffAmt();
			BigDecimal mfgPdDiffAmt = entryRow.getMfgPdDiffAmt();
			BigDecimal totalDiffAmt = mfgPreTotalDiffAmt.add(mfgPdDiffAmt);
			entryRow.addMfgTotalDiffAmt(totalDiffAmt);
			entryRow.addTaskValInfo("this",
					"",
					String.format("PreTotalDiffAmount %s + DiffAmt %s ", mfgPreTotalDiffAmt, mfgPdDiffAmt),
					"TotalDiffAmt",
					totalDiffAmt);
		}
	}

	/**
	 * Returns an empty string when the cached object was not found, so the error messages still
	 * format.
	 */
	private String getDynamicObjectName(DynamicObject dynamicObject){
		if(dynamicObject == null){
			return "";
		}
		return dynamicObject.getString("name");
	}

	/**
	 * Adds the allocated fee per subelement from cad_mfgfeeallocco as source type 1. The entry
	 * cost object's main-product object becomes the cost object, and the entry cost object itself
	 * becomes the product.
	 */
	private void loadTotalMfgFeeal() {
		// load data from cad_mfgfeeallocco
		String totalSelect =
				"entryentity.costobject.costcenter as costcenter,entryentity.costobject.mainproobj costobject,entryentity.costobject belongobj,entryentity.costobject.producttype producttype,subelement,entryentity.allocamt as amount,1 as type";
		QFilter[] qFilters = getQfilters(LOAD_CAD_MFGFEE_ALLOCCO);
		int rowCount=0;
		try (DataSet totalDataSet =
				 QueryServiceHelper.queryDataSet(getAlgoKey("loadTotalMfgFeeal"),
						 "cad_mfgfeeallocco",
						 totalSelect,
						 qFilters,
						 null)) {
			while (totalDataSet.hasNext()) {
				Row row = totalDataSet.next();
				rowCount++;
				addTotalDiffs(row);
			}
		}
		logger.info(String.format("读取总制造费用(sca_mfgfeeallocco)数据，共取出数据%s行，取数条件：\r\n %s",
				rowCount,
				getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
	}

	/**
	 * 获取子要素吸收制造费用
	 */
	private void loadSubElementMfgFeeal() {
		// Out-of-range objects have no in-memory results, so their absorbed fee is read from
		// stored calc results. In-range passes read the batch's calc results in memory.
		if(this.isOtherCostObjectIds){
			// load data from sca_calcresult
			String absorbSelect = "costcenter,costobject,entryentity.obj belongobj,entryentity.producttype producttype,entryentity.subelement as subelement,entryentity.pdcurramount as amount,2 as type";
			QFilter[] qFilters = getQfilters(LOAD_SCA_CALCRESULT_SUBELEMENT_MFGFEEAL);
			int rowCount=0;
			try (DataSet absorbDataSet =
					 QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
							 "sca_calcresult",
							 absorbSelect,
							 qFilters,
							 null)) {
				while (absorbDataSet.hasNext()) {
					Row row = absorbDataSet.next();
					rowCount++;
					addTotalDiffs(row);
				}
			}
			logger.info(String.format("读取子要素吸收制造费用，共取出数据%s行，取数条件：\r\n %s",
					rowCount,
					getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
		}else{
			Set<String> calTypes = new HashSet<>(2);
			calTypes.add("2");
			calTypes.add("4");
			int rowCount = 0;
			for (Object costObjectId : currCostObjectIds) {
				final CalcResultHeader calcResult = getSingleBatchResultManager().getCalcResults().get((Long)costObjectId);
				if (calcResult == null) {
					continue;
				}
				for (CalcResultEntryRow entryRow : calcResult.getEntryRows()) {
					// 取数条件：计算类型为2或4，且数据类型为3
					if (calTypes.contains(entryRow.getCalType()) && StringUtils.equals("3", entryRow.getDataType())) {
						// In-memory keys take the object and product type straight from the entry
						// row, without the main-product fallback that addTotalDiffs applies.
						UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(calcResult.getCostCenter(), calcResult.getCostObject(),
								entryRow.getCostObject(), entryRow.getProductType(), entryRow.getSubElement(), 2);
						BigDecimal sum = totalDiffs.computeIfAbsent(key, s -> BigDecimal.ZERO);
						sum = sum.add(entryRow.getPdCurrAmount());
						totalDiffs.put(key, sum);
						rowCount++;
					}
				}
			}
			logger.info(String.format("读取子要素吸收制造费用，共取出数据%s行", rowCount));
		}
	}

	/**
	 * 获取明细表上的本期制造费用未结转
	 */
	private void loadSubElementUnAbsorb() {
		// load the start data from sca_unabsorbdiff
		String unAbsorbSelect = "costcenter,costobject.mainproobj costobject,costobject belongobj,costobject.producttype producttype,entryentity.subelement as subelement,entryentity.amount as amount,3 as type";
		// getQfilters limits these rows to type-4 bills that carry a voucher number or are linked
		// to a voucher. They become source type 3, which removeVoucher subtracts.
		QFilter[] qFilters = getQfilters(LOAD_SCA_UNABSORB_DIFF_SUBELEMENT);
		int rowCount = 0;
		try (DataSet unAbsorbDataSet =
				 QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"),
						 "sca_unabsorbdiff",
						 unAbsorbSelect,
						 qFilters,
						 null)) {
			while (unAbsorbDataSet.hasNext()) {
				Row row = unAbsorbDataSet.next();
				rowCount++;
				addTotalDiffs(row);
			}
		}
		logger.info(String.format("读取子要素未吸收费用，共取出数据%s行，取数条件：\r\n %s",
				rowCount,
				getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
	}

	/**
	 * Normalizes the key before summing. If a row has no product but has a cost object, the cost
	 * object becomes its own product with type "C"; if it has no cost object, the product is used
	 * as the cost object. For example, cost object 7 with an empty product gives the key (center,
	 * 7, 7, C, subelement, type).
	 */
	private void addTotalDiffs(Row row) {
		Long costCenterId = row.getLong("costcenter");
		Long costObjectId = row.getLong("costobject");
		Long belongObjId = row.getLong("belongobj");
		String productType = row.getString("producttype");
		Long subelementId = row.getLong("subelement");
		Integer sourceType = row.getInteger("type");
		if (CadEmptyUtils.isEmpty(belongObjId) && !CadEmptyUtils.isEmpty(costObjectId)) {
			belongObjId = costObjectId;
			productType = "C";
		}
		if (CadEmptyUtils.isEmpty(costObjectId)) {
			costObjectId = belongObjId;
		}
		UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(costCenterId, costObjectId, belongObjId, productType, subelementId, sourceType);
		BigDecimal sum = totalDiffs.computeIfAbsent(key, s -> BigDecimal.ZERO);
		sum = sum.add(getBigDecimal(row.getBigDecimal("amount")));
		totalDiffs.put(key, sum);
	}

	/**
	 * Splits totalDiffs into allocated (type 1) and absorbed (type 2) maps under type-0 keys.
	 * unAbsorbMap gets allocated minus absorbed at currency scale, e.g. 500 − 420 = 80, and keys
	 * with only an absorbed amount get negatives such as −420. Type-3 amounts are ignored here.
	 * Every key gets a row in createdMfgEntryRow with its amount added as the current amount.
	 */
	private void totalSubtractAbsorb(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap,
			Map<UnAbsorbFeeGroupKey, BigDecimal> subTotalMap) {
		Map<UnAbsorbFeeGroupKey, BigDecimal> absorbMap = new HashMap<>(16);
		//创建汇总的集合
		Set<Map.Entry<UnAbsorbFeeGroupKey, BigDecimal>> totalEntrySet = totalDiffs.entrySet();
		for(Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> totalentry : totalEntrySet) {
			UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(totalentry.getKey().getCostCenterid(),
					totalentry.getKey().getCostObjectId(), totalentry.getKey().getBelongObjectId(),
					totalentry.getKey().getProductType(), totalentry.getKey().getSubelementId(), 0);
			if (1 == totalentry.getKey().getSourceType().intValue()) {
				subTotalMap.put(key, totalentry.getValue());
			}
			if (2 == totalentry.getKey().getSourceType().intValue()) {
				absorbMap.put(key, totalentry.getValue());
			}
		}
		// 遍历并分配制造费用分配表的【本期制造费用】
		BigDecimal totalAmt = new BigDecimal(0);
		BigDecimal absorbAmt = new BigDecimal(0);
		for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> entry : subTotalMap.entrySet()) {
			Long subElementId = entry.getKey().getSubelementId();
			CalcResultMfgEntryRow entryRow =
					createdMfgEntryRow.computeIfAbsent(entry.getKey(), s -> new CalcResultMfgEntryRow());
			entryRow.setMfgElement(elementDetails.get(subElementId));
			entryRow.setMfgSubElement(subElementId);
			totalAmt = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
			if (absorbMap.containsKey(entry.getKey())) {
				absorbAmt = absorbMap.get(entry.getKey()) == null ?
						BigDecimal.ZERO :
						absorbMap.get(entry.getKey());
				BigDecimal mfgCurrAmt = totalAmt.subtract(absorbAmt)
						.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
				unAbsorbMap.put(entry.getKey(), mfgCurrAmt);
				entryRow.addMfgPdCurrAmt(mfgCurrAmt);
				entryRow.addTaskValInfo("this",
						"",
						String.format("TotalAmt %s - AbsorbAmt %s", totalAmt, absorbAmt),
						"PdCurrAmount",
						mfgCurrAmt);
			} else {
				totalAmt = totalAmt.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
				// Allocated amounts with no absorbed counterpart pass through whole, rounded to
				// currency scale.
				unAbsorbMap.put(entry.getKey(), totalAmt);
				entryRow.addMfgPdCurrAmt(totalAmt);
				entryRow.addTaskValInfo("this",
						"",
						String.format("TotalAmt %s - AbsorbAmt %s", totalAmt, 0),
						"PdCurrAmount",
						totalAmt);
			}
		}
		// 遍历制造费用结转表的【本期制造费用变动额】
		for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> entry : absorbMap.entrySet()) {
			CalcResultMfgEntryRow entryRow =
					createdMfgEntryRow.computeIfAbsent(entry.getKey(), s -> new CalcResultMfgEntryRow());
			entryRow.setMfgElement(elementDetails.get(entry.getKey().getSubelementId()));
			entryRow.setMfgSubElement(entry.getKey().getSubelementId());
			absorbAmt = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
			if (!unAbsorbMap.containsKey(entry.getKey())) {
				// Runs only for absorbed keys that had no allocated amount, so amounts handled in
				// the previous loop are not counted twice.
				BigDecimal mfgPdCurrAmt = BigDecimal.ZERO.subtract(absorbAmt)
						.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
				unAbsorbMap.put(entry.getKey(), mfgPdCurrAmt);
				entryRow.addMfgPdCurrAmt(mfgPdCurrAmt);
				entryRow.addTaskValInfo("this",
						"",
						String.format("TotalAmt %s - AbsorbAmt %s", 0, absorbAmt),
						"PdCurrAmount",
						mfgPdCurrAmt);
			}
		}
		//期初有，没有在产转结记录
		for (Map.Entry<UnAbsorbFeeGroupKey, CalcResultMfgEntryRow> entry : createdMfgEntryRow.entrySet()) {
			UnAbsorbFeeGroupKey key = entry.getKey();
			if (unAbsorbMap.containsKey(key)) {
				continue;
			}
			// Keys with only a non-zero start balance get a zero entry, so proration still moves
			// that balance.
			if(entry.getValue().getMfgPdStartAmt() != null
					&&BigDecimal.ZERO.compareTo(entry.getValue().getMfgPdStartAmt()) != 0) {
				unAbsorbMap.put(key, BigDecimal.ZERO);
			}
		}
	}

	// 按成本中心、成本对象、产品汇总未吸收金额
	private void totalCostObjectUnAbsorbAmount(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap,
			Map<UnAbsorbFeeGroupKey, BigDecimal> costTotalMap) {
		// Sums the subelement amounts per product, e.g. 30 and −10 give 20. Each difference bill
		// later uses that sum as its total.
		for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {
			UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(unAbsorbEntry.getKey().getCostCenterid(),
					unAbsorbEntry.getKey().getCostObjectId(), unAbsorbEntry.getKey().getBelongObjectId(),
					unAbsorbEntry.getKey().getProductType(), 0L, 0);
			if (!costTotalMap.containsKey(key)) {
				costTotalMap.put(key, unAbsorbEntry.getValue());
			}else {
				BigDecimal value = costTotalMap.get(key);
				value = value.add(unAbsorbEntry.getValue());
				costTotalMap.put(key,value);
			}
		}
	}

	/**
	 * Subtracts vouchered amounts (source type 3) key by key. For example, 80 unabsorbed with 50
	 * vouchered leaves 30, and 50 vouchered with no unabsorbed entry adds −50. Keys that net to
	 * zero under compareTo, such as 0.00, are removed and produce no bill line.
	 */
	private void removeVoucher(Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap) {
		Map<UnAbsorbFeeGroupKey, BigDecimal> voucherUnAbsorbMap = new HashMap<>(16);
		//创建汇总的集合
		Set<Map.Entry<UnAbsorbFeeGroupKey, BigDecimal>> totalEntrySet = totalDiffs.entrySet();
		for(Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> totalentry : totalEntrySet) {
			// Source type 3 rows are re-keyed to type 0 so they line up with the keys in
			// unAbsorbMap.
			if (3 == totalentry.getKey().getSourceType().intValue()) {
				UnAbsorbFeeGroupKey key = new UnAbsorbFeeGroupKey(totalentry.getKey().getCostCenterid(),
						totalentry.getKey().getCostObjectId(), totalentry.getKey().getBelongObjectId(),
						totalentry.getKey().getProductType(), totalentry.getKey().getSubelementId(), 0);
				voucherUnAbsorbMap.put(key, totalentry.getValue());
			}
		}
		for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> newEntry : voucherUnAbsorbMap.entrySet()) {
			if (unAbsorbMap.containsKey(newEntry.getKey())) {

				BigDecimal unAbsorb = newEntry.getValue();
				unAbsorb = unAbsorbMap.get(newEntry.getKey()).subtract(unAbsorb);
				unAbsorbMap.put(newEntry.getKey(), unAbsorb);
			} else {
				unAbsorbMap.put(newEntry.getKey(), newEntry.getValue().negate());
			}
		}
		//remove zero record
		for (Iterator<Map.Entry<UnAbsorbFeeGroupKey, BigDecimal>> it = unAbsorbMap.entrySet().iterator();it.hasNext();){
			Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> next = it.next();
			if(BigDecimal.ZERO.compareTo(next.getValue()) == 0) {
				it.remove();
			}
		}
	}

	/**
	 * Builds one total-fee bill per product key, with one line per subelement. Each bill asks the
	 * code rule service for a single number. Ids are registered with the result manager at build
	 * time, while the bills are saved later by unAbsorbCalc.
	 */
	private void insetTotalMfgFee(Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> subTotalResultMap) {
		Date now = TimeServiceHelper.now();
		for (Map.Entry<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbEntry : subTotalResultMap.entrySet()) {
			UnAbsorbFeeGroupKey costObjectKey = unAbsorbEntry.getKey();
			DynamicObject totalmfgfee = BusinessDataServiceHelper.newDynamicObject("sca_totalmfgfee");
			String number1;
			String number2;
			StringBuilder totalSb = new StringBuilder();
			String[] totalnumberArr = CodeRuleServiceHelper
					.getBatchNumber("sca_totalmfgfee",
							BusinessDataServiceHelper.newDynamicObject("sca_totalmfgfee"), "", 1);
			if (totalnumberArr == null || totalnumberArr.length == 0) {
				// When the code rule returns no number, a random ZZFEE- number is built from UUID
				// characters instead.
				number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);
				number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
				totalSb.append("ZZFEE-0").append(number1).append('-').append(number2);
			} else {
				totalSb.append(totalnumberArr[0]);
			}
			Long id = DBServiceHelper.genGlobalLongId();
			getResultManager().getTotalMfgFeeIds().add(id);
			totalmfgfee.set("id", id);
			totalmfgfee.set("billno", totalSb.toString());
			totalmfgfee.set("period", args.getPeriodId());
			totalmfgfee.set("org", args.getOrgId());
			totalmfgfee.set("costaccount", args.getCostAccountId());
			totalmfgfee.set("currency", args.getCurrencyId());
			totalmfgfee.set("costcenter", costObjectKey.getCostCenterid());
			totalmfgfee.set("costobject", costObjectKey.getBelongObjectId());
			totalmfgfee.set("billstatus", "C");
			totalmfgfee.set("creator", Long.parseLong(RequestContext.get().getUserId()));
			totalmfgfee.set("createtime", now);
			DynamicObjectCollection entryentity = totalmfgfee.getDynamicObjectCollection("entryentity");
			for (Map.Entry<Long, BigDecimal> unAbsorbEntity : unAbsorbEntry.getValue()
					.entrySet()) {
				DynamicObject newEntity = entryentity.addNew();
				Long subElementId = unAbsorbEntity.getKey();
				BigDecimal amount = unAbsorbEntity.getValue();
				newEntity.set("element", elementDetails.get(subElementId));
				newEntity.set("subelement", subElementId);
				newEntity.set("totalproduce", amount);
			}
			saveMfgfeeList.add(totalmfgfee);
		}
	}

	/***
	 * 生成未吸收费用差异单
	 */
	private void insetUnabsorb(Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbResultMap,
			Map<UnAbsorbFeeGroupKey,BigDecimal> costobjectUnAbsorbMap) {
		// Requests all bill numbers at once, one per product key, and uses them in iteration
		// order; if the service returns none, each bill gets a random WXSCYD- number. Lines whose
		// amount rounds to zero, e.g. 0.004 at scale 2, are skipped. A bill left without lines is
		// neither queued nor counted.
		int numberCount = 0;
		String[] numberArr = CodeRuleServiceHelper
				.getBatchNumber("sca_unabsorbdiff", BusinessDataServiceHelper
						.newDynamicObject("sca_unabsorbdiff"), "", unAbsorbResultMap.size());
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		Date now = TimeServiceHelper.now();
		for (Map.Entry<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbEntry : unAbsorbResultMap
				.entrySet()) {
			UnAbsorbFeeGroupKey costObjectKey = unAbsorbEntry.getKey();
			DynamicObject unAbsorbDiff = BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff");
			String number1;
			String number2;
			StringBuilder sb = new StringBuilder();
			if (numberArr == null || numberArr.length == 0) {
				number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);
				number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
				sb.append("WXSCYD-0").append(number1).append('-').append(number2);
			} else {
				sb.append(numberArr[numberCount]);
				numberCount++;
			}
			Long id = DBServiceHelper.genGlobalLongId();
			getResultManager().getUnabsorbDiffIds().add(id);
			unAbsorbDiff.set("id", id);
			unAbsorbDiff.set("billno", sb.toString());
			unAbsorbDiff.set("period", args.getPeriodId());
			unAbsorbDiff.set("org", args.getOrgId());
			unAbsorbDiff.set("costaccount", args.getCostAccountId());
			unAbsorbDiff.set("currency", args.getCurrencyId());
			unAbsorbDiff.set("costcenter", costObjectKey.getCostCenterid());
			unAbsorbDiff.set("costobject", costObjectKey.getBelongObjectId());
			if (costObjectKey.getCostObjectId() != null) {// 记录生产组织维度
				unAbsorbDiff.set("manuorg", args.getManuOrgId());
				// Only in-range passes mark the bill with proallocgen 1.
				if(!isOtherCostObjectIds) {
					unAbsorbDiff.set("proallocgen", "1");// 在产分摊生成标识
				}
			}
			unAbsorbDiff.set("difftype", "4");
			// Both maps use the same subelement-free key built over the same unAbsorbMap, so a
			// total is always present for this key.
			unAbsorbDiff.set("difftotal", costobjectUnAbsorbMap.get(costObjectKey).setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP));
			unAbsorbDiff.set("vouchernum", null);
			unAbsorbDiff.set("billstatus", "C");
			unAbsorbDiff.set("creator", userId);
			unAbsorbDiff.set("createtime", now);
			unAbsorbDiff.set("modifier", userId);
			unAbsorbDiff.set("modifytime", now);
			unAbsorbDiff.set("auditor", userId);
			unAbsorbDiff.set("auditdate", now);
			DynamicObjectCollection entryentity = unAbsorbDiff.getDynamicObjectCollection("entryentity");
			int i = 0;
			for (Map.Entry<Long, BigDecimal> unAbsorbEntity : unAbsorbEntry.getValue()
					.entrySet()) {
				Long subElementId = unAbsorbEntity.getKey();
				BigDecimal amount = unAbsorbEntity.getValue().setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
				// The check runs after rounding, so a line is dropped when its rounded amount is
				// zero.
				if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
					continue;
				}

				DynamicObject newEntity = entryentity.addNew();
				newEntity.set("element", elementDetails.get(subElementId));
				newEntity.set("subelement", subElementId);
				newEntity.set("amount", amount);
				newEntity.set("seq", i++);
			}
			if (entryentity.size() > 0) {
				saveUnAbsorbDiffList.add(unAbsorbDiff);
				this.addUnAbsorbCostObjectCount(costObjectKey.getCostCenterid(), costObjectKey.getBelongObjectId());
			}
		}
	}

	/**
	 * Null ids are ignored. The sets deduplicate, so a product seen again in a later pass still
	 * counts once per center within this instance.
	 */
	private void addUnAbsorbCostObjectCount(Long costCenterId, Long costObjectId) {
		if (costCenterId == null || costObjectId == null) {
			return;
		}
		Set<Long> costObjectIds = unabsorbCostObjectIds.computeIfAbsent(costCenterId, s -> new HashSet<>());
		costObjectIds.add(costObjectId);
	}

	/**
	 * Regroups the per-subelement amounts under a key with subelement 0 and type 0.
	 * unAbosrbResultSet records which groups have been seen, which relies on the key's equality
	 * holding across fresh instances.
	 */
	private Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> getResultAbsorbMap(
			Map<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbMap) {
		Map<UnAbsorbFeeGroupKey, Map<Long, BigDecimal>> unAbsorbRsultMap = new HashMap<>(10);
		Set<Object> unAbosrbResultSet = new HashSet<>(10);
		for (Map.Entry<UnAbsorbFeeGroupKey, BigDecimal> unAbsorbEntry : unAbsorbMap
				.entrySet()) {
			UnAbsorbFeeGroupKey costObjectKey = new UnAbsorbFeeGroupKey(
					unAbsorbEntry.getKey().getCostCenterid(), unAbsorbEntry.getKey().getCostObjectId(),
					unAbsorbEntry.getKey().getBelongObjectId(), unAbsorbEntry.getKey().getProductType(), 0L, 0);
			long subElementId = unAbsorbEntry.getKey().getSubelementId();
			Map<Long, BigDecimal> reMap;
			if (unAbosrbResultSet.add(costObjectKey)) {
				reMap = new HashMap<>();
			} else {
				reMap = unAbsorbRsultMap.get(costObjectKey);
			}
			reMap.put(subElementId, unAbsorbEntry.getValue());
			unAbsorbRsultMap.put(costObjectKey, reMap);
		}
		return unAbsorbRsultMap;
	}

	/***
	 * 反审核并删除引用了本次待删除未吸收差异单的标准成本差异单(成本调整单)。
	 */
	private void delCostAdjustByUnabsorbdiff() {
		// Finds the unvouchered difference bills about to be deleted and collects the adjustment
		// bills that reference them. It then unaudits and unsubmits those bills with diffAlloc
		// set; an unsubmit error is only logged. Only bills that end in status A are deleted, so
		// any in another status are kept.
		logger.info("反审核并删除标准成本差异单（成本调整单）：开始");
		Set<Long> unabsorbDiffIds = new HashSet<>();
		QFilter[] filters_delUnabsorbDiff = getQfilters(DEL_SCA_UNABSORB_DIFF);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".delCostAdjustByUnabsorbdiff"),
				"sca_unabsorbdiff",
				"id",
				filters_delUnabsorbDiff,
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				unabsorbDiffIds.add(row.getLong("id"));
			}
		}
		logger.info("unabsorbDiffIds:size={},info={}", unabsorbDiffIds.size(), unabsorbDiffIds);
		logger.info(String.format("共取出 %s 张相关的未吸收差异单，取数条件： \r\n %s",
				unabsorbDiffIds.size(),
				getContext().getFilterBuilder().buildQFilterLogString(filters_delUnabsorbDiff)));
		if (unabsorbDiffIds.isEmpty()) {
			logger.info("没找到符合条件的未吸收差异单，无关联的标准成本差异单需要被删除");
			return;
		}

		Set<Long> costAdjustIds = loadCostAdjustIdByUnabsorbIds(unabsorbDiffIds);
		logger.info("costAdjustIds:size={},info={}", costAdjustIds.size(), costAdjustIds);
		if(costAdjustIds.isEmpty()){
			logger.info("根据未吸收差异单，没有找到关联的标准成本差异单，不需要执行删除");
			return;
		}

		logger.info(String.format("开始反审核标准成本差异单，共%s张单",  costAdjustIds.size()));
		OperateOption opr = OperateOption.create();
		opr.setVariableValue("diffAlloc", "true");
		// Bills are unaudited together in one operation over all collected ids.
		OperationServiceHelper.executeOperate("unaudit",
				"cal_stdcostdiffbill",
				costAdjustIds.toArray(),
				opr);
		try {
			OperationServiceHelper.executeOperate("unsubmit",
					"cal_stdcostdiffbill",
					costAdjustIds.toArray(),
					opr);
		}catch (Exception ex){
			logger.error("执行反提交操作报错：{}", ex.getMessage());
		}

		logger.info("反审核标准成本差异单完毕，开始执行删除");
		// Re-reads the status after the operations, so deletion depends on each bill's actual
		// state.
		QFilter billStatusQf = new QFilter("billstatus", "=", "A");
		QFilter idQf = new QFilter("id", "in", costAdjustIds);
		QFilter[] qFilters = new QFilter[] {billStatusQf, idQf};

		Set<Long> delCostAdjustIds = new HashSet<>();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".delCostAdjustByUnabsorbdiff"),
				"cal_stdcostdiffbill",
				"id",
				qFilters,
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				delCostAdjustIds.add(row.getLong("id"));
			}
		}
		if (!delCostAdjustIds.isEmpty()) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"),
					delCostAdjustIds.toArray());
		}
		logger.info(String.format("反审核并删除标准成本差异单(成本调整单)：结束，共删除%s张单据", delCostAdjustIds.size()));
	}

	/**
	 * 删除未吸收费用
	 */
	private void delUnabsorbDiff() {
		// Deletes the pass's type-4 difference bills that have no voucher number and no voucher
		// link, by id through the delete service.
		Set<Long> ids = new HashSet<>();
		QFilter[] qfFilters = getQfilters(DEL_SCA_UNABSORB_DIFF);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".delUnabsorbDiff"),
				"sca_unabsorbdiff",
				"id",
				qfFilters,
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				ids.add(row.getLong("id"));
			}
		}
		if (!ids.isEmpty()) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_unabsorbdiff"), ids.toArray());
		}
		logger.info(String.format("共删除%s张未吸收费用差异单，删除条件：\r\n %s",
				ids.size(),
				getContext().getFilterBuilder().buildQFilterLogString(qfFilters)));
	}

	/**
	 * 清除本期的子要素总制造费用
	 */
	private void delTotalMfgfee() {
		// Deletes every total-fee bill of the period for the pass's main and side objects and cost
		// centers, because insetTotalMfgFee rebuilds them.
		Set<Long> ids = new HashSet<>();
		QFilter[] qFilters = getQfilters(DEL_SCA_TOTAL_MFGFEE);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".delTotalMfgfee"),
				"sca_totalmfgfee",
				"id",
				qFilters,
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				ids.add(row.getLong("id"));
			}
		}
		if (!ids.isEmpty()) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_totalmfgfee"), ids.toArray());
		}
		logger.info(String.format("共删除 %s 张成本子要素总制造费用单，删除条件：\r\n %s",
				ids.size(),
				getContext().getFilterBuilder().buildQFilterLogString(qFilters)));
	}

	private Set<Object> loadOtherCostObjectIds() {
		/*
		 * 范围外成本对象：本期已有计算结果单的、本期有总制造费用分配的、上期期末制费未吸收金额不为0的成本对象
		 */
		Set<Object> otherCostObjectIds = new HashSet<>();
		// Objects in args.getCostObjectIds() are always excluded. From current-period results,
		// NO.WQ bills are skipped and bizstatus A marks an object as expired. Objects found only
		// through allocation or a non-zero previous-period type-5 end amount are also queued for
		// generated results. Settled objects are finally removed from both the expire set and the
		// result.
		QFilter orgFilter = new QFilter("org", "=", args.getOrgId());
		orgFilter.and(new QFilter("costaccount", "=", args.getCostAccountId()));

		// Applies the same cost center and manufacturing org limits as orgFilter, but reaches them
		// through the allocation entry's cost object.
		QFilter newFilter = new QFilter("org", "=", args.getOrgId());
		newFilter.and("costaccount", "=", args.getCostAccountId());
		newFilter.and("period", "=", args.getPeriodId());
		if (!CollectionUtils.isEmpty(args.getCostCenterIds())) {
			orgFilter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
			newFilter.and(new QFilter("entryentity.costobject.costcenter.id", "in", args.getCostCenterIds()));
		}
		if(args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
			orgFilter.and(new QFilter("costobject.manuorg", "=", args.getManuOrgId()));
			newFilter.and(new QFilter("entryentity.costobject.manuorg", "=", args.getManuOrgId()));
		}
		try (DataSet dataSet =
				 QueryServiceHelper.queryDataSet(getAlgoKey("loadOtherCostObjectIds"),
						 "sca_calcresult",
						 "billno, costobject,bizstatus",
						 new QFilter[] {orgFilter, new QFilter("period", "=", args.getPeriodId())},
						 null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long costObjectId = row.getLong("costobject");
				String billNo = row.getString("billno");
				if(args.getCostObjectIds().contains(costObjectId)){
					continue;
				}
				if(billNo.startsWith("NO.WQ")){
					continue;
				}
				otherCostObjectIds.add(costObjectId);
				if("A".equals(row.getString("bizstatus"))){
					expireObjectIds.add(costObjectId);
				}
			}
		}
		try (DataSet dataSet =
					 QueryServiceHelper.queryDataSet(getAlgoKey("loadOtherCostObjectIds"),
							 "cad_mfgfeeallocco",
							 "entryentity.costobject.id costobject",
							 new QFilter[] {newFilter},
							 null)) {

			// Grouping by cost object yields one row per object, however many allocation lines it
			// has.
			DataSet tempDs = dataSet.groupBy(new String[] { "costobject" }).finish();
			while (tempDs.hasNext()){
				Row row = tempDs.next();
				Long costObjectId = row.getLong("costobject");
				if(args.getCostObjectIds().contains(costObjectId)){
					continue;
				}
				// add returns false for objects already found, so only objects without a
				// current-period result are queued for generation.
				if(otherCostObjectIds.add(costObjectId)) {
					needGenCalcResultObjectIds.add(costObjectId);
				}
			}
		}

		// 上期期末制费未吸收金额不为0的成本对象
		QFilter otherFilter = new QFilter("unabsorbentry.mfgpdendamt",  "!=", BigDecimal.ZERO);
		// Only type "5" rows with a non-zero end amount in the previous period qualify.
		otherFilter.and("unabsorbentry.mfgtype", "=", "5");
		Long prePeriodId = args.getPrePeriodId();
		try (DataSet dataSet =
					 QueryServiceHelper.queryDataSet(getAlgoKey("loadOtherCostObjectIds"),
							 "sca_calcresult",
							 "billno, costobject,bizstatus",
							 new QFilter[] {orgFilter, otherFilter, new QFilter("period", "=", prePeriodId)},
							 null)) {
			DataSet tempDs = dataSet.groupBy(new String[] { "costobject" }).finish();
			if(!tempDs.isEmpty()) {
				while (tempDs.hasNext()) {
					Row row = tempDs.next();
					Long costObjectId = row.getLong("costobject");
					if(args.getCostObjectIds().contains(costObjectId)){
						continue;
					}
					if(otherCostObjectIds.add(costObjectId)) {
						needGenCalcResultObjectIds.add(costObjectId);
					}
				}
			}

		}

		if(!expireObjectIds.isEmpty()){
			//上面查询出来的过期对象有可能已经执行了结算，在下面的计算中，需要排除已结算对象。
			QFilter costAccountFilter = new QFilter("costaccount", "=", args.getCostAccountId());
			costAccountFilter.and("costobject", "in", expireObjectIds);
			costAccountFilter.and("bizstatus", "=", "B");
			// Objects whose cost object account has bizstatus B count as settled.
			DataSet closeCostObjectDs = QueryServiceHelper.queryDataSet("costobjectaccount",
					"cad_costobjectaccount",
					"costobject",
					costAccountFilter.toArray(), null);
			Set<Long> settleCostobjectIds = ScaCalcHelper.getLongIdSetFromDs(closeCostObjectDs, "costobject", false);

			if(!settleCostobjectIds.isEmpty()){
				expireObjectIds.removeAll(settleCostobjectIds);
				otherCostObjectIds.removeAll(settleCostobjectIds);
			}
			logger.info("获取需要清理未吸收单的成本对象：{}，需要排除的成本对象：{}"
					, JSON.toJSONString(expireObjectIds), JSON.toJSONString(settleCostobjectIds));
		}
		logger.info("需要生成计算结果单的成本对象：{}", JSON.toJSONString(needGenCalcResultObjectIds));
		logger.info(String.format(
				"获取完工产品结算的产生了吸收费用的成本核算对象，共取出 %s 张，取数条件：\r\n %s",
				otherCostObjectIds.size(),
				getContext().getFilterBuilder().buildQFilterLogString(orgFilter)));
		return otherCostObjectIds;
	}

	/**
	 * Every filter set starts with org, cost account and period and then adds restrictions by
	 * purpose. The main and side objects of currCostObjectIds are recomputed on each call. An
	 * empty set adds no object restriction at all, which widens the filter to every object of the
	 * period.
	 */
	private QFilter[] getQfilters(String type) {
		List<QFilter> qfList = new ArrayList<>(10);
		qfList.add(new QFilter("org", "=", args.getOrgId()));
		qfList.add(new QFilter("costaccount", "=", args.getCostAccountId()));
		qfList.add(new QFilter("period", "=", args.getPeriodId()));
		Set<Long> unabsorbDiffIds = null;
		Set<Long> costObjectIds =
				getSingleBatchContext().getMfgMainSideObjIds(currCostObjectIds);
		switch (type) {
			case LOAD_CAD_MFGFEE_ALLOCCO:
				if (args.getCostCenterIds() != null && !args.getCostCenterIds().isEmpty()) {
					qfList.add(new QFilter("entryentity.costobject.costcenter", "in", args.getCostCenterIds()));
				}
				if(!CadEmptyUtils.isEmpty(costObjectIds)) {
					qfList.add(new QFilter("entryentity.costobject", "in", costObjectIds));
				}
				qfList.add(new QFilter("allocstatus", "=", "2"));
				qfList.add(new QFilter("entryentity.costobject.isactfeenocal", "=", "0"));
				break;
			case LOAD_SCA_CALCRESULT_SUBELEMENT_MFGFEEAL://获取子要素吸收制造费用
				if (args.getCostCenterIds() != null && !args.getCostCenterIds().isEmpty()) {
					qfList.add(new QFilter("costcenter", "in", args.getCostCenterIds()));
				}
				if(!CadEmptyUtils.isEmpty(costObjectIds)) {
					qfList.add(new QFilter("costobject", "in", costObjectIds));
				}
				qfList.add(new QFilter("entryentity.caltype", "in", new String[] { "2", "4" }));
				qfList.add(new QFilter("entryentity.datatype", "in", "3"));
				break;
			case LOAD_SCA_UNABSORB_DIFF_SUBELEMENT:// 制造费用未吸收
				// The load and delete filters complement each other. Loading takes bills with a
				// voucher number or a voucher-linked id; deleting takes bills with a blank number
				// that are not linked.
				QFilter voucherQf = new QFilter("vouchernum", "!=", " ");
				qfList.add(new QFilter("difftype", "=", "4"));
				if(!CadEmptyUtils.isEmpty(costObjectIds)) {
					qfList.add(new QFilter("costobject", "in", costObjectIds));// 只过滤本次的成本对象即可
				}
				unabsorbDiffIds = loadUnabsorbDiffIds2Voucher();
				if(!CadEmptyUtils.isEmpty(unabsorbDiffIds)) {
					voucherQf.or(new QFilter("id", "in", unabsorbDiffIds));// 已有凭证编号，或已关联凭证的单据
				}
				qfList.add(voucherQf);
				break;
			case DEL_SCA_TOTAL_MFGFEE:
				if (args.getCostCenterIds() != null && !args.getCostCenterIds().isEmpty()) {
					qfList.add(new QFilter("costcenter", "in", args.getCostCenterIds()));
				}
				if(!CadEmptyUtils.isEmpty(costObjectIds)) {
					qfList.add(new QFilter("costobject", "in", costObjectIds));
				}
				break;
			case DEL_SCA_UNABSORB_DIFF:
				if (args.getCostCenterIds() != null && !args.getCostCenterIds().isEmpty()) {
					qfList.add(new QFilter("costcenter", "in", args.getCostCenterIds()));
				}
				if(!CadEmptyUtils.isEmpty(costObjectIds)) {
					qfList.add(new QFilter("costobject", "in", costObjectIds));// 只过滤本次的成本对象即可
				}
				qfList.add(new QFilter("vouchernum", "=", " "));
				qfList.add(new QFilter("difftype", "=", "4"));
				unabsorbDiffIds = loadUnabsorbDiffIds2Voucher();
				if(!CadEmptyUtils.isEmpty(unabsorbDiffIds)) {
					qfList.add(new QFilter("id", "not in", unabsorbDiffIds));// 排除已关联凭证的单据
				}
				break;
			default:
				break;
		}
		return qfList.toArray(new QFilter[0]);
	}

	/***
	 * 加载已关联凭证的未吸收费用差异单id
	 */
	private Set<Long> loadUnabsorbDiffIds2Voucher (){
		// 已加载过则直接返回
		if(unabsorbDiffIds_voucher != null){
			return unabsorbDiffIds_voucher;
		}

		// Collects ids from three sources into the cache that clearVariable resets. These are
		// bills referenced by adjustment bills of create type R with a voucher inside the period
		// dates; bills with their own voucher number for finished or main and side objects; and
		// further bills that share an adjustment bill with the latter.
		unabsorbDiffIds_voucher = new HashSet<>(16);
		/***
		 * 条件1：本期已生成凭证的标准成本差异单关联的未吸收费用差异单
		 */
		QFilter createTypeQf = new QFilter("createtype", "=", "R");
		QFilter voucherNumQf = new QFilter("vouchernum", "!=", " ");
		Date[] dates = getContext().getCurrPeriodDate(args.getPeriodId());
		// Without period dates, both bounds fall back to the current instant.
		QFilter bizDateQf = new QFilter("bizdate", "<=", dates == null ? TimeServiceHelper.now() : dates[1]);
		bizDateQf.and(new QFilter("bizdate", ">=", dates == null ? TimeServiceHelper.now() : dates[0]));
		QFilter[] filters_costAdjust = new QFilter[] { createTypeQf, voucherNumQf, bizDateQf};

		Set<Long> unabsorbDiffIds1 = loadUnabsorbIdByCostAdjustIds(filters_costAdjust);
		unabsorbDiffIds_voucher.addAll(unabsorbDiffIds1);

		logger.info(String.format("根据本期已生成凭证的标准成本差异单，反查出%s张未吸收费用差异单", unabsorbDiffIds1.size()));

		/***
		 * 条件2：本期自身已有凭证编号的未吸收费用差异单
		 */
		List<QFilter> qfList = new ArrayList<>(10);
		qfList.add(new QFilter("org", "=", args.getOrgId()));
		qfList.add(new QFilter("costaccount", "=", args.getCostAccountId()));
		qfList.add(new QFilter("period", "=", args.getPeriodId()));
		qfList.add(voucherNumQf);
		qfList.add(new QFilter("difftype", "=", "4"));
		// This set covers all finished objects plus the batch's main and side objects, not only
		// the current pass.
		Set<Object> costObjectIds =  loadFinishCalcCostObject();
		costObjectIds.addAll(getSingleBatchContext().getMainSideCostObjectIds());
		if(!CadEmptyUtils.isEmpty(costObjectIds)) {
			qfList.add(new QFilter("costobject", "in", costObjectIds));// 只过滤本次的成本对象即可
		}

		Set<Long> unabsorbDiffIds2 = new HashSet<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".getVoucherFromCal1"),
				"sca_unabsorbdiff",
				"id",
				qfList.toArray(new QFilter[0]),
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				unabsorbDiffIds2.add(row.getLong("id"));
			}
		}
		unabsorbDiffIds_voucher.addAll(unabsorbDiffIds2);

		logger.info(String.format("共读取 %s 张已经生成了凭证的未吸收费用差异单，取数条件：\r\n %s",
				unabsorbDiffIds2.size(),
				getContext().getFilterBuilder().buildQFilterLogString(qfList)));

		/***
		 * 条件3：通过条件2的单据联查成本调整单，再反查其关联的未吸收费用差异单
		 * **/
		if(!unabsorbDiffIds2.isEmpty()){
			Set<Long> costAdjustIds = loadCostAdjustIdByUnabsorbIds(unabsorbDiffIds2);
			if(!costAdjustIds.isEmpty()){
				QFilter idQf = new QFilter("id", "in", costAdjustIds);
				Set<Long> unabsorbDiffIds3 = loadUnabsorbIdByCostAdjustIds(new QFilter[] {idQf});
				unabsorbDiffIds_voucher.addAll(unabsorbDiffIds3);
				logger.info(String.format("%s张已生成凭证的未吸收费用差异单，联查到%s张成本调整单，再反查到%s张未吸收费用差异单",
						unabsorbDiffIds2.size(),
						costAdjustIds.size(),
						unabsorbDiffIds3.size()));
			}
		}

		return unabsorbDiffIds_voucher;
	}

	/**
	 * Links bills by srcbillid, or by invbillid only on lines whose srcbillid is 0, with no status
	 * restriction. An empty input returns an empty set without querying.
	 */
	private Set<Long> loadCostAdjustIdByUnabsorbIds(Set<Long> unabsorbDiffIds) {
		Set<Long> costAdjustIds = new HashSet<>();
		if(unabsorbDiffIds == null || unabsorbDiffIds.isEmpty()){
			return costAdjustIds;
		}
		/***
		 * 加载相关成本调整单时不限制单据状态
		 */
		// 按来源单据id查询
		QFilter srcBillQf = new QFilter("entryentity.srcbillid", "in", unabsorbDiffIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".loadCostAdjustIdByUnabsorbIds1"),
				"cal_stdcostdiffbill",
				"id",
				new QFilter[] { srcBillQf },
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				costAdjustIds.add(row.getLong("id"));
			}
		}
		// 按invbillid查询，且无来源单据
		QFilter invBillQf = new QFilter("entryentity.invbillid", "in", unabsorbDiffIds);
		// Restricts invbillid matches to lines without a source bill.
		invBillQf = invBillQf.and(new QFilter("entryentity.srcbillid", "=", 0L));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(".loadCostAdjustIdByUnabsorbIds2"),
				"cal_stdcostdiffbill",
				"id",
				new QFilter[] {invBillQf},
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				costAdjustIds.add(row.getLong("id"));
			}
		}

		logger.info(String.format("共取出 %s 张相关的成本调整单，取数条件： \r\n %s",
				costAdjustIds.size(),
				getContext().getFilterBuilder().buildQFilterLogString(new QFilter[] { srcBillQf, invBillQf})));

		return costAdjustIds;
	}

	/**
	 * Reads both link columns and keeps any non-null, non-zero value, so one line can contribute
	 * two ids.
	 */
	private Set<Long> loadUnabsorbIdByCostAdjustIds(QFilter[] filters_costAdjust) {
		Set<Long> unabsorbDiffIds = new HashSet<>();
		/***
		 * 根据查询条件取出成本调整单分录上的invbillid和srcbillid，非0的即为关联的未吸收费用差异单
		 */
		int rowCount = 0;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getVoucherFromCal1"),
				"cal_stdcostdiffbill",
				"entryentity.invbillid invbillid, entryentity.srcbillid srcbillid",
				filters_costAdjust,
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				rowCount ++;
				Long invbillid = row.getLong("invbillid");
				Long srcbillid = row.getLong("srcbillid");
				if (invbillid != null && Long.compare(0L, invbillid) != 0) {
					unabsorbDiffIds.add(invbillid);
				}
				if (srcbillid != null && Long.compare(0L, srcbillid) != 0) {
					unabsorbDiffIds.add(srcbillid);
				}
			}
		}
		logger.info(String.format("根据条件读取标准成本差异单（成本调整单）完毕，共取出%s行，关联%s张未吸收费用单，取数条件：\r\n %s",rowCount,
				unabsorbDiffIds.size(),
				getContext().getFilterBuilder().buildQFilterLogString(filters_costAdjust)));

		return unabsorbDiffIds;
	}

	/**
	 * 读取本期成本对象业务状态为B的计算结果单上的成本对象
	 */
	private Set<Object> loadFinishCalcCostObject() {
		// Filters on the cost object's own bizstatus rather than on the result's.
		QFilter orgFilter = new QFilter("org", "=", args.getOrgId());
		orgFilter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
		orgFilter.and(new QFilter("period", "=", args.getPeriodId()));
		orgFilter.and(new QFilter("costobject.bizstatus", "=", "B"));
		if (!CollectionUtils.isEmpty(args.getCostCenterIds())) {
			orgFilter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
		}

		DynamicObjectCollection calcResults = QueryServiceHelper.query("sca_calcresult",
				"billno,costobject",
				new QFilter[] { orgFilter});
		Set<Object> costObjectIds = new HashSet<>(16);
		calcResults.forEach(c -> costObjectIds.add(c.getLong("costobject")));

		return costObjectIds;
	}

	/**
	 * Runs a parameter batch on the cal route; the callers set the period sharding hint around it.
	 */
	protected void executeBatch(String sql, List<Object[]> entrys) {
		DB.executeBatch(DBRoute.of("cal"), sql, entrys);
	}
}
