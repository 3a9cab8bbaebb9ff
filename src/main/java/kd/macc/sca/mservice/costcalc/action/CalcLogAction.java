/*
 * Marks or rebuilds the auto-finish settlement logs for the cost objects in the current
 * calculation args, matched by org, cost account and period. For a finish calculation it loads the
 * matching logs still in status A and sets them to B with the current time, in the calling thread.
 * For a realtime finish calculation it hands the args, wrapped in a one-element list, to a thread
 * pool as a CalcLogRunnable with log type 2. Other task types do nothing.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

public class CalcLogAction extends AbstractCalcAction {

    @Override
    protected void doExecute() {
        CalcTaskType taskType = getContext().getTaskType();
        CostCalcArgs calcArgs =  getContext().getInputArgs();
        //更新自动完工结算异常确认日志
        QFilter filter = new QFilter("org", "=", calcArgs.getOrgId());
        filter.and("costobject", "in", calcArgs.getCostObjectIds());
        filter.and("costaccount", "=", calcArgs.getCostAccountId());
        filter.and("period", "=", calcArgs.getPeriodId());
        //完工计算更改日志状态为成功(B)
        if(taskType == CalcTaskType.FinishCalc) {
            // Only logs still in status A are loaded, so logs already at B are left alone on a
            // repeated run.
            filter.and("billstatus", "=", 'A');
            Date today = TimeServiceHelper.now();
            DynamicObject[] calclogs = BusinessDataServiceHelper.load("sca_autofinish_calclog","id,billstatus,modifytime",filter.toArray());
            if(calclogs!=null && calclogs.length>0){
                for(DynamicObject calclog : calclogs) {
                    calclog.set("modifytime", today);
                    calclog.set("billstatus", "B");
                }
                // All changed logs are saved in one call, and only when at least one log matched.
                SaveServiceHelper.save(calclogs);
            }
        }
        else if(taskType == CalcTaskType.RealtimeFinishCalc) {
            //线程异步
            ThreadPools.executeOnce("kd.macc.sca.mservice.costcalc.action.doExecute", new CalcLogRunnable(Collections.singletonList(calcArgs), "2", null));
        }
    }
}
