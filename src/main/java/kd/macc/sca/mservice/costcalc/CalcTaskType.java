/*
 * Defines the calculation task kinds, each with an int code, and converts a code back to a
 * constant or onto the common constants enum by matching codes.
 */
package kd.macc.sca.mservice.costcalc;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 核算任务类型
 */
public enum CalcTaskType
{
	/**
	 * 完工计算
	 */
	FinishCalc(0),
	/**
	 * 完工计算校验
	 */
	FinishCalcCheck(1),
	/**
	 * 期末计算
	 */
	PeriodEndCalc(2),
	/**
	 * 期末计算校验
	 */
	PeriodEndCalcCheck(3),
	/**
	 * 实时完工计算
	 */
	RealtimeFinishCalc(4);
    private int value;
    CalcTaskType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CalcTaskType valueOf(int value) {
        switch (value) {
            case 0:
                return FinishCalc;
            case 1:
                return FinishCalcCheck;
            case 2:
                return PeriodEndCalc;
            case 3:
                return PeriodEndCalcCheck;
            case 4:
                return RealtimeFinishCalc;
        }
        // Any code outside 0 to 4 falls back to FinishCalc instead of failing, so valueOf(7)
        // yields FinishCalc.
        return FinishCalc;
    }

	public static kd.macc.cad.common.constants.CalcTaskType toCommonTaskType(CalcTaskType origin) {
		kd.macc.cad.common.constants.CalcTaskType[] values = kd.macc.cad.common.constants.CalcTaskType.values();
		for (kd.macc.cad.common.constants.CalcTaskType value : values) {
			int val = value.getValue();
			// Matching is by int code, not by name, and the first common constant with the same
			// code is returned.
			if (origin.value == val) {
				return value;
			}
		}
		// Reached only when no common constant has this code, so the caller gets a business
		// exception instead of null.
		throw new KDBizException(ResManager.loadKDString("传入任务类型未找到转换后的common任务类型。", "CalcTaskType_0",
				"macc-sca-mservice", new Object[0]));
	}
}
