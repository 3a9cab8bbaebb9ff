/*
 * Runs one end-of-period cost calculation batch as a scheduled task. It reads the batch parameters
 * from the JSON string under the "param" key. It then hands the listed cost object ids and the
 * parsed parameters to CalcExcuteAction.executeTask, and reports any failure as a KDBizException.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.JSONUtils;
import kd.macc.sca.mservice.costcalc.action.CalcExcuteAction;

public class CalcTaskAction extends AbstractTask {
	
	private static final Log logger = LogFactory.getLog(CalcTaskAction.class);
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		
		CalcTaskActionParam originParam = null;
		try {
			originParam = JSONUtils.cast((String)paramMap.get("param"), CalcTaskActionParam.class);
		} catch (IOException e) {		
			// A parse failure keeps only the exception message, not the original exception.
			throw new KDBizException(e.getMessage());
		}
		List<Object> costObjectList = originParam.getCostObjectIdList();
      
		try {
			CalcExcuteAction calcExcuteAction = new CalcExcuteAction();
			calcExcuteAction.executeTask(costObjectList, null,originParam);
		} catch (Throwable e) {
			logger.error("期末成本计算任务出现异常",e);
			throw new KDBizException(e, null, new Object[0]);
		}
	}
}
