/*
 * Makes sure the calculation has a task record. The result manager's task recorder loads or
 * creates one for the current context. Its id is written back into the input args. When the
 * recorder returns null, the args keep their previous task record id and no end message is logged.
 */
package kd.macc.sca.mservice.costcalc.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.common.costcalc.TaskRecordHeader;

class CreateCalcRecordAction extends AbstractCalcAction {

    private static final Log logger = LogFactory.getLog(CreateCalcRecordAction.class);

    @Override
    protected void doExecute() {
        logger.info(String.format("创建任务记录：开始，传入taskRecordId: %s", getContext().getInputArgs().getTaskRecordId()));
        TaskRecordHeader taskRecord = this.getResultManager().getTaskRecorder().loadOrCreateTaskRecord(getContext());
        if(taskRecord != null) {
            getContext().getInputArgs().setTaskRecordId(taskRecord.getId());
            logger.info(String.format("创建任务记录：结束。 taskRecordId: %s", taskRecord.getId()));
        }
    }
}
