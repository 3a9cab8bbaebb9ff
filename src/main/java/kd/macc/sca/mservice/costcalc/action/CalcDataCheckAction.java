/*
 * Runs consistency checks over cost calculation results after a calculation run. Each check
 * compares amounts in sca_calcresult with source bills (material allocation, resource absorption,
 * completed output, finish-difference and unabsorbed-difference bills) or with other amounts in
 * the same result. doExecute runs the checks either one after another on this instance or on a
 * thread pool, where the same public check methods are looked up by name, invoked on one shared
 * instance and their returns summed. Each check first aggregates both sides per cost object, and
 * only for cost objects that disagree re-queries at cost-center, cost-object and sub-element
 * level. Every confirmed mismatch creates a task record detail through getItemId and saves one
 * sca_checkdetail object with a capped number of explanatory rows. The summary detail's final
 * status depends on whether any check returned a nonzero count or threw.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * All checks read their scope from getContext().getInputArgs(): org, cost account, period and cost
 * objects, or manufacturing orgs and cost centers. All findings are written through
 * getResultManager().getTaskRecorder(); both context and result manager come from
 * AbstractCalcAction.
 */
public class CalcDataCheckAction extends AbstractCalcAction {
	private static final Log logger = LogFactory.getLog(CalcDataCheckAction.class);
	/**
	 * Loops test seq > MAX_ERROR_SIZE before adding a row, so seq values 0 through 2000 are
	 * written, i.e. 2001 rows for checks that add one row per data row. subAndCompCheck can add up
	 * to five rows per data row before the next test.
	 */
	private static final int MAX_ERROR_SIZE = 2000;// 每个检查项最多记录约2000条校验明细
	/**
	 * Read as a string background parameter in doExecute with "1" as the fallback value; the value
	 * "0" switches off every check before any task record detail is created.
	 */
	private static final String CALC_DATA_CHECK_KEY = "ScaCalcDataCheck";
	private static final String CALC_DATA_CHECK_SUBCOM_KEY = "ScaCalcSubComCheck"; // 分项与综合成本检查参数
	/**
	 * Integer parameter read in doExecute with fallback 1; only the value 1 selects
	 * doCalcDataCheckWithConcurrency, and any other value runs the checks serially on this
	 * instance.
	 */
	private static final String CALC_DATA_ACTION_CONCURRENCY_SWITCH = "calcDataCheckSwitch";
	
