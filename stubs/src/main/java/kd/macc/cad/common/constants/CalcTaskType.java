/*
 * 成本数据应用（cad）公共库的替代：核算任务类型，取值与本服务的 CalcTaskType 一一对应。
 */
package kd.macc.cad.common.constants;

public enum CalcTaskType {

    FinishCalc(0),
    FinishCalcCheck(1),
    PeriodEndCalc(2),
    PeriodEndCalcCheck(3),
    RealtimeFinishCalc(4);

    private final int value;

    CalcTaskType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
