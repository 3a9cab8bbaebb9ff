/*
 * Defines the contract for the steps of a cost calculation run and builds the ordered list of
 * steps for each task type. create always puts InitializeAction first and appends the remaining
 * actions in list order. Each action receives a context and a result manager through the setters
 * and does its work in execute.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * 计算活动，程序设计为直接调用，而不是基于元数据。
 * 可以根据上下文确定方法是否执行。
 */
public interface ICalcAction {

    /**
     * Example: PeriodEndCalc gives InitializeAction, both report header actions,
     * CreateCalcRecordAction, PeriodEndCheckAction, CalcAction, DealUnAbsorbCalcAction and
     * CalcDataCheckAction, eight in all. FinishCalc and RealtimeFinishCalc build the same list.
     * The two check-only types stop after their check action, and a type matched by no case gets
     * only InitializeAction.
     */
    static List<ICalcAction> create(CalcTaskType calcModel) {
        List<ICalcAction> actions = new ArrayList(10);
        actions.add(new InitializeAction());
        switch (calcModel) {
            case FinishCalc:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new CheckAction());
                actions.add(new CalcAction());
                actions.add(new CalcDataCheckAction());
                break;
            case RealtimeFinishCalc:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new CheckAction());
                actions.add(new CalcAction());
                actions.add(new CalcDataCheckAction());
                break;
            case FinishCalcCheck:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new CheckAction());
                break;
            case PeriodEndCalc:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new PeriodEndCheckAction());
                actions.add(new CalcAction());
                actions.add(new DealUnAbsorbCalcAction());
                actions.add(new CalcDataCheckAction());
                break;
            case PeriodEndCalcCheck:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new PeriodEndCheckAction());
                break;
        }

        return actions;
    }

    void setContext(CostCalcContext context);

    void setResultManager(CostCalcResultManager resultManager);

    void execute();

}
