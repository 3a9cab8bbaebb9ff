package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public class BigDecimalUtils {

    /**
     * 空值按0处理
     *
     * @param value 数值
     * @return 为空时返回0，否则返回原值
     */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