	/**
	 * Runs the checks for one calculation run and records their combined outcome on a single
	 * summary task record detail. Exceptions thrown by the checks are caught here and turned into
	 * a status update rather than propagated.
	 */
	@Override
	protected void doExecute() {
		// Only runs when the input arguments mark this as a calculation run; otherwise it returns
		// before any task record detail is created.
		if(!this.getContext().getInputArgs().isCalc()) {
			logger.info("分批计算：退出，isCalc = false");
			return ;
		}
		if ("0".equals(CadBgParamUtils.getCadBgParamForString(CALC_DATA_CHECK_KEY, "1")))
		{
			logger.info("成本计算后检查，不检查数据");
			return;
		}
		// The summary detail is created before any check runs so its final status can be set
		// afterwards. Checks that find differences create their own, separate details via
		// getItemId.
		String curItem = ResManager.loadKDString("计算后数据检查", "CalcDataCheckAction_23", "macc-sca-mservice", new Object[0]);
		//添加一条校验明细，计算完后更新。
		long itemId = this.getResultManager().getTaskRecorder().createTaskRecordDetail(curItem, null);

		// Computed once and handed to factCalcDataCheck and finshDiffCheck, which restrict their
		// bill-side cost objects to this set; the other checks use getCostObjectIds directly.
		Set<Long> calcMainJoinSideCostObjectSet = ScaCalcHelper.getMainJoinSideCostObjectIds(
				this.getContext().getInputArgs().getOrgId(), this.getContext().getInputArgs().getCostObjectIds());//联副产品联产品成本对象列表
		// Sum of check return values. Each check returns 0 or 1, so this counts check items that
		// found differences, e.g. three failing checks give 3, not the number of mismatching rows.
		int warnSize = 0;
		try {
			//是否开启并发开关，默认开启，关闭后走原逻辑
			boolean isConcurrency = CadBgParamUtils.getCadParamForInt(CALC_DATA_ACTION_CONCURRENCY_SWITCH,1) == 1;
			if (isConcurrency){
				//并发
				warnSize = doCalcDataCheckWithConcurrency(calcMainJoinSideCostObjectSet,this.getContext().getTaskType().getValue());
			}else {
				//原串行逻辑
				//1 检查本期投入领料的吸收成本与材料耗用分配是否一致
				long start = System.currentTimeMillis();
				// Serial order and membership mirror getProcessMethodNameList. A check added here
				// must also be added there, and to getProcessArgsMethodList if it takes the
				// cost-object set, or the two paths will run different items.
				warnSize += matCalcDataCheck();
				logger.info("检查本期投入领料的吸收成本与材料耗用分配是否一致-耗时："+(System.currentTimeMillis()-start));

				//2 检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致：
				start = System.currentTimeMillis();
				warnSize += mfgfeeCalcDataCheck();
				logger.info("检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致-耗时："+(System.currentTimeMillis()-start));

				//3 检查本期完工的标准成本与完工入库数量归集单是否一致
				start = System.currentTimeMillis();
				warnSize += factCalcDataCheck(calcMainJoinSideCostObjectSet);
				logger.info("检查本期完工的标准成本与完工入库数量归集单是否一致-耗时："+(System.currentTimeMillis()-start));

				//4 检查期初在产品成本与上期期末在产品成本是否一致
				start = System.currentTimeMillis();
				warnSize += prePeriodComCurPeriodCheck();
				logger.info("检查期初在产品成本与上期期末在产品成本是否一致-耗时："+(System.currentTimeMillis()-start));

				//5 检查分项和综合成本是否一致
				start = System.currentTimeMillis();
				// Same switch as in getProcessMethodNameList; the timing log after it is written
				// whether or not the check ran.
				if("1".equals(CadBgParamUtils.getCadBgParamForString(CALC_DATA_CHECK_SUBCOM_KEY, "1"))) {
					warnSize += subAndCompCheck();
				}
				logger.info("检查分项和综合成本是否一致-耗时："+(System.currentTimeMillis()-start));

				//6 检查 “本期投入金额-本期完工金额=完工结算差异金额”
				start = System.currentTimeMillis();
				warnSize += finshDiffDataCheck();
				logger.info("检查“本期投入金额-本期完工金额=完工结算差异金额”-耗时："+(System.currentTimeMillis()-start));

				//7 检查生成完工结算差异单金额正确
				start = System.currentTimeMillis();
				warnSize += finshDiffCheck(calcMainJoinSideCostObjectSet);
				logger.info("检查生成完工结算差异单金额正确-耗时："+(System.currentTimeMillis()-start));

				// Items 8 to 11 concern unabsorbed expense and run only for period-end calculation
				// tasks, matching the early return in getProcessMethodNameList.
				if(this.getContext().getTaskType().getValue() == CalcTaskType.PeriodEndCalc.getValue()){
					//8 检查“成本中心内分配费用-吸收费用=未吸收费用”
					start = System.currentTimeMillis();
					warnSize += unAbsorbCalcCheck();
					logger.info("检查“成本中心内分配费用-吸收费用=未吸收费用”-耗时："+(System.currentTimeMillis()-start));

					//9 检查“期初+本期未吸收=期末在产+本期差异转出”
					start = System.currentTimeMillis();
					warnSize += unAbsorbCalcDataCheck();
					logger.info("检查“期初+本期未吸收=期末在产+本期差异转出”-耗时："+(System.currentTimeMillis()-start));

					//10 检查期初未吸收费用差异与上期期末在产未吸收费用差异是否一致
					start = System.currentTimeMillis();
					warnSize += unAbsorbPrePeriodComCurPeriodCheck();
					logger.info("检查期初未吸收费用差异与上期期末在产未吸收费用差异存在差异-耗时："+(System.currentTimeMillis()-start));

					//11 检查生成未吸收费用差异单金额正确
					start = System.currentTimeMillis();
					warnSize +=  unAbsorbBillCheck();
					logger.info("检查生成未吸收费用差异单金额正确-耗时："+(System.currentTimeMillis()-start));
				}
			}
		} catch(Exception ex) {
			// Any exception from a check, including the KDBizException the concurrent path throws
			// when a worker failed, marks the summary detail with status "3" plus the wrapped
			// message and stack trace, and skips the normal status update.
			logger.info("成本计算-计算结果检查出现错误:" + ex.getMessage(), ex);
			String errorInfo = wrapExceptionErrorInfo(ex);
			this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "3",
					ResManager.loadKDString("检查项存在异常任务。", "CalcDataCheckAction_24", "macc-sca-mservice", new Object[0]), errorInfo);
			return;
		}
		// "3" is the same status getItemId writes for an item with differences; it is used when
		// any check reported one, otherwise "4".
		this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId,
				(warnSize > 0) ? "3" : "4");
	}

	/**
	 * 需要执行的方法名列表
	 * @param taskType
	 * @return
	 */
	private List<String> getProcessMethodNameList(int taskType){
		// Names are resolved by reflection in doCalcDataCheckWithConcurrency, so each entry must
		// exactly match a public method of this class. Renaming a check without updating this list
		// makes getMethod throw and the whole run fail.
		List<String> methodNameList = new ArrayList<>(7);
		methodNameList.add("matCalcDataCheck");
		methodNameList.add("mfgfeeCalcDataCheck");
		methodNameList.add("factCalcDataCheck");
		methodNameList.add("prePeriodComCurPeriodCheck");
		if("1".equals(CadBgParamUtils.getCadBgParamForString(CALC_DATA_CHECK_SUBCOM_KEY, "1"))) {
			methodNameList.add("subAndCompCheck");
		}
		methodNameList.add("finshDiffDataCheck");
		methodNameList.add("finshDiffCheck");
		// Non-period-end tasks get seven names, or six when the sub/composite switch is off;
		// period-end tasks get four more unabsorbed-expense checks.
		if(taskType!=CalcTaskType.PeriodEndCalc.getValue()){
			return methodNameList;
		}
		methodNameList.add("unAbsorbCalcCheck");
		methodNameList.add("unAbsorbCalcDataCheck");
		methodNameList.add("unAbsorbPrePeriodComCurPeriodCheck");
		methodNameList.add("unAbsorbBillCheck");
		return methodNameList;
	}

	/**
	 * 带参数的方法列表
	 * @return
	 */
	private List<String> getProcessArgsMethodList(){
		// Names listed here are looked up with a single Set parameter and invoked with the
		// main/joint/side cost-object set. Every other name is looked up with no parameters, so a
		// check's signature must agree with its membership in this list.
		List<String> hasArgsMethodList = new ArrayList<>(2);
		hasArgsMethodList.add("factCalcDataCheck");
		hasArgsMethodList.add("finshDiffCheck");
		return hasArgsMethodList;
	}

	/**
	 * 并发去执行
	 * @param taskType
	 * @return
	 */
	private int doCalcDataCheckWithConcurrency(Set<Long> calcMainJoinSideCostObjectSet,int taskType){
		logger.info("doCalcDataCheckWithConcurrency start");
		long startConcurrencyMills = System.currentTimeMillis();
		// Both counters are shared by all worker runnables. warnSize collects each check's return
		// value; exceptionCount counts failed invocations so the caller can fail once the latch
		// opens.
		AtomicInteger warnSize = new AtomicInteger(0);
		AtomicInteger exceptionCount = new AtomicInteger(0);
		try {
			//需要执行的方法名列表
			List<String> methodNameList = getProcessMethodNameList(taskType);
			// The latch count equals the number of submitted checks, and each runnable counts down
			// in finally, so await returns only after every check has finished or failed.
			final CountDownLatch countDownLatch = new CountDownLatch(methodNameList.size());
			// A fresh instance created by reflection needs a public no-argument constructor and is
			// given this action's context and result manager. All checks run on that one instance,
			// so the synchronized getItemId serializes their task-record writes.
			final Class clazz = Class.forName("kd.macc.sca.mservice.costcalc.action.CalcDataCheckAction");
			CalcDataCheckAction calcDataCheckAction = (CalcDataCheckAction) clazz.newInstance();
			calcDataCheckAction.setContext(this.getContext());
			calcDataCheckAction.setResultManager(this.getResultManager());
			logger.info("doCalcDataCheckWithConcurrency execute methodNameList size={},methodNameList={}",methodNameList.size(),methodNameList);
			for (String methodName : methodNameList) {
				//并发执行
				long startMills = System.currentTimeMillis();
				// ThreadHelper.execute hands the runnable to the SCA_CALCHECK pool, and the loop
				// only submits work; the latch wait after the loop is what makes this method
				// return after the checks.
				ThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						try {
							logger.info("doCalcDataCheckWithConcurrency cycle start methodName={}",methodName);
							Method method = null;
							Object result = null;
							List<String> hasArgsMethodList = getProcessArgsMethodList();
							// Picks the lookup signature by list membership. Class.getMethod only
							// finds public methods, which is why every check method is public.
							if (hasArgsMethodList.contains(methodName)){
								//带参
								method = clazz.getMethod(methodName,Set.class);
								if (method == null){return;}
								result = method.invoke(calcDataCheckAction, calcMainJoinSideCostObjectSet);
							}else {
								//不带参
								method = clazz.getMethod(methodName);
								if (method == null){return;}
								result = method.invoke(calcDataCheckAction);
							}
							if (result != null){
								// Each check returns a primitive int, which reflection boxes into
								// an Integer, so the cast holds.
								warnSize.addAndGet((Integer) result);//统计size
							}
							logger.info("doCalcDataCheckWithConcurrency cycle methodName={}, result={}",methodName,result);
						} catch (Exception e) {
							// Failures are logged and counted rather than rethrown so the latch
							// still counts down. Reflection wraps an exception thrown inside a
							// check in InvocationTargetException.
							logger.error("doCalcDataCheckWithConcurrency cycle invoke error,methodName={},Exception=",methodName,e);
							exceptionCount.incrementAndGet();
						} finally {
							countDownLatch.countDown();
						}
						logger.info("doCalcDataCheckWithConcurrency cycle end methodName={}, costTime={}", methodName,(System.currentTimeMillis()-startMills));
					}
				},TaskType.SCA_CALCHECK);//线程池

			}
			//等待所有检查执行完成
			countDownLatch.await();
			// Checks that succeeded have already saved their detail objects. A single failed check
			// still turns the whole result into an exception, which doExecute records on the
			// summary detail.
			if(exceptionCount.intValue()>0){
				throw new KDBizException("doCalcDataCheckWithConcurrency error, exceptionCount > 0");
			}
			logger.info("doCalcDataCheckWithConcurrency end. warnSize={}, costTime={}",warnSize.intValue(),System.currentTimeMillis()-startConcurrencyMills);
		}catch (Exception e){
			logger.error("doCalcDataCheckWithConcurrency exception={}",e.getMessage());
			// Also catches InterruptedException from await and the exception thrown just above,
			// wrapping each into a new KDBizException built from the original's toString.
			throw new KDBizException("doCalcDataCheckWithConcurrency error, Exception="+e);
		}
		return warnSize.intValue();
	}

	/**
	 * Check 1 sums, per cost object, material amounts from sca_matalloc bills with allocstatus 2
	 * and compares them with current-period input on datatype 1, difftype 1 result rows of caltype
	 * 1 or 3, then drills into the cost objects that disagree. Returns 1 when a detail is saved
	 * and 0 when either stage finds no difference.
	 */
	public int matCalcDataCheck() {
		// 1 检查本期投入领料的吸收成本与材料耗用分配是否一致：“本期投入领料的吸收成本合计”=“材料耗用分配金额合计”
		List<Object> costobjectInIds =new ArrayList<>( this.getContext().getInputArgs().getCostObjectIds());
		// Both queries select the same aliases in the same order, each filling the other side's
		// amount with constant 0.0, so union can stack the rows and groupBy can sum each side
		// separately.
		String selectFields = "entryentity.costobejctentry costobject,entryentity.amount matAmount,0.0 calcAmount";
		QFilter filter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		filter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		filter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		filter.and(new QFilter("allocstatus","=","2"));
		filter.and(new QFilter("appnum","=","sca"));
		// queryDataSetIn adds the cost-object restriction on the named field, using the input
		// cost-object ids as its values.
		DataSet matDs = InFilterHelper.queryDataSetIn("sca_matalloc", selectFields, filter, "entryentity.costobejctentry",costobjectInIds);
		String reaultSelectFields = "entryentity.obj costobject,0.0 matAmount,entryentity.pdcurramount calcAmount";
		QFilter resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.datatype","=","1");
		resultFilter.and("entryentity.caltype","in",new String[] {"1","3"});
		resultFilter.and("entryentity.difftype","=","1");
		// Zero current amounts are excluded in the query, so they add no rows to the union.
		resultFilter.and("entryentity.pdcurramount","!=",BigDecimal.ZERO);
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter, "costobject",costobjectInIds);
		DataSet resultDs = matDs.union(calcResultDs);
		// Example: allocation rows of 100 and 50 and a result row of 140 for cost object 7 give
		// matAmount 150 and calcAmount 140, and the difference of 10 keeps that row. A cost object
		// present on only one side sums to 0 on the other. The case expressions turn null sums
		// into 0.0 so the filter's subtraction always has numbers.
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject"}).sum("matAmount").sum("calcAmount").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when matAmount is null then 0.0 else matAmount end matAmount,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		compareDs = compareDs.filter("matAmount-calcAmount!=0");
		if(compareDs.isEmpty()) {
			logger.info("matCalcDataCheck-nodiff");
			return 0;
		}
		logger.info("matCalcDataCheck-hasdiff");
		// Only cost objects that differ at cost-object level go into the detail queries, which
		// keeps the finer second query small.
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		// 1.1 检查本期投入领料的吸收成本与材料耗用分配是否一致：“本期投入领料的吸收成本：成本中心、成本对象、要素”=“材料耗用分配金额：成本中心、成本对象、要素”
		selectFields = "entryentity.costobejctentry.costcenter costcenter,entryentity.costobejctentry costobject,entryentity.subelemententry subelement,entryentity.amount matAmount,0.0 calcAmount";
		filter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		filter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		filter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		filter.and("entryentity.costobejctentry","in",costobjectIds);
		filter.and(new QFilter("allocstatus","=","2"));
		filter.and(new QFilter("appnum","=","sca"));
		// The second stage uses a plain in-filter on the reduced id set and adds cost center and
		// sub-element to the grouping, so each finding can name a sub-element.
		matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_matalloc", selectFields, filter.toArray(), "");
		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,0.0 matAmount,entryentity.pdcurramount calcAmount";
		resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject","in",costobjectIds);
		resultFilter.and("entryentity.datatype","=","1");
		resultFilter.and("entryentity.caltype","in",new String[] {"1","3"});
		resultFilter.and("entryentity.difftype","=","1");
		resultFilter.and("entryentity.pdcurramount","!=",BigDecimal.ZERO);
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		resultDs = matDs.union(calcResultDs);
		compareDs = resultDs.groupBy(new String[] {"costcenter","costobject","subelement"}).sum("matAmount").sum("calcAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,subelement,"
				+ "case when matAmount is null then 0.0 else matAmount end matAmount,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		compareDs = compareDs.filter("matAmount-calcAmount!=0");
		// When the finer grouping shows no difference, no task record detail is created and the
		// check counts as passed.
		if(compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查本期投入领料的吸收成本与材料耗用分配是否一致。", "CalcDataCheckAction_0", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("本期投入材料的吸收成本与材料耗用分配存在差异。", "CalcDataCheckAction_25", "macc-sca-mservice", new Object[0]);
		// The task record detail is created only once a difference is confirmed, and its id
		// becomes the id of the saved sca_checkdetail object.
		long itemId = getItemId(curItem, detail);
		
		// The join adds subelementNo and subelementName, which drive the sort order and fill the
		// message text.
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message puts the calculation-result amount third and the allocation amount
			// fourth, matching the template's placeholders; tipSubStr keeps at most 250
			// characters.
			newEntry.set("checkdetail",
					tipSubStr(String.format(
							ResManager.loadKDString("【%1$s/%2$s】本期投领料的吸收成本为【%3$s】，材料耗用分配金额为【%4$s】，存在差异。",
									"CalcDataCheckAction_26", "macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"),
							row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("calcAmount")),
							getBigDecimalStr(row.getBigDecimal("matAmount")))));
			newEntry.set("seq", seq++);
		}
		// All rows for this item are saved in one call, as entries of a single detail object.
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Check 3 compares the completed standard cost on cad_factnedoutputbill bills with billstatus
	 * C against completed amounts in the calculation result. Both stages limit cost objects to the
	 * main/joint/side set passed in; the concurrent path supplies that set because this name is in
	 * getProcessArgsMethodList.
	 */
	public int factCalcDataCheck(Set<Long> calcMainJoinSideCostObjectSet) {
		// 2 检查本期完工的标准成本与完工入库数量归集单是否一致：“本期完工的标准成本合计”=“完工入库数量归集单合计”
		List<Object> costobjectInIds =new ArrayList<>( calcMainJoinSideCostObjectSet);
		String selectFields = "entryentity.costobject costobject,entrycost.amount factAmount,0.0 calcAmount";
		QFilter filter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		filter.and("entrycost.costaccount", "=", this.getContext().getInputArgs().getCostAccountId());
		// Bills are picked by bookdate within the inclusive start-to-end date range of the input
		// arguments, while the result side is picked by period id.
		filter.and("bookdate", ">=", this.getContext().getInputArgs().getStartDate());
		filter.and("bookdate", "<=", this.getContext().getInputArgs().getEndDate());
		filter.and("billstatus","=","C");
		filter.and("appnum","=","sca");
		DataSet factDs = InFilterHelper.queryDataSetIn("cad_factnedoutputbill", selectFields, filter, "entryentity.costobject", costobjectInIds);
		String reaultSelectFields = "entryentity.obj costobject,0.0 factAmount,entryentity.pdcompanount calcAmount";
		QFilter resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		// The cost-object stage reads datatype 99 or 98 result rows, while the detail stage reads
		// datatype 2 rows excluding caltype 5. The two stages therefore compare different result
		// rows of the same cost objects.
		resultFilter.and("entryentity.datatype","in",new String[] {"99","98"});
		resultFilter.and("entryentity.pdcompanount","!=",BigDecimal.ZERO);
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter, "costobject",costobjectInIds);
		DataSet resultDs = factDs.union(calcResultDs);
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject"}).sum("factAmount").sum("calcAmount").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when factAmount is null then 0.0 else factAmount end factAmount,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		compareDs = compareDs.filter("factAmount-calcAmount!=0");
		if(compareDs.isEmpty()) {
			logger.info("factCalcDataCheck-nodiff");
			return 0;
		}
		logger.info("factCalcDataCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		//2.1  检查本期完工的标准成本与完工入库数量归集单是否一致：“本期完工的标准成本：成本中心、成本对象、要素”=“完工入库数量归集单：成本中心、成本对象、要素”
		selectFields = "entryentity.costobject.costcenter costcenter,entryentity.costobject costobject,entrycost.subelement subelement,entrycost.amount factAmount,0.0 calcAmount";
		filter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		filter.and("entrycost.costaccount", "=", this.getContext().getInputArgs().getCostAccountId());
		filter.and("bookdate", ">=", this.getContext().getInputArgs().getStartDate());
		filter.and("bookdate", "<=", this.getContext().getInputArgs().getEndDate());
		filter.and("entryentity.costobject","in",costobjectIds);
		filter.and("billstatus","=","C");
		filter.and("appnum","=","sca");
		factDs = QueryServiceHelper.queryDataSet("queryFactDataSet", "cad_factnedoutputbill", selectFields, filter.toArray(), "");
		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,0.0 factAmount,entryentity.pdcompanount calcAmount";
		resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		// The detail stage restricts the result by the entry's obj field, where the first stage's
		// in-filter used the header costobject field.
		resultFilter.and("entryentity.obj","in",costobjectIds);
		resultFilter.and("entryentity.datatype","=","2");
		resultFilter.and("entryentity.caltype","!=","5");
		resultFilter.and("entryentity.pdcompanount","!=",BigDecimal.ZERO);
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		resultDs = factDs.union(calcResultDs);
		compareDs = resultDs.groupBy(new String[] {"costcenter","costobject","subelement"}).sum("factAmount").sum("calcAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,subelement,"
				+ "case when factAmount is null then 0.0 else factAmount end factAmount,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		compareDs = compareDs.filter("factAmount-calcAmount!=0");
		if(compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查本期完工的标准成本与完工产量归集单是否一致。", "CalcDataCheckAction_27", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("本期完工的标准成本与完工产量归集单标准成本存在差异。", "CalcDataCheckAction_28", "macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// Result amount goes third and bill amount fourth in the message, after the
			// sub-element number and name.
			newEntry.set("checkdetail",
					tipSubStr(String.format(
							ResManager.loadKDString(
									"【%1$s/%2$s】 本期完工的标准成本为【%3$s】，完工产量归集单标准成本为【%4$s】，存在差异。",
									"CalcDataCheckAction_29", "macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"),
							row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("calcAmount")),
							getBigDecimalStr(row.getBigDecimal("factAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Ands every later non-null filter into the first element and returns that element, so the
	 * first filter object is changed in place. A leading null is replaced by the next element, and
	 * an empty array returns null.
	 */
	private QFilter joinQFilters(QFilter[] arr) {
		QFilter filter = null;
		for(QFilter f : arr) {
			if(filter==null) {
				filter = f;
			}else {
				if(f!=null) {
					filter.and(f);
				}
			}
		}
		return filter;
	}
	
	/**
	 * Check 4 compares each cost object's previous-period ending WIP (pdendamount) with its
	 * current-period opening WIP (pdstartamount) in sca_calcresult. It reads the two periods with
	 * separate queries whose rows are unioned into one grouped comparison.
	 */
	public int prePeriodComCurPeriodCheck() {
		//3 检查期初在产品成本与上期期末在产品成本是否一致：“上期期末在产品成本”=“本期期初在产品成本”
		List<Object> costobjectInIds =new ArrayList<>( this.getContext().getInputArgs().getCostObjectIds());
		String reaultSelectFields = "entryentity.obj costobject,entryentity.pdendamount endAmount,0.0 startAmount";
		QFilter resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("entryentity.datatype","in",new String[] {"99","98"});
		// joinQFilters 把其余条件并入首项，两次共用的 resultFilter 不能作首项
		DataSet preResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields,
				joinQFilters(new QFilter[] {new QFilter("period", "=",this.getContext().getInputArgs().getPrePeriodId()),
						resultFilter,
						new QFilter("entryentity.pdendamount","!=", BigDecimal.ZERO)}),
				"costobject",costobjectInIds);
		reaultSelectFields = "entryentity.obj costobject,0.0 endAmount,entryentity.pdstartamount startAmount";
		DataSet currResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields,
				joinQFilters(new QFilter[] {new QFilter("period", "=",this.getContext().getInputArgs().getPeriodId()),
						resultFilter,
						new QFilter("entryentity.pdstartamount","!=", BigDecimal.ZERO)}),
				"costobject",costobjectInIds);
		DataSet resultDs = preResultDs.union(currResultDs);
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject"}).sum("endAmount").sum("startAmount").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when endAmount is null then 0.0 else endAmount end endAmount,"
				+ "case when startAmount is null then 0.0 else startAmount end startAmount");
		// Example: a prior-period end of 300 and a current start of 280 leave 20 and are reported.
		// A cost object with no prior-period rows but a nonzero start shows endAmount 0 and is
		// reported as well.
		compareDs = compareDs.filter("startAmount-endAmount!=0");
		if(compareDs.isEmpty()) {
			logger.info("prePeriodComCurPeriodCheck-nodiff");
			return 0;
		}
		logger.info("prePeriodComCurPeriodCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,entryentity.pdendamount endAmount,0.0 startAmount";
		resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		// From here resultFilter is shared by both period queries, and each query adds its own
		// period and nonzero-amount filters as separate array elements.
		resultFilter.and("costobject","in",costobjectIds);
		resultFilter.and("entryentity.datatype","=","2");
		preResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
				new QFilter[] {resultFilter,
					new QFilter("period", "=",this.getContext().getInputArgs().getPrePeriodId()),
					new QFilter("entryentity.pdendamount","!=", BigDecimal.ZERO)}, "");
		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,0.0 endAmount,entryentity.pdstartamount startAmount";
		currResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
				new QFilter[] {resultFilter,
					new QFilter("period", "=",this.getContext().getInputArgs().getPeriodId()),
					new QFilter("entryentity.pdstartamount","!=", BigDecimal.ZERO)}, "");
		resultDs = preResultDs.union(currResultDs);
		compareDs = resultDs.groupBy(new String[] {"costcenter","costobject","subelement"}).sum("endAmount").sum("startAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,subelement,"
				+ "case when endAmount is null then 0.0 else endAmount end endAmount,"
				+ "case when startAmount is null then 0.0 else startAmount end startAmount");
		compareDs = compareDs.filter("startAmount-endAmount!=0");
		if(compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查期初在产品成本与上期期末在产品成本是否一致。", "CalcDataCheckAction_30", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("期初在产品成本与上期期末在产品成本存在差异。", "CalcDataCheckAction_31", "macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// Opening amount goes third and previous ending amount fourth in the message.
			newEntry.set("checkdetail",
					tipSubStr(String.format(
							ResManager.loadKDString("【%1$s/%2$s】期初在产品成本为【%3$s】，上期期末在产品成本为【%4$s】，存在差异。",
									"CalcDataCheckAction_32", "macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"),
							row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("startAmount")),
							getBigDecimalStr(row.getBigDecimal("endAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Check 2 expects, per cost object, the result's current resource input (datatype 3, difftype
	 * 2) to equal sca_absorbadjust amounts with billstatus C plus sca_resourceabsorb amounts.
	 * Period and org filters for both bill sources come from the context's filter builder.
	 */
	public int mfgfeeCalcDataCheck() {
		// 4 检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致：“本期投入资源的吸收成本合计”=“资源费用吸收成本单合计”+“吸收成本调整合计”
		List<Object> costobjectInIds =new ArrayList<>( this.getContext().getInputArgs().getCostObjectIds());
		String selectFields = "costobject,entryentity.amount as adjuestAmount,0.0 absobAmount,0.0 calcAmount";
		List<QFilter> filters = new ArrayList<QFilter>();
		// warpQFilter4Period fills the list with the period filters for the input arguments.
		// joinQFilters then merges them into the list's first element before the cost-object
		// in-filter is applied.
		getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
		filters.add(new QFilter("billstatus", "=", "C"));
		DataSet absorbCostDs = InFilterHelper.queryDataSetIn("sca_absorbadjust", selectFields, joinQFilters(filters.toArray(new QFilter[0])), "costobject",costobjectInIds);
		String absorbSelectFields = "costobject,0.0 adjuestAmount,entryentity.amount absobAmount,0 calcAmount";
		List<QFilter> resAbsoubFilters = new ArrayList<QFilter>();
		getContext().getFilterBuilder().warpQFilter4Period(resAbsoubFilters, "org", true, getContext().getInputArgs());
		DataSet resAbsorbDs = InFilterHelper.queryDataSetIn("sca_resourceabsorb",absorbSelectFields, joinQFilters(resAbsoubFilters.toArray(new QFilter[0])),"costobject",costobjectInIds);
		String reaultSelectFields = "entryentity.obj as costobject,0.0 adjuestAmount,0.0 absobAmount,entryentity.pdcurramount calcAmount";
		QFilter resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.datatype","=","3");
		resultFilter.and("entryentity.difftype","=","2");
		resultFilter.and("entryentity.pdcurramount","!=",BigDecimal.ZERO);
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter, "costobject",costobjectInIds);
		DataSet resultDs = absorbCostDs.union(resAbsorbDs,calcResultDs);
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject"}).sum("adjuestAmount").sum("absobAmount").sum("calcAmount").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when adjuestAmount is null then 0.0 else adjuestAmount end adjuestAmount,"
				+ "case when absobAmount is null then 0.0 else absobAmount end absobAmount,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		// Example: an adjustment of 20 plus absorption of 80 against a result of 100 gives 0 and
		// drops out; a result of 90 leaves 10 and is reported.
		compareDs = compareDs.filter("adjuestAmount+absobAmount-calcAmount!=0");
		if(compareDs.isEmpty()) {
			logger.info("mfgfeeCalcDataCheck-nodiff");
			return 0;
		}
		logger.info("mfgfeeCalcDataCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		// 4.1 检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致：“本期投入资源的吸收成本：成本中心、成本对象、要素”=“资源费用吸收成本单：成本中心、成本对象、要素”+“吸收成本调整：成本中心、成本对象、要素”。
		selectFields = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,entryentity.amount as adjuestAmount,0.0 absobAmount,0.0 calcAmount";
		filters = new ArrayList<QFilter>();
		getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
		filters.add(new QFilter("costobject", "in", costobjectIds));
		filters.add(new QFilter("billstatus", "=", "C"));
		// The detail stage rebuilds the period filters and adds the reduced cost-object set;
		// status C applies only to the adjust bills, as in the first stage.
		absorbCostDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper", "sca_absorbadjust",
				selectFields, filters.toArray(new QFilter[0]),null);
		absorbSelectFields = "costobject.costcenter costcenter,costobject,entryentity.subelement subelement,0.0 adjuestAmount,entryentity.amount absobAmount,0 calcAmount";
		resAbsoubFilters = new ArrayList<QFilter>();
		getContext().getFilterBuilder().warpQFilter4Period(resAbsoubFilters, "org", true, getContext().getInputArgs());
		resAbsoubFilters.add(new QFilter("costobject", "in", costobjectIds));
		resAbsorbDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper", "sca_resourceabsorb",
				absorbSelectFields, resAbsoubFilters.toArray(new QFilter[0]),null);

		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj as costobject,entryentity.subelement subelement,0.0 adjuestAmount,0.0 absobAmount,entryentity.pdcurramount calcAmount";
		resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject","in",costobjectIds);
		resultFilter.and("entryentity.datatype","=","3");
		resultFilter.and("entryentity.difftype","=","2");
		resultFilter.and("entryentity.pdcurramount","!=",BigDecimal.ZERO);
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		resultDs = absorbCostDs.union(resAbsorbDs,calcResultDs);
		compareDs = resultDs.groupBy(new String[] {"costcenter","costobject","subelement"}).sum("adjuestAmount").sum("absobAmount").sum("calcAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,subelement,"
				+ "case when adjuestAmount is null then 0.0 else adjuestAmount end adjuestAmount,"
				+ "case when absobAmount is null then 0.0 else absobAmount end absobAmount,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount");
		compareDs = compareDs.filter("adjuestAmount+absobAmount-calcAmount!=0");
		if(compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致。", "CalcDataCheckAction_3", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单存在差异。", "CalcDataCheckAction_33", "macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message order is result amount, resource absorption amount, then adjustment
			// amount, so the template's third to fifth placeholders must follow that order.
			newEntry.set("checkdetail",
					tipSubStr(String.format(
							ResManager.loadKDString(
									"【%1$s/%2$s】本期投入资源的吸收成本为【%3$s】，资源费用吸收成本单为【%4$s】、吸收成本调整单为【%5$s】，存在差异。",
									"CalcDataCheckAction_34", "macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"),
							row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("calcAmount")),
							getBigDecimalStr(row.getBigDecimal("absobAmount")),
							getBigDecimalStr(row.getBigDecimal("adjuestAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Check 8, period end only: per cost object, allocated expense from cad_mfgfeeallocco with
	 * allocstatus 2 and isactfeenocal 0, minus absorbed expense in the result (caltype 2 or 4,
	 * datatype 3), must equal the unabsorbed current amount. Scope comes from the
	 * manufacturing-org and cost-center lists, each applied only when non-empty, not from a
	 * cost-object list.
	 */
	public int unAbsorbCalcCheck() {
		//检查“成本中心内分配费用-吸收费用=未吸收费用”
		String totalSelect = "entryentity.costobject as costobject,entryentity.allocamt as totalAmount,0.0 absoubAmount,0.0 unAbsoubAmount";
		QFilter totalFeeFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        totalFeeFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        totalFeeFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())){
        	totalFeeFilter.and("entryentity.costobject.manuorg","in",getContext().getInputArgs().getManuOrgIds());
		}
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())){
        	totalFeeFilter.and("entryentity.costobject.costcenter","in",getContext().getInputArgs().getCostCenterIds());
		}
		totalFeeFilter.and("allocstatus","=","2");
		totalFeeFilter.and("entryentity.costobject.isactfeenocal","=","0");
		DataSet totalDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadTotalMfgFeeal"), 
				"cad_mfgfeeallocco", totalSelect, totalFeeFilter.toArray(), null);
		
		String absorbSelect = "entryentity.obj as costobject,0.0 totalAmount,entryentity.pdcurramount as absoubAmount,0.0 unAbsoubAmount";
		QFilter absobFeeFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        absobFeeFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        absobFeeFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())){
        	absobFeeFilter.and("entryentity.obj.manuorg","in",getContext().getInputArgs().getManuOrgIds());
		}
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())){
        	absobFeeFilter.and("entryentity.obj.costcenter","in",getContext().getInputArgs().getCostCenterIds());
		}
		absobFeeFilter.and("entryentity.caltype","in",new String[] {"2","4"});
		absobFeeFilter.and("entryentity.datatype","in","3");
		absobFeeFilter.and("entryentity.pdcurramount","!=",BigDecimal.ZERO);
		DataSet absorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", absorbSelect, absobFeeFilter.toArray(), null);
		
		String unAbsorbSelect = "unabsorbentry.mfgobj as costobject,0.0 totalAmount,0.0 absoubAmount,unabsorbentry.mfgpdcurramt as unAbsoubAmount";
		QFilter unAbsoubFeeFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        unAbsoubFeeFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        unAbsoubFeeFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())){
        	unAbsoubFeeFilter.and("unabsorbentry.mfgobj.manuorg","in",getContext().getInputArgs().getManuOrgIds());
		}
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())){
        	unAbsoubFeeFilter.and("unabsorbentry.mfgobj.costcenter","in",getContext().getInputArgs().getCostCenterIds());
		}
		// The cost-object stage reads unabsorbed entries with mfgtype 5, while the detail stage
		// reads mfgtype 1 entries carrying a sub-element, the same split used by the other
		// unabsorbed checks.
		unAbsoubFeeFilter.and("unabsorbentry.mfgtype","=","5");
		unAbsoubFeeFilter.and("unabsorbentry.mfgpdcurramt","!=",BigDecimal.ZERO);
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementUnAbsorb"),
				"sca_calcresult", unAbsorbSelect, unAbsoubFeeFilter.toArray(), null);
		
		DataSet resultDs = totalDataSet.union(absorbDataSet,unAbsorbDataSet);
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject"}).sum("totalAmount").sum("absoubAmount")
				.sum("unAbsoubAmount").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when totalAmount is null then 0.0 else totalAmount end totalAmount,"
				+ "case when absoubAmount is null then 0.0 else absoubAmount end absoubAmount,"
				+ "case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
		// Example: allocated 500, absorbed 420 and unabsorbed 80 give 0 and pass; unabsorbed 70
		// leaves 10 and is reported.
		compareDs = compareDs.filter("totalAmount-absoubAmount-unAbsoubAmount!=0");
		if(compareDs.isEmpty()) {
			logger.info("unAbsorbCalcCheck-nodiff");
			return 0;
		}
		logger.info("unAbsorbCalcCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		
		// The detail stage drops the manufacturing-org and cost-center scope and restricts by the
		// reduced cost-object ids; on the allocation side the sub-element comes from the
		// header-level subelement field.
		totalSelect = "entryentity.costobject.costcenter costcenter,entryentity.costobject as costobject,subelement,"
				+ "entryentity.allocamt as totalAmount,0.0 absoubAmount,0.0 unAbsoubAmount";
		totalFeeFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        totalFeeFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        totalFeeFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        totalFeeFilter.and("entryentity.costobject","in",costobjectIds);
		totalFeeFilter.and("allocstatus","=","2");
		totalFeeFilter.and("entryentity.costobject.isactfeenocal","=","0");
		totalDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadTotalMfgFeeal"),
				"cad_mfgfeeallocco", totalSelect, totalFeeFilter.toArray(), null);
		
		absorbSelect = "entryentity.obj.costcenter costcenter,entryentity.obj as costobject,entryentity.subelement as subelement,"
				+ "0.0 totalAmount,entryentity.pdcurramount as absoubAmount,0.0 unAbsoubAmount";
		absobFeeFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        absobFeeFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        absobFeeFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        absobFeeFilter.and("costobject","in",costobjectIds);
		absobFeeFilter.and("entryentity.caltype","in",new String[] {"2","4"});
		absobFeeFilter.and("entryentity.datatype","in","3");
		absobFeeFilter.and("entryentity.pdcurramount","!=",BigDecimal.ZERO);
		absorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", absorbSelect, absobFeeFilter.toArray(), null);
		
		unAbsorbSelect = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj as costobject,"
				+ "unabsorbentry.mfgsubelement as subelement,0.0 totalAmount,0.0 absoubAmount,unabsorbentry.mfgpdcurramt as unAbsoubAmount";
		unAbsoubFeeFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        unAbsoubFeeFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        unAbsoubFeeFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        unAbsoubFeeFilter.and("costobject","in",costobjectIds);
		unAbsoubFeeFilter.and("unabsorbentry.mfgtype","=","1");
		unAbsoubFeeFilter.and("unabsorbentry.mfgpdcurramt","!=",BigDecimal.ZERO);
		unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementUnAbsorb"),
				"sca_calcresult", unAbsorbSelect, unAbsoubFeeFilter.toArray(), null);
		
		resultDs = totalDataSet.union(absorbDataSet,unAbsorbDataSet);
		compareDs = resultDs.groupBy(new String[] {"costcenter","costobject","subelement"}).sum("totalAmount").sum("absoubAmount")
				.sum("unAbsoubAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,subelement,"
				+ "case when totalAmount is null then 0.0 else totalAmount end totalAmount,"
				+ "case when absoubAmount is null then 0.0 else absoubAmount end absoubAmount,"
				+ "case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
		
		compareDs = compareDs.filter("totalAmount-absoubAmount-unAbsoubAmount!=0");
		if(compareDs.isEmpty()) {
			return 0;
		}
		
		String curItem = ResManager.loadKDString("检查“成本中心内分配费用-吸收费用=未吸收费用”", "CalcDataCheckAction_35", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("“本期实际制造费用-吸收费用=本期未吸收费用差异”存在差异。", "CalcDataCheckAction_36", "macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// The message lists allocated, absorbed and unabsorbed amounts in the order of the
			// rule it reports.
			newEntry.set("checkdetail",
					tipSubStr(String.format(
							ResManager.loadKDString(
									"【%1$s/%2$s】不满足“本期实际制造费用【%3$s】-吸收费用【%4$s】=本期未吸收费用差异【%5$s】”。",
									"CalcDataCheckAction_37", "macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"),
							row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("totalAmount")),
							getBigDecimalStr(row.getBigDecimal("absoubAmount")),
							getBigDecimalStr(row.getBigDecimal("unAbsoubAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Check 10, period end only: per cost object, this period's unabsorbed opening amount must
	 * equal the previous period's unabsorbed ending amount. Both queries share qFilter and add
	 * their own period and nonzero-amount filters as extra array elements.
	 */
	public int unAbsorbPrePeriodComCurPeriodCheck() {
		//检查期初未吸收费用差异与上期期末在产未吸收费用差异是否一致：“上期期末在产品未吸收费用差异”=“本期期初未吸收费用差异”
		String unAbsorbSelect = "unabsorbentry.mfgobj costobject,0.0 as endamt,unabsorbentry.mfgpdstartamt startamt";
		QFilter qFilter = new QFilter("org", "=", this.getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", "=", this.getContext().getInputArgs().getCostAccountId());
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
			qFilter.and("unabsorbentry.mfgobj.manuorg", "in", getContext().getInputArgs().getManuOrgIds());
		}
		if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
			qFilter.and("unabsorbentry.mfgobj.costcenter", "in", getContext().getInputArgs().getCostCenterIds());
		}
		qFilter.and("unabsorbentry.mfgtype", "=", "5");
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", unAbsorbSelect, new QFilter[] { qFilter,
						new QFilter("period", "=", this.getContext().getInputArgs().getPeriodId()),
						new QFilter("unabsorbentry.mfgpdstartamt", "!=", BigDecimal.ZERO) },
				null);
		unAbsorbSelect = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgpdendamt as endamt,0.0 startamt";
		DataSet unEndAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", unAbsorbSelect,
				new QFilter[] { qFilter, new QFilter("period", "=", this.getContext().getInputArgs().getPrePeriodId()),
						new QFilter("unabsorbentry.mfgpdendamt", "!=", BigDecimal.ZERO) },
				null);
		DataSet resultDs = unAbsorbDataSet.union(unEndAbsorbDataSet);
		DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("endamt").sum("startamt").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when endamt is null then 0.0 else endamt end endamt,"
				+ "case when startamt is null then 0.0 else startamt end startamt");
		// Example: previous ending of 60 and current opening of 60 pass; an opening of 55 leaves
		// -5 and is reported.
		compareDs = compareDs.filter("startamt-endamt!=0");
		if(compareDs.isEmpty()) {
			logger.info("unAbsorbPrePeriodComCurPeriodCheck-nodiff");
			return 0;
		}
		logger.info("unAbsorbPrePeriodComCurPeriodCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		unAbsorbSelect = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,"
				+ "unabsorbentry.mfgsubelement as subelement,0.0 as endamt,unabsorbentry.mfgpdstartamt startamt";
		// The detail filter drops the org-scope lists and uses the reduced cost-object ids with
		// mfgtype 1 entries.
		qFilter = new QFilter("org", "=", this.getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount", "=", this.getContext().getInputArgs().getCostAccountId());
		qFilter.and("costobject","in",costobjectIds);
		qFilter.and("unabsorbentry.mfgtype", "=", "1");
		unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"), 
				"sca_calcresult", unAbsorbSelect, new QFilter[] {qFilter,
						new QFilter("period", "=", this.getContext().getInputArgs().getPeriodId()),
						new QFilter("unabsorbentry.mfgpdstartamt", "!=", BigDecimal.ZERO)}, null);
		unAbsorbSelect = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,"
				+ "unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpdendamt as endamt,0.0 startamt";
		unEndAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", unAbsorbSelect, new QFilter[] {qFilter,
						new QFilter("period", "=", this.getContext().getInputArgs().getPrePeriodId()),
						new QFilter("unabsorbentry.mfgpdendamt", "!=", BigDecimal.ZERO)}, null);
		resultDs = unAbsorbDataSet.union(unEndAbsorbDataSet);
		compareDs = resultDs.groupBy(new String[] {"costcenter","costobject","subelement"}).sum("endamt").sum("startamt").finish();
		compareDs = compareDs.select("costcenter,costobject,subelement,"
				+ "case when endamt is null then 0.0 else endamt end endamt,"
				+ "case when startamt is null then 0.0 else startamt end startamt");
		compareDs = compareDs.filter("startamt-endamt!=0");
		if(compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查期初未吸收费用差异与上期期末在产未吸收费用差异是否一致。", "CalcDataCheckAction_38", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("期初未吸收费用差异与上期期末在产未吸收费用差异存在差异。", "CalcDataCheckAction_39", "macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			newEntry.set("checkdetail",
					tipSubStr(String.format(
							ResManager.loadKDString(
									"【%1$s/%2$s】期初未吸收费用差异为【%3$s】，上期期末在产未吸收费用差异为【%4$s】存在差异。",
									"CalcDataCheckAction_40", "macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"),
							row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("startamt")),
							getBigDecimalStr(row.getBigDecimal("endamt")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Check 11, period end only: per cost object, amounts on sca_unabsorbdiff bills with difftype
	 * 4 must equal the result's unabsorbed difference (mfgpddiffamt) on mfgtype 5 entries. The
	 * detail stage then compares per sub-element using mfgtype 1 entries.
	 */
	public int unAbsorbBillCheck() {
		//检查生成未吸收费用差异单金额正确：“未吸收费用差异单合计”=“计算结果中记录未吸收费用差异合计”
		String unAbsorbSelect = "costobject,0.0 calcAmount,entryentity.amount as unAbsoubAmount";
		QFilter unAbsoubFeeFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        unAbsoubFeeFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        unAbsoubFeeFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())){
        	unAbsoubFeeFilter.and("costobject.manuorg","in",getContext().getInputArgs().getManuOrgIds());
		}
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())){
        	unAbsoubFeeFilter.and("costobject.costcenter","in",getContext().getInputArgs().getCostCenterIds());
		}
		unAbsoubFeeFilter.and("difftype","=","4");
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementUnAbsorb"),
				"sca_unabsorbdiff", unAbsorbSelect, unAbsoubFeeFilter.toArray(), null);
		
		String unAbsorbCalcSelect = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgpddiffamt as calcAmount,0.0 as unAbsoubAmount";
		QFilter qFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        qFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        qFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())){
        	qFilter.and("costobject.manuorg","in",getContext().getInputArgs().getManuOrgIds());
		}
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())){
        	qFilter.and("costobject.costcenter","in",getContext().getInputArgs().getCostCenterIds());
		}
		qFilter.and("unabsorbentry.mfgtype","=","5");
		qFilter.and("unabsorbentry.mfgpddiffamt","!=",BigDecimal.ZERO);
		DataSet unAbsorbCalcDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", unAbsorbCalcSelect, qFilter.toArray(), null);

		DataSet resultDs = unAbsorbDataSet.union(unAbsorbCalcDataSet);
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject"}).sum("calcAmount").sum("unAbsoubAmount").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount,"
				+ "case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
		compareDs = compareDs.filter("calcAmount-unAbsoubAmount!=0");
		if(compareDs.isEmpty()) {
			logger.info("unAbsorbBillCheck-nodiff");
			return 0;
		}
		logger.info("unAbsorbBillCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		unAbsorbSelect = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,"
				+ "0.0 calcAmount,entryentity.amount as unAbsoubAmount";
		unAbsoubFeeFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        unAbsoubFeeFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        unAbsoubFeeFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        unAbsoubFeeFilter.and("costobject","in",costobjectIds);
		unAbsoubFeeFilter.and("difftype","=","4");
		unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementUnAbsorb"), 
				"sca_unabsorbdiff", unAbsorbSelect, unAbsoubFeeFilter.toArray(), null);
		
		unAbsorbCalcSelect = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpddiffamt as calcAmount,0.0 as unAbsoubAmount";
		qFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
        qFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
        qFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        qFilter.and("unabsorbentry.mfgobj","in",costobjectIds);
		qFilter.and("unabsorbentry.mfgtype","=","1");
		qFilter.and("unabsorbentry.mfgpddiffamt","!=",BigDecimal.ZERO);
		unAbsorbCalcDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", unAbsorbCalcSelect, qFilter.toArray(), null);
		resultDs = unAbsorbDataSet.union(unAbsorbCalcDataSet);
		compareDs = resultDs.groupBy(new String[] {"costcenter","costobject","subelement"}).sum("calcAmount").sum("unAbsoubAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,subelement,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount,"
				+ "case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
		compareDs = compareDs.filter("calcAmount-unAbsoubAmount!=0");
		if(compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查生成未吸收费用差异单金额正确。", "CalcDataCheckAction_41", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("未吸收费用差异单金额与计算结果单未吸收费用差异，存在差异。", "CalcDataCheckAction_42", "macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			// Bill amount goes third and result amount fourth in the message.
			newEntry.set("checkdetail",
					tipSubStr(String.format(
							ResManager.loadKDString("未吸收费用差异单【%1$s/%2$s】为【%3$s】，计算结果单为【%4$s】，不相等。",
									"CalcDataCheckAction_43", "macc-sca-mservice", new Object[0]),
							row.getString("subelementNo"),
							row.getString("subelementName"),
							getBigDecimalStr(row.getBigDecimal("unAbsoubAmount")),
							getBigDecimalStr(row.getBigDecimal("calcAmount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Check 9, period end only: checks the unabsorbed roll-forward within sca_calcresult alone.
	 * Opening plus current unabsorbed must equal ending plus difference for bizstatus A, or
	 * difference alone for bizstatus B.
	 */
	public int unAbsorbCalcDataCheck() {
		//检查“期初+本期未吸收=期末在产+本期差异转出”
		String unAbsorbSelect = "bizstatus,costobject,unabsorbentry.mfgpdstartamt startamt,"
				+ "unabsorbentry.mfgpdcurramt currentamt,unabsorbentry.mfgpdendamt as endamt,unabsorbentry.mfgpddiffamt diffamt";
		QFilter qFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
		qFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())){
        	qFilter.and("costobject.manuorg","in",getContext().getInputArgs().getManuOrgIds());
		}
        if(!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())){
        	qFilter.and("costobject.costcenter","in",getContext().getInputArgs().getCostCenterIds());
		}
		qFilter.and("unabsorbentry.mfgtype","=","5");
		DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", unAbsorbSelect, qFilter.toArray(), null);
		//bizstatus为A时校验：期初+本期未吸收=期末在产+本期差异转出
		//bizstatus为B时校验：期初+本期未吸收=本期差异转出
		DataSet compareDs = unAbsorbDataSet.groupBy(new String[] {"bizstatus","costobject"}).sum("startamt").sum("currentamt")
				.sum("endamt").sum("diffamt").finish();
		compareDs = compareDs.select("bizstatus,costobject,"
				+ "case when startamt is null then 0.0 else startamt end startamt,"
				+ "case when currentamt is null then 0.0 else currentamt end currentamt,"
				+ "case when endamt is null then 0.0 else endamt end endamt,"
				+ "case when diffamt is null then 0.0 else diffamt end diffamt");
		// Example: under A, 10+90-30-70 gives 0 and passes; under B, 10+90-95 gives 5 and is
		// reported. Rows whose bizstatus is neither A nor B match neither filter and are not
		// reported.
		DataSet openObjectDiffDs = compareDs.filter("bizstatus='A' and (startamt+currentamt-endamt-diffamt)<>0");
		DataSet closedObjectDiffDs = compareDs.filter("bizstatus='B' and (startamt+currentamt-diffamt)<>0");
		compareDs = openObjectDiffDs.union(closedObjectDiffDs);
		if(compareDs.isEmpty()) {
			logger.info("unAbsorbCalcDataCheck-nodiff");
			return 0;
		}
		logger.info("unAbsorbCalcDataCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		unAbsorbSelect = "bizstatus,costobject.costcenter costcenter,costobject,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpdstartamt startamt,"
				+ "unabsorbentry.mfgpdcurramt currentamt,unabsorbentry.mfgpdendamt as endamt,unabsorbentry.mfgpddiffamt diffamt";
		qFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		qFilter.and("costaccount","=",this.getContext().getInputArgs().getCostAccountId());
		qFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		qFilter.and("costobject","in",costobjectIds);
		qFilter.and("unabsorbentry.mfgtype","=","1");
		unAbsorbDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("loadSubElementMfgFeeal"),
				"sca_calcresult", unAbsorbSelect, qFilter.toArray(), null);
		
		compareDs = unAbsorbDataSet.groupBy(new String[] {"bizstatus","costcenter","costobject","subelement"}).sum("startamt").sum("currentamt")
				.sum("endamt").sum("diffamt").finish();
		compareDs = compareDs.select("bizstatus,costcenter,costobject,subelement,"
				+ "case when startamt is null then 0.0 else startamt end startamt,"
				+ "case when currentamt is null then 0.0 else currentamt end currentamt,"
				+ "case when endamt is null then 0.0 else endamt end endamt,"
				+ "case when diffamt is null then 0.0 else diffamt end diffamt");
		openObjectDiffDs = compareDs.filter("bizstatus='A' and (startamt+currentamt-endamt-diffamt)<>0");
		closedObjectDiffDs = compareDs.filter("bizstatus='B' and (startamt+currentamt-diffamt)<>0");
		compareDs = openObjectDiffDs.union(closedObjectDiffDs);
		
		if(compareDs.isEmpty()) {
			return 0;
		}
		String curItem = ResManager.loadKDString("检查“期初+本期未吸收=期末在产+本期差异转出”", "CalcDataCheckAction_20", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("期初+本期未吸收=期末在产+本期差异转出”存在差异。", "CalcDataCheckAction_44", "macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		
		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			String bizstatus = row.getString("bizstatus");
			// Only A and B rows reach this loop, so the else branch formats the B rule, which has
			// no ending amount.
			if("A".equals(bizstatus)) {
				newEntry.set("checkdetail",
						tipSubStr(String.format(
								ResManager.loadKDString(
										"【%1$s/%2$s】不满足“期初【%3$s】+本期未吸收【%4$s】=期末在产【%5$s】+本期差异转出【%6$s】”。",
										"CalcDataCheckAction_45", "macc-sca-mservice", new Object[0]),
								row.getString("subelementNo"),
								row.getString("subelementName"),
								getBigDecimalStr(row.getBigDecimal("startamt")),
								getBigDecimalStr(row.getBigDecimal("currentamt")),
								getBigDecimalStr(row.getBigDecimal("endamt")),
								getBigDecimalStr(row.getBigDecimal("diffamt")))));
			}else {
				newEntry.set("checkdetail",
						tipSubStr(String.format(
								ResManager.loadKDString(
										"【%1$s/%2$s】不满足“期初【%3$s】+本期未吸收【%4$s】=本期差异转出【%5$s】”。",
										"CalcDataCheckAction_46", "macc-sca-mservice", new Object[0]),
								row.getString("subelementNo"),
								row.getString("subelementName"),
								getBigDecimalStr(row.getBigDecimal("startamt")),
								getBigDecimalStr(row.getBigDecimal("currentamt")),
								getBigDecimalStr(row.getBigDecimal("diffamt")))));
			}
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Check 6 uses only the calculation result. On datatype 98/99 rows it checks per cost object
	 * that opening plus input, minus completed and finish difference, is zero; for period-end
	 * tasks the ending WIP is subtracted too. Mismatching cost objects are re-read per sub-element
	 * from datatype 2 rows excluding caltype 5.
	 */
	public int finshDiffDataCheck() {
		// 检查 “本期投入金额-本期完工金额=完工结算差异金额”
		List<Object> costobjectInIds =new ArrayList<>( this.getContext().getInputArgs().getCostObjectIds());
		QFilter resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.datatype","in",new String[] {"98","99"});
		String reaultSelectFields = "costobject,"
				+ "entryentity.pdstartamount as pdstartamount,"
				+ "entryentity.pdcurramount as pdcurramount,"
				+ "entryentity.pdcompanount as pdcompanount,"
				+ "entryentity.pdendamount as pdendamount,"
				+ "entryentity.diff as diffAmount";
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter, "costobject",costobjectInIds);
		DataSet compareDs = calcResultDs.groupBy(new String[] {"costobject"}).sum("pdstartamount").sum("pdcurramount")
				.sum("pdcompanount").sum("pdendamount").sum("diffAmount").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,"
				+ "case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,"
				+ "case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,"
				+ "case when pdendamount is null then 0.0 else pdendamount end pdendamount,"
				+ "case when diffAmount is null then 0.0 else diffAmount end diffAmount");
		// Example: for a non-period-end task, start 100, input 400, completed 450 and difference
		// 50 give 0. For a period-end task with ending WIP 30 and difference 20, 100+400-450-20-30
		// also gives 0.
		if (this.getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
			compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount!=0");
		}else {
			compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount-pdendamount!=0");
		}
		if(compareDs.isEmpty()) {
			logger.info("finshDiffDataCheck-nodiff");
			return 0;
		}
		logger.info("finshDiffDataCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		
		resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("costobject","in",costobjectIds);
		// caltype 5 rows are excluded only at the detail level; the cost-object stage reads
		// datatype 98/99 rows without that restriction.
		resultFilter.and("entryentity.caltype","!=","5");
		resultFilter.and("entryentity.datatype","in",new String[] {"2"});
		reaultSelectFields = "costobject.costcenter costcenter,costobject,"
				+ "entryentity.subelement as subelement,"
				+ "entryentity.pdstartamount as pdstartamount,"
				+ "entryentity.pdcurramount as pdcurramount,"
				+ "entryentity.pdcompanount as pdcompanount,"
				+ "entryentity.pdendamount as pdendamount,"
				+ "entryentity.diff as diffAmount";
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		compareDs = calcResultDs.groupBy(new String[] {"costcenter","costobject","subelement"}).sum("pdstartamount").sum("pdcurramount")
				.sum("pdcompanount").sum("pdendamount").sum("diffAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,subelement,"
				+ "case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,"
				+ "case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,"
				+ "case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,"
				+ "case when pdendamount is null then 0.0 else pdendamount end pdendamount,"
				+ "case when diffAmount is null then 0.0 else diffAmount end diffAmount");
		if (this.getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
			compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount!=0");
		}else {
			compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount-pdendamount!=0");
		}
		if(compareDs.isEmpty()) {
			return 0;
		}
		// Item title and detail text follow the same task-type split as the filters; the row
		// message below lists all five amounts, including ending WIP, for both task types.
		String curItem = "";
		
		if (this.getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
		curItem = ResManager.loadKDString("检查“期初在产品金额+本期投入金额-本期完工金额=完工结算差异金额”",
				"CalcDataCheckAction_16", "macc-sca-mservice", new Object[0]);
		}else {
		curItem = ResManager.loadKDString("检查“期初在产品+本期投入=本期完工+期末在产品/完工结算差异”", "CalcDataCheckAction_47", "macc-sca-mservice", new Object[0]);			
		}
		
		String detail = "";
		if (this.getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
			detail = ResManager.loadKDString("“期初在产品+本期投入=本期完工+完工结算差异”存在差异。", "CalcDataCheckAction_48",
					"macc-sca-mservice", new Object[0]);
		}else {
			detail = ResManager.loadKDString("“期初在产品+本期投入=本期完工+期末在产品/完工结算差异”存在差异。",
					"CalcDataCheckAction_49", "macc-sca-mservice", new Object[0]);		
		}

		long itemId = getItemId(curItem, detail);

		compareDs = relaSubElementData(compareDs);
		compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for (Row row : compareDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;
			}
			DynamicObject newEntry = entryList.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("costobject", row.getLong("costobject"));
			newEntry.set("checkdetail", tipSubStr(String.format(
					ResManager.loadKDString(
							"【%1$s/%2$s】不满足“期初在产品【%3$s】+本期投入【%4$s】=本期完工【%5$s】+完工结算差异【%6$s】+期末在产【%7$s】”。",
							"CalcDataCheckAction_50", "macc-sca-mservice", new Object[0]),
					row.getString("subelementNo"), row.getString("subelementName"),
					getBigDecimalStr(row.getBigDecimal("pdstartamount")),
					getBigDecimalStr(row.getBigDecimal("pdcurramount")),
					getBigDecimalStr(row.getBigDecimal("pdcompanount")),
					getBigDecimalStr(row.getBigDecimal("diffAmount")),
					getBigDecimalStr(row.getBigDecimal("pdendamount")))));
			newEntry.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		return 1;
	}
	
	/**
	 * Check 7: finish-difference bill totals must equal the result's recorded finish difference
	 * (datatype 98/99, nonzero diff) per cost object. The detail stage then compares per cost
	 * center, cost object, difference type and sub-element using datatype 2 rows. Bills are
	 * restricted by the main/joint/side set passed in, results by the input cost-object ids.
	 */
	public int finshDiffCheck(Set<Long> calcMainJoinSideCostObjectSet) {
		//检查生成完工结算差异单金额正确：“完工结算差异单合计”=“计算结果中记录完工结算差异合计”
		List<Object> costobjectInIds =new ArrayList<>( calcMainJoinSideCostObjectSet);
		String selectFields = "costobject,0.0 calcAmount,entryentity.amount diffAmount";
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("period","in",this.getContext().getInputArgs().getPeriodId()));
		filters.add(new QFilter("org","=",this.getContext().getInputArgs().getOrgId()));
		filters.add(new QFilter("costaccount", "=", this.getContext().getInputArgs().getCostAccountId()));
		DataSet costDiffDs = InFilterHelper.queryDataSetIn("sca_finishdiffbill", selectFields, joinQFilters(filters.toArray(new QFilter[0])),"costobject",costobjectInIds);
		// Reassigned so the result-side query uses the input cost-object ids rather than the set
		// passed in.
		costobjectInIds =new ArrayList<>( this.getContext().getInputArgs().getCostObjectIds());
		QFilter resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.datatype","in",new String[] {"98","99"});		
		resultFilter.and("entryentity.diff", "!=", BigDecimal.ZERO);
		String reaultSelectFields = "entryentity.obj costobject,"
				+ "entryentity.diff as calcAmount,"
				+ "0.0 diffAmount";
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter, "costobject",costobjectInIds);
		DataSet resultDs = costDiffDs.union(calcResultDs);
		DataSet compareDs = resultDs.groupBy(new String[] {"costobject"}).sum("calcAmount").sum("diffAmount").finish();
		compareDs = compareDs.select("costobject,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount,"
				+ "case when diffAmount is null then 0.0 else diffAmount end diffAmount");
		compareDs = compareDs.filter("calcAmount-diffAmount!=0");
		if(compareDs.isEmpty()) {
			logger.info("finshDiffCheck-nodiff");
			return 0;
		}
		logger.info("finshDiffCheck-hasdiff");
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject",false);
		selectFields = "costobject.costcenter costcenter,costobject,entryentity.difftype as difftype,entryentity.subelement as subelement,0.0 calcAmount,entryentity.amount diffAmount";
		filters = new ArrayList<QFilter>();
		filters.add(new QFilter("period","in",this.getContext().getInputArgs().getPeriodId()));
		filters.add(new QFilter("org","=",this.getContext().getInputArgs().getOrgId()));
		filters.add(new QFilter("costaccount", "=", this.getContext().getInputArgs().getCostAccountId()));
		filters.add(new QFilter("costobject","in",costobjectIds));
		costDiffDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjust", "sca_finishdiffbill",
				selectFields, filters.toArray(new QFilter[0]),null);
		resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.obj","in",costobjectIds);
		resultFilter.and("entryentity.datatype", "in", new String[] {"2"});
		resultFilter.and("entryentity.diff", "!=", BigDecimal.ZERO);
		reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.difftype as difftype,"
				+ "entryentity.subelement as subelement,entryentity.diff as calcAmount,0.0 diffAmount";
		calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields, resultFilter.toArray(), "");
		resultDs = costDiffDs.union(calcResultDs);
		// difftype is part of the key, so different difference types on the same sub-element are
		// compared separately and labelled through getDiffType.
		compareDs = resultDs.groupBy(new String[] {"costcenter","costobject","difftype","subelement"}).sum("calcAmount").sum("diffAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,difftype,subelement,"
				+ "case when calcAmount is null then 0.0 else calcAmount end calcAmount,"
				+ "case when diffAmount is null then 0.0 else diffAmount end diffAmount");
		compareDs = compareDs.filter("calcAmount-diffAmount!=0");
			if(compareDs.isEmpty()) {
				return 0;
			}
			String curItem = ResManager.loadKDString("检查生成完工结算差异单金额正确。", "CalcDataCheckAction_51", "macc-sca-mservice", new Object[0]);
			String detail = ResManager.loadKDString("完工结算差异单金额与计算结果单分项完工结算差异，存在差异。", "CalcDataCheckAction_52", "macc-sca-mservice", new Object[0]);
			long itemId = getItemId(curItem, detail);
			
			compareDs = relaSubElementData(compareDs);
			compareDs = compareDs.orderBy(new String[] {"costcenter","costobject","subelementNo"});
			DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
			DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
			int seq = 0;
			for(Row row : compareDs) {
				if(seq> MAX_ERROR_SIZE){
					break;
				}
				DynamicObject newEntry  = entryList.addNew();
				newEntry.set("entrycostcenter", row.getLong("costcenter"));
				newEntry.set("costobject", row.getLong("costobject"));
				newEntry.set("checkdetail",
						tipSubStr(String.format(
								ResManager.loadKDString(
										"完工结算差异单【%1$s】【%2$s/%3$s】为【%4$s】，计算结果单为【%5$s】，不相等。",
										"CalcDataCheckAction_53", "macc-sca-mservice", new Object[0]),
								getDiffType(row.getString("difftype")),
								row.getString("subelementNo"),
								row.getString("subelementName"),
								getBigDecimalStr(row.getBigDecimal("diffAmount")),
								getBigDecimalStr(row.getBigDecimal("calcAmount")))));
				newEntry.set("seq", seq++);
			}
			SaveServiceHelper.save(new DynamicObject[] {checkDetail});
			return 1;
		}
	
	/**
	 * Check 5, run only when the sub/composite parameter is "1": per cost center and cost object,
	 * the sum of sub-item rows (datatype 2) must equal the composite rows (datatype 1) for
	 * opening, input, completed, ending and difference amounts. It has a single stage and no
	 * sub-element, so it skips relaSubElementData.
	 */
	public int subAndCompCheck() {
		List<Object> costobjectInIds =new ArrayList<>( this.getContext().getInputArgs().getCostObjectIds());
		QFilter resultFilter = new QFilter("org","=",this.getContext().getInputArgs().getOrgId());
		resultFilter.and(new QFilter("costaccount","=",this.getContext().getInputArgs().getCostAccountId()));
		resultFilter.and("period","=",this.getContext().getInputArgs().getPeriodId());
		resultFilter.and("entryentity.caltype","!=","5");
		resultFilter.and("entryentity.datatype","in",new String[] {"1","2"});		
		String reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,"
				+ "entryentity.datatype datatype,"
				+ "entryentity.pdstartamount as pdstartamount,"
				+ "entryentity.pdcurramount as pdcurramount,"
				+ "entryentity.pdcompanount as pdcompanount,"
				+ "entryentity.pdendamount as pdendamount,"
				+ "entryentity.diff as diffAmount";
		DataSet calcResultDs = InFilterHelper.queryDataSetIn("sca_calcresult", reaultSelectFields, resultFilter, "costobject",costobjectInIds);
		calcResultDs = calcResultDs.groupBy(new String[] {"costcenter","costobject","datatype"}).sum("pdstartamount").sum("pdcurramount")
				.sum("pdcompanount").sum("pdendamount").sum("diffAmount").finish();
		
		// copy() lets the grouped dataset feed both this datatype 2 branch and the datatype 1
		// branch. Each branch moves its amounts into its own column set and zero-fills the other,
		// so the union and the next groupBy put both sides on one row.
		DataSet subResultDs = calcResultDs.copy().filter("datatype='2'")
				.select("costcenter,costobject,pdstartamount,pdcurramount,pdcompanount,pdendamount,diffAmount,"
				+ "0.0 as compdstartamount,0.0 as compdcurramount,0.0 as compdcompanount,0.0 as compdendamount,0.0 as comdiffAmount");
		DataSet compResultDs = calcResultDs.filter("datatype='1'")
				.select("costcenter,costobject,0.0 as pdstartamount,0.0 as pdcurramount,0.0 as pdcompanount,0.0 as pdendamount,0.0 as diffAmount,"
						+ "pdstartamount as compdstartamount,pdcurramount as compdcurramount,pdcompanount as compdcompanount,"
						+ "pdendamount as compdendamount,diffAmount as comdiffAmount");
		DataSet compareDs = subResultDs.union(compResultDs);
		compareDs = compareDs.groupBy(new String[] {"costcenter", "costobject"}).sum("pdstartamount").sum("pdcurramount")
				.sum("pdcompanount").sum("pdendamount").sum("diffAmount").sum("compdstartamount").sum("compdcurramount")
				.sum("compdcompanount").sum("compdendamount").sum("comdiffAmount").finish();
		compareDs = compareDs.select("costcenter,costobject,"
				+ "case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,"
				+ "case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,"
				+ "case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,"
				+ "case when pdendamount is null then 0.0 else pdendamount end pdendamount,"
				+ "case when diffAmount is null then 0.0 else diffAmount end diffAmount,"
				+ "case when compdstartamount is null then 0.0 else compdstartamount end compdstartamount,"
				+ "case when compdcurramount is null then 0.0 else compdcurramount end compdcurramount,"
				+ "case when compdcompanount is null then 0.0 else compdcompanount end compdcompanount,"
				+ "case when compdendamount is null then 0.0 else compdendamount end compdendamount,"
				+ "case when comdiffAmount is null then 0.0 else comdiffAmount end comdiffAmount");
		// Example: sub-items summing to an input of 1000 against a composite input of 1002 fail on
		// the input term alone, and the loop then adds only that one entry.
		compareDs = compareDs.filter("compdstartamount-pdstartamount!=0 "
				+ "or compdcurramount-pdcurramount!=0 "
				+ "or compdcompanount-pdcompanount!=0 "
				+ "or compdendamount-pdendamount!=0 "
				+ "or comdiffAmount-diffAmount!=0");
		if(compareDs.isEmpty()) {
			return 0;
		}
		
		String curItem = ResManager.loadKDString("检查成本 “分项成本合计=综合成本合计”", "CalcDataCheckAction_54", "macc-sca-mservice", new Object[0]);
		String detail = ResManager.loadKDString("成本“分项成本合计=综合成本合计” 存在差异。", "CalcDataCheckAction_55", "macc-sca-mservice", new Object[0]);
		long itemId = getItemId(curItem, detail);
		
		DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
		DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
		int seq = 0;
		for(Row row : compareDs) {
			if(seq> MAX_ERROR_SIZE){
				break;
			}
			Long costcenter = row.getLong("costcenter");
			Long costobject = row.getLong("costobject");
			// Values are read back with a zero fallback before compareTo, and compareTo ignores
			// scale, so 5.0 and 5.00 count as equal.
			BigDecimal compdstartamount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdstartamount"));
			BigDecimal compdcurramount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdcurramount"));
			BigDecimal compdcompanount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdcompanount"));
			BigDecimal compdendamount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdendamount"));
			BigDecimal comdiffAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("comdiffAmount"));
			BigDecimal pdstartamount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdstartamount"));
			BigDecimal pdcurramount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcurramount"));
			BigDecimal pdcompanount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcompanount"));
			BigDecimal pdendamount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdendamount"));
			BigDecimal diffAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("diffAmount"));
			// Each of the five amounts is compared on its own and adds its own entry, so one data
			// row yields one to five entries.
			if(compdstartamount.compareTo(pdstartamount) !=0) {
				DynamicObject newEntry  = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(
								ResManager.loadKDString(
										"不满足期初在产品成本：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_56", "macc-sca-mservice", new Object[0]),
								getBigDecimalStr(pdstartamount),
								getBigDecimalStr(compdstartamount))));
				newEntry.set("seq", seq++);
			}
			if(compdcurramount.compareTo(pdcurramount) !=0) {
				DynamicObject newEntry  = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(
								ResManager.loadKDString(
										"不满足本期投入成本：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_57", "macc-sca-mservice", new Object[0]),
								getBigDecimalStr(pdcurramount),
								getBigDecimalStr(compdcurramount))));
				newEntry.set("seq", seq++);
			}
	        
			if(compdcompanount.compareTo(pdcompanount) !=0) {
				DynamicObject newEntry  = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(
								ResManager.loadKDString(
										"不满足本期完工成本：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_58", "macc-sca-mservice", new Object[0]),
								getBigDecimalStr(pdcompanount),
								getBigDecimalStr(compdcompanount))));
				newEntry.set("seq", seq++);
			}
	        
			if(compdendamount.compareTo(pdendamount) !=0) {
				DynamicObject newEntry  = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(
								ResManager.loadKDString(
										"不满足期末在产品成本：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_59", "macc-sca-mservice", new Object[0]),
								getBigDecimalStr(pdendamount),
								getBigDecimalStr(compdendamount))));
				newEntry.set("seq", seq++);
			}
	        
			if(comdiffAmount.compareTo(diffAmount) !=0) {
				DynamicObject newEntry  = entryList.addNew();
				newEntry.set("entrycostcenter", costcenter);
				newEntry.set("costobject", costobject);
				newEntry.set("checkdetail",
						tipSubStr(String.format(
								ResManager.loadKDString(
										"不满足完工结算差异：分项成本合计“%1$s”=综合成本合计“%2$s”。",
										"CalcDataCheckAction_60", "macc-sca-mservice", new Object[0]),
								getBigDecimalStr(diffAmount),
								getBigDecimalStr(comdiffAmount))));
				newEntry.set("seq", seq++);
			}
			
		}
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		return 1;
	}
	
	/**
	 * Takes the cause's message when there is a cause, otherwise the exception's localized message
	 * or an empty string. A newline and the outer exception's full stack trace follow.
	 */
	private String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		String errormsg = (ex.getCause() == null) ? ((ex.getLocalizedMessage() == null) ? "" : ex.getLocalizedMessage()) : ex.getCause().getMessage();
	    erroStr.append(errormsg).append('\n');
	    erroStr.append(ExceptionUtils.getStackTrace(ex));
	    return erroStr.toString();
	}
	
	/**
	 * Null becomes "0". Otherwise trailing zeros are stripped and plain notation is kept, e.g.
	 * 12.5000 gives "12.5" and 100.00 gives "100" rather than "1E+2".
	 */
	private String getBigDecimalStr(BigDecimal val) {
		if(val==null) {
			return "0";
		}
		return val.stripTrailingZeros().toPlainString();
	}

	/**
	 * Creates a per-item task record detail, marks it with status "3", calls
	 * setCalcCheckRemaindCountAdd on the context and stores the detail text. It is synchronized
	 * because concurrent checks share one instance and call it from several pool threads.
	 */
	private synchronized long getItemId(String curItem, String detail) {
		long itemId = this.getResultManager().getTaskRecorder().createTaskRecordDetail(curItem, null);
		// 如果有错误添加一条错误差异记录。
		this.getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "3");
		this.getContext().setCalcCheckRemaindCountAdd();
		this.getResultManager().getTaskRecorder().upateTaskRecordDetailPara(itemId, detail, null);
		return itemId;
	}
	/**
	 * Maps difftype "1" to material consumption difference and "2" to manufacturing-expense
	 * consumption difference; any other value, including null, gets the cost update difference
	 * text.
	 */
	private String getDiffType(String diffType) {
		if("1".equals(diffType)) {
			return ResManager.loadKDString("材料耗用差异", "CalcDataCheckAction_61", "macc-sca-mservice", new Object[0]);
		}else if("2".equals(diffType)) {
			return ResManager.loadKDString("制造费耗用差异", "CalcDataCheckAction_62", "macc-sca-mservice", new Object[0]);
		}else {
			return ResManager.loadKDString("成本更新差异", "CalcDataCheckAction_63", "macc-sca-mservice", new Object[0]);
		}
	}
	
	/**
	 * Builds an unsaved sca_checkdetail whose id is the task record item id, linking the saved
	 * rows to that item. It holds the run's org, cost account, period, currency, item text and
	 * current time, plus one cost-center entry per input cost center when that list is non-empty;
	 * callers add rows to entryentity and save it.
	 */
	private DynamicObject createCheckDetailDyn(long itemId, String curItem) {
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
		checkDetail.set("id", itemId);
		checkDetail.set("org", this.getContext().getInputArgs().getOrgId());
		checkDetail.set("costaccount", this.getContext().getInputArgs().getCostAccountId());
		checkDetail.set("period", this.getContext().getInputArgs().getPeriodId());
		checkDetail.set("currency", this.getContext().getInputArgs().getCurrencyId());
		checkDetail.set("checkitemdesc", curItem);
		checkDetail.set("calcdate", TimeServiceHelper.now());
		if (this.getContext().getInputArgs().getCostCenterIds() != null
				&& !this.getContext().getInputArgs().getCostCenterIds().isEmpty()) {
			DynamicObjectCollection costcenterDyns = checkDetail.getDynamicObjectCollection("costcenter");
			for (Long costcenter : this.getContext().getInputArgs().getCostCenterIds()) {
				DynamicObject obj = costcenterDyns.addNew();
				obj.set("fbasedataid_id", costcenter);
			}
		}
		return checkDetail;
	}
	
	/**
	 * StringUtils.substring returns null for null input and otherwise keeps at most the first 250
	 * characters of the formatted message.
	 */
	private String tipSubStr(String  tip) {
		return StringUtils.substring(tip, 0, 250);
	}
	
	/**
	 * Loads every cad_subelement without a filter and left-joins it on subelement = id, keeping
	 * all input fields plus subelementNo and subelementName. A row whose sub-element is not found
	 * keeps its amounts with those two fields null.
	 */
	private DataSet relaSubElementData(DataSet ds) {
		DataSet subElementDs = QueryServiceHelper.queryDataSet("queryCalResult", 
				"cad_subelement", "id, number subelementNo,name subelementName", null, "");
		return ds.leftJoin(subElementDs).on("subelement", "id").select(ds.getRowMeta().getFieldNames(),
				new String[] {"subelementNo","subelementName"}).finish();
	}
}
