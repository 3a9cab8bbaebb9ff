/*
 * 平台替身：数据管理器的读取条件——一段 SQL 条件（写列名，? 依次取参数）。
 */
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class ReadWhere {

    private final String whereSql;
    private final List<SqlParameter> params;

    public ReadWhere(String whereSql, List<SqlParameter> params) {
        this.whereSql = whereSql;
        this.params = params;
    }

    public String getWhereSql() {
        return whereSql;
    }

    public List<SqlParameter> getParams() {
        return params;
    }
}
