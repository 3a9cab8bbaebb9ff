/*
 * Runs the inherited data check for period-end cost calculation under the PDENDENTRY_CHECK_TASKID
 * task config. It logs before and after, and the closing log records the check result id and the
 * isCalc flag.
 */
package kd.macc.sca.mservice.costcalc.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.TaskHelper;

class PeriodEndCheckAction extends CheckAction {

	private static final Log logger = LogFactory.getLog(PeriodEndCheckAction.class);
	
	@Override
	public Long getDetailTaskConfigId() {
		return TaskHelper.PDENDENTRY_CHECK_TASKID;
	}

	@Override
	protected void doExecute() {
		logger.info("期末成本计算数据检查：开始。");
		super.doExecute();
		logger.info(String.format("期末成本计算数据检查：结束。 checkResultId = %s, isCalc = %s", getContext().getInputArgs().getCheckResultId(), getContext().getInputArgs().isCalc()));
	}

}
