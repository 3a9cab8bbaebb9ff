/*
 * 平台替身：DataSet 字段的数据类型。
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {
    BigDecimalType, LongType, IntegerType, StringType, DateType, BooleanType, ObjectType;

    /** 按值推断类型（select 计算列用）。 */
    static DataType of(Object v) {
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return BigDecimalType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof String) {
            return StringType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        return ObjectType;
    }
}
