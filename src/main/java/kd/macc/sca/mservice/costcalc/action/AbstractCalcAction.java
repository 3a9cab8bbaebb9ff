/*
 * Provides the base for cost-calculation actions. It holds the calculation context and result
 * manager passed in through setters, and routes execute() to the subclass's doExecute(). It also
 * builds calculation-check actions. The input arguments are serialized to JSON and given a check
 * result id. The task type is mapped to a check mode. Org, account, period and scope values are
 * copied into a CalcCheckContext, and CalcCheckHelper is asked for the matching check actions. The
 * context must be set before createCheckActions runs, because every value is read through
 * getContext().
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

import net.sf.json.JSONObject;

/**
 * 计算动作
 */
abstract class AbstractCalcAction implements ICalcAction {

    private static final Log logger = LogFactory.getLog(AbstractCalcAction.class);

    /**
     * Subclasses may override getContext() and getResultManager(), so code in this class reads
     * these through the getters rather than the fields.
     */
    private CostCalcContext context;
    private CostCalcResultManager resultManager;

    public CostCalcContext getContext() {
        return context;
    }

    @Override
    public void setContext(CostCalcContext context) {
        this.context = context;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    @Override
    public void setResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    /**
     * Defaults to 0; subclasses can override it to report their own detail task configuration id.
     */
    public Long getDetailTaskConfigId() {
        return 0L;
    }

    @Override
    public final void execute() {
        doExecute();
    }

    protected abstract void doExecute();

    protected BigDecimal getBigDecimal(Object data) {
        // A null becomes zero; a non-null value that is not a BigDecimal throws
        // ClassCastException.
        return data == null ? BigDecimal.ZERO : (BigDecimal)data;
    }

    /**
     * 获取算法脚本上下文集合对应的key
     *
     */
    protected String getAlgoKey(String methodName) {
        // Joined without a separator, so class "a.B" with method "calc" gives "a.Bcalc", which is
        // distinct per concrete class and method name.
        return this.getClass().getName() + methodName;
    }

    /**
     * 创建计算检查的实例
     */
    protected List<AbstractCalcCheckAction> createCheckActions(CalcTaskType taskType, Long checkResultId) {
        // Serializing the arguments gives the check parameters their own JSONObject, which can
        // take the extra key without touching the input arguments.
        String checkparamstr = CostCalcArgs.toJSONString(getContext().getInputArgs());
        // 设置检查参数
        JSONObject checkparam = JSONObject.fromObject(checkparamstr);
        checkparam.accumulate("checkResultId", checkResultId);

        // The check mode comes from the taskType parameter, while the cost-object condition below
        // uses the context's own task type.
        String calType = getCheckMode(taskType);

        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckParamJs(checkparam);
        calcCheckContext.setCheckResultId(checkparam.getLong("checkResultId"));
        calcCheckContext.setTaskId(getContext().getInputArgs().getTaskRecordId());
        calcCheckContext.setTaskType(calType);
        calcCheckContext.setOrgId(getContext().getInputArgs().getOrgId());
        calcCheckContext.setCostAccountId(getContext().getInputArgs().getCostAccountId());
        calcCheckContext.setPeriodId(getContext().getInputArgs().getPeriodId());
        calcCheckContext.setCostCenterIds(getContext().getInputArgs().getCostCenterIds());
        // Manufacturing org ids are copied only when present; otherwise the check context keeps
        // its initial value.
        if (getContext().getInputArgs().getManuOrgIds() != null) {
            calcCheckContext.setManuOrgIds(getContext().getInputArgs().getManuOrgIds());
        }
        calcCheckContext.setAppNum(getContext().getInputArgs().getAppNum());
        calcCheckContext.setPeriodStartDate(getContext().getInputArgs().getStartDate());
        calcCheckContext.setPeriodEndDate(getContext().getInputArgs().getEndDate());
        // Only finish-calculation tasks (normal, realtime or check) pass the cost object ids as a
        // check parameter.
        if ((getContext().getTaskType() == CalcTaskType.FinishCalc)
            || (getContext().getTaskType() == CalcTaskType.RealtimeFinishCalc)
            || (getContext().getTaskType() == CalcTaskType.FinishCalcCheck)) {
            calcCheckContext.getParams().put("checkCostobjectIds", getContext().getInputArgs().getCostObjectIds());
        }
        List<Long> checkItemList = getContext().getInputArgs().getCheckItemList();

        return CalcCheckHelper.getCheckActionList(calcCheckContext, checkItemList, calType, getContext().getInputArgs().getAppNum());
    }

    /**
     * 区分期间计算向导以及完工入库处理向导
     */
    private String getCheckMode(CalcTaskType taskType) {
        // Stays null for any task type outside the five listed cases.
        String calType = null;
        switch (taskType) {
            case FinishCalc:
            case FinishCalcCheck:
            calType = "sca_finishcalwizards";
            break;
            case RealtimeFinishCalc:
            calType = "sca_realtimefinishcal";
            break;
            case PeriodEndCalc:
            case PeriodEndCalcCheck:
            calType = "sca_wipcalwizards";
            break;
            default:
            break;
        }
        return calType;
    }

    /**
     * 返回要查询的检查项目设置字段
     */
    private String getCheckItemsField() {
        return "id,entryentity.checkitem.id as checkitemid,entryentity.checkitem.name as checkitem,entryentity.checkitem.plugin as plugin,entryentity.level as level,entryentity.checkitem.opsuggestion as opsuggestion,entryentity.checkitem.errorlog as errorlog,entryentity.checkitem.description as description,entryentity.checkitem.bizobject as bizobject,entryentity.checkitem.customfilter as customfilter";
    }

}
