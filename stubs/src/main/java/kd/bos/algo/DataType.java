/*
 * 平台替身：DataSet 字段的数据类型。
 */
package kd.bos.algo;

public enum DataType {
    BigDecimalType
}
