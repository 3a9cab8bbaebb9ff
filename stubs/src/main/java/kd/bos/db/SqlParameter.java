/*
 * 平台替身：带 SQL 类型的参数值（作为 DB.executeBatch 的参数）。
 */
package kd.bos.db;

public class SqlParameter {

    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
    }

    int getSqlType() {
        return sqlType;
    }

    Object getValue() {
        return value;
    }
}
