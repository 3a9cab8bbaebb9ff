/*
 * Runs the batched cost calculation for the cost objects in the input arguments, unless the input
 * says not to calculate. A background parameter chosen by task type switches between two paths.
 * The parallel path hands the whole set to a partition task action, then recounts successful cost
 * objects per cost center from the saved results. The sequential path groups cost objects by
 * manufacturing org, splits each group into batches and runs them org by org through one
 * CalcExcuteAction instance. The batch size is read from a parameter and kept between 20 and 1000.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.LogUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.task.CalcPartitionTaskAction;

class CalcAction extends AbstractCalcAction{

	private static final Log logger = LogFactory.getLog(CalcAction.class);
	
	/**
	 * Default passed to the parameter lookup; whatever is read is then clamped to
	 * BATCH_MIN_SIZE..BATCH_MAX_SIZE in getCostObjectBatchSize.
	 */
	private static final int DEFAULT_BATCH_SIZE = 200;
	
	private static final int BATCH_MAX_SIZE = 1000;
	
	private static final int BATCH_MIN_SIZE = 20;
	
	@Override
	protected void doExecute() {
		if (getContext().getInputArgs().isCalc() == false) {
			logger.info("分批计算：退出，isCalc = false");
			return;
		}
		boolean isConcurrency = false;
		// Only FinishCalc and PeriodEndCalc can turn on parallel mode, each through its own
		// parameter equal to 1; other task types run sequentially.
		if (CalcTaskType.FinishCalc == getContext().getTaskType()) {
			isConcurrency = CadBgParamUtils.getCadParamForInt("scaFinishParallel", 0) == 1;
		} else if (CalcTaskType.PeriodEndCalc == getContext().getTaskType()) {
			isConcurrency = CadBgParamUtils.getCadParamForInt("scaPeriodEndParallel", 0) == 1;
		}
		getContext().setIsConcurrency(isConcurrency);
		int costObjectBatchSize = getCostObjectBatchSize();
		Set<Long> manuOrgs = getContext().getInputArgs().getManuOrgIds();
		Set<Long> costObjects = getContext().getInputArgs().getCostObjectIds();
		CalcExcuteAction calcExcuteAction = new CalcExcuteAction();
		long startTime = System.currentTimeMillis();
		if (isConcurrency) {
			startTime = System.currentTimeMillis();
			LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：并行模式，开始，共%1$s张成本核算对象，每批%2$s张", "CalcAction_8", "macc-sca-mservice", new Object[0]), costObjects.size(), costObjectBatchSize));
			executeBatchByTask(getContext(), costObjectBatchSize, getResultManager());//按任务分区并行执行
			LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：并行模式，结束，耗时%s","CalcAction_1","macc-sca-mservice", new Object[0]), System.currentTimeMillis()-startTime));
			startTime = System.currentTimeMillis();
			LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("并行模式：取计算成功的对象数量%s", "CalcAction_2", "macc-sca-mservice", new Object[0]), costObjects.size()));
			// After the partitioned run, success counts per cost center are read from the saved
			// sca_calcresult rows and added to the result manager.
			reCalSuccessCostObjectForConcurrency();
			LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString( "并行模式：取计算成功的对象数量，结束，耗时%s", "CalcAction_3", "macc-sca-mservice", new Object[0]), System.currentTimeMillis()-startTime));
		} else { //顺序执行
			float totalbatch = 0;
			Map<Long, List<Long>> manuOrgCostObjectsMap = new HashMap<>(16);
			Map<Long, List<List<Object>>> manuOrgBatchMap = new HashMap<>(16);
			// When manufacturing orgs are given, cost objects are grouped by their manuorg field.
			// Input orgs that own none of the cost objects are recorded on the context as
			// unabsorbed, and only when there is at least one. Without orgs, all cost objects go
			// under key 0.
			if (!CadEmptyUtils.isEmpty(manuOrgs)) {
				QFilter filter = new QFilter("id", "in", costObjects);
				try (DataSet ds = QueryServiceHelper.queryDataSet("CalcAction-costobject", "cad_costobject", "id,manuorg", filter.toArray(), null)) {
					for (Row row : ds) {
						manuOrgCostObjectsMap.computeIfAbsent(row.getLong("manuorg"), t->new ArrayList<>()).add(row.getLong("id"));
					}
				}
				Set<Long> unAbsorbManuOrgs = new HashSet<>(manuOrgs);
				unAbsorbManuOrgs.removeAll(manuOrgCostObjectsMap.keySet());
				if (!unAbsorbManuOrgs.isEmpty()) {
					getContext().setUnAbsorbManuorgs(unAbsorbManuOrgs);
				}
			} else {
				manuOrgCostObjectsMap.put(0L, new ArrayList<>(costObjects));
			}
			for (Map.Entry<Long, List<Long>> entry : manuOrgCostObjectsMap.entrySet()) {
				List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList<>(entry.getValue()), costObjectBatchSize);
				totalbatch += splitLists.size();
				manuOrgBatchMap.put(entry.getKey(), splitLists);
			}
			// An empty input gives zero batches; it is raised to 1 so the division below has a
			// nonzero divisor.
			if (totalbatch == 0) {
				totalbatch = 1;
			}
			// Each batch gets an equal share of 89. For example orgs with 450 and 100 cost objects
			// at batch size 200 give 3 + 1 = 4 batches and a unit of 22.25. The same array is
			// passed to every org's executeBatch call.
			float batchunit = 89f/totalbatch;
			Float[] batchParamArr = new Float[]{0f, batchunit};
			getContext().setTotalBatch((int)totalbatch);
			for (Map.Entry<Long, List<List<Object>>> entry : manuOrgBatchMap.entrySet()) {
				logger.info(String.format("分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张", entry.getKey(), manuOrgCostObjectsMap.get(entry.getKey()).size(), entry.getValue().size(), costObjectBatchSize));
				LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format( ResManager.loadKDString("分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张", "CalcAction_10", "macc-sca-mservice", new Object[0]), entry.getKey(), manuOrgCostObjectsMap.get(entry.getKey()).size(), entry.getValue().size(), costObjectBatchSize));
				startTime = System.currentTimeMillis();
				// The cached resource map and material standard costs are cleared before each org,
				// so values loaded for one org are not reused for the next.
				if(getContext().getAllResMap()!=null) {
					getContext().setAllResMap(null);
				}
				if(getContext().getMatStdCosts()!=null) {
					getContext().getMatStdCosts().clear();
				}
				calcExcuteAction.executeBatch(entry.getValue(), entry.getKey(), entry.getValue().size(), costObjectBatchSize, getContext(), getResultManager(), batchParamArr);
				LogUtils.logInfo(getContext().getLogUniqueKey(), logger, String.format(ResManager.loadKDString("分批计算：结束，生产组织-%1$s，耗时%2$s", "CalcAction_11", "macc-sca-mservice", new Object[0]) , entry.getKey(), System.currentTimeMillis()-startTime));
			}
		}
	}

	private void executeBatchByTask(CostCalcContext costCalcContext, int costObjectSize, CostCalcResultManager costCalcResultManager){
		CalcPartitionTaskAction batchAction = new CalcPartitionTaskAction();
		batchAction.partitionTask(costCalcContext, costObjectSize, costCalcResultManager);
	}
	
	/**
	 * Counts sca_calcresult rows per cost center for the input org, cost account, period and cost
	 * objects, then adds those counts into the result manager's successCoCounts. Rows for centers
	 * c1, c1 and c2 give {c1:2, c2:1}; an existing c1 count of 3 then becomes 5.
	 */
	private void reCalSuccessCostObjectForConcurrency() {
		// 分批计算，统计成本中心计算的成功的成本对象记录数
		Map<Long, Integer> successCoCounts = new HashMap<>();
		CostCalcArgs args = getContext().getInputArgs();
		QFilter orgFilter = new QFilter("org", "=", args.getOrgId());
		orgFilter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
		orgFilter.and(new QFilter("period", "=", args.getPeriodId()));
		orgFilter.and(new QFilter("costobject", "in", args.getCostObjectIds()));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSuccessCostObjectForConcurrency"), "sca_calcresult", "costcenter, costobject", new QFilter[]{orgFilter}, null)) {
			while (dataSet.hasNext()) { // 每条数据为一个成本对象的计算结果
				Row row = dataSet.next();
				Long costCenterId = row.getLong("costcenter");
				if (!successCoCounts.containsKey(costCenterId)) {
					successCoCounts.put(costCenterId, 1);
				} else {
					Integer currSuccess = successCoCounts.get(costCenterId);
					currSuccess += 1;
					successCoCounts.put(costCenterId, currSuccess);
				}
			}
		}
		// 将查询到的成功的成本对象记录数累加到结果汇总中
		for (Map.Entry<Long, Integer> entry : successCoCounts.entrySet()) {
			Long costCenterId = entry.getKey();
			// computeIfAbsent seeds a missing center with 0, so the addition also works for
			// centers not counted before.
			Integer count = getResultManager().getSuccessCoCounts().computeIfAbsent(costCenterId, s -> 0);
			count += entry.getValue();
			getResultManager().getSuccessCoCounts().put(costCenterId, count);
		}
	}
	
	/**
	 * 分批计算单批成本对象大小
	 */
	private int getCostObjectBatchSize() {
		// Task types other than FinishCalc and PeriodEndCalc keep 0 here and end up with the
		// minimum of 20. A parameter of 5000 becomes 1000, and 10 becomes 20.
		int batchSize = 0;
		if (CalcTaskType.FinishCalc == getContext().getTaskType()) {
			batchSize = CadBgParamUtils.getCadParamForInt("costobjsizeFinish", DEFAULT_BATCH_SIZE);
		} else if (CalcTaskType.PeriodEndCalc == getContext().getTaskType()) {
			batchSize = CadBgParamUtils.getCadParamForInt("costobjsizePeriodEnd", DEFAULT_BATCH_SIZE);
		}
		if (batchSize > BATCH_MAX_SIZE) {
			batchSize = BATCH_MAX_SIZE;
		} else if (batchSize < BATCH_MIN_SIZE) {
			batchSize = BATCH_MIN_SIZE;
		}
		return batchSize;
	}
	
}
