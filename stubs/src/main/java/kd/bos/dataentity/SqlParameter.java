/*
 * 平台替身：ORM 读取条件（ReadWhere）里的一个 SQL 参数。
 */
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    /**
     * @param dbType java.sql.Types 的值（如 -5 为 BIGINT）
     */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
