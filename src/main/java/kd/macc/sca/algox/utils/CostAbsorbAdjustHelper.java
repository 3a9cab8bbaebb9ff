package kd.macc.sca.algox.utils;

/**
 * 吸收成本调整单辅助类：其类名用作吸收成本调整单（sca_absorbadjust）取数的算法标识
 */
public class CostAbsorbAdjustHelper {
}
