/*
 * Runs one batch of the unabsorbed manufacturing fee calculation as a scheduled task, unless a
 * background parameter switches it off. It decodes three JSON strings from the task map: the batch
 * parameters, the expired object ids and the element details. It builds a concurrent
 * CostCalcContext wrapped in a SingleBatchContext, plus a result manager tied to the calculation
 * report. It then hands all of these to MfgUnAbsorbFeeCalcAction, which computes the results for
 * the listed objects and then the unabsorbed fees.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.MfgUnAbsorbFeeCalcAction;
import kd.macc.sca.mservice.costcalc.action.SingleBatchContext;
import kd.macc.sca.mservice.costcalc.action.SingleBatchResultManager;

public class MfgUnAbsorbFeeCalcTaskAction extends AbstractTask {
	
	private static final Log logger = LogFactory.getLog(MfgUnAbsorbFeeCalcTaskAction.class);
	
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		
		//判断是否跳过此任务
		int skipMfgUnAbsorbFeeTask = CadBgParamUtils.getCadParamForInt("skipMfgUnAbsorbFeeTask", 0);
		// Only the value 1 skips the task. The read uses a default of 0, so the calculation
		// otherwise runs.
		if (skipMfgUnAbsorbFeeTask == 1) {
			return;
		}
		
		CalcTaskActionParam originParam = null;
		Set<Long> expireObjectIds = null;
		Map<Long, Long> elementDetails = null;
		try {
			// Only JSONUtils.cast declares IOException here, and a failure becomes a
			// KDBizException carrying just the message.
			originParam = JSONUtils.cast((String)paramMap.get("param"), CalcTaskActionParam.class);
			// fastjson with a TypeReference yields a Set<Long> and a Map<Long, Long> directly,
			// rather than generic JSON objects.
			expireObjectIds = JSON.parseObject((String)paramMap.get("expireObjectIds"),new TypeReference<Set<Long>>(){});
			elementDetails = JSON.parseObject((String)paramMap.get("elementDetails"),new TypeReference<Map<Long, Long>>(){});
		} catch (IOException e) {		
			throw new KDBizException(e.getMessage());
		}
		CostCalcArgs args = originParam.getInputArgs();
		
		List<Object> costObjectList = originParam.getCostObjectIdList();
      
		CostCalcContext context = new CostCalcContext();
		context.setInputArgs(originParam.getInputArgs());
		context.setTaskType(originParam.getTaskType());
		context.setIsConcurrency(true);
		
		SingleBatchContext singleBatchContext = new SingleBatchContext(context);
		// Both maps are emptied so the batch starts with no entries in them.
		singleBatchContext.getEquivalentMap().clear();
		singleBatchContext.getObjectInfosMap().clear();
			
		CostCalcResultManager resultManager = new CostCalcResultManager();

		IDataEntityType rptHeadType = CalcReportHeader.getDataEntityType();
		Object[] rptObjs = BusinessDataServiceHelper.load(new Object[] {context.getInputArgs().getCalcReportId()},rptHeadType);
		// When no report header is found for the calcReportId, the result manager is left without
		// a calc report and the calculation still goes ahead.
		if(rptObjs !=null && rptObjs.length >0) {
			CalcReportHeader calcRpt = (CalcReportHeader)rptObjs[0];
			resultManager.setCalcReport(calcRpt);
		}
		
		SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(resultManager);

		try {		
			// The set drops duplicate ids, while getFinishCalcResult still gets the original list.
			// For example, a list [5, 5, 7] becomes the set {5, 7}.
			Set<Object> currCostObjectIds = Sets.newHashSet(costObjectList);
			MfgUnAbsorbFeeCalcAction executeAction = new MfgUnAbsorbFeeCalcAction(args,currCostObjectIds,expireObjectIds, true, elementDetails);
			// The action receives the batch context and result manager only through these setters,
			// so they are attached before the two calls below.
			executeAction.setSingleBatchContext(singleBatchContext);
			executeAction.setSingleBatchResultManager(singleBatchResultManager);
			
			executeAction.getFinishCalcResult(costObjectList);
			
			executeAction.unAbsorbCalc();
		} catch (Throwable e) {
			// Any Throwable from either step is logged and rethrown wrapped in KDBizException,
			// which fails the scheduled task.
			logger.error("未吸收费用分批计算任务出现异常",e);
			throw new KDBizException(e, null, new Object[0]);
		}
	}
}
