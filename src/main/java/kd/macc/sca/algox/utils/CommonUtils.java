/*
 * Builds the database route for the cost-calculation store from one fixed route key, anew on each
 * call.
 */
package kd.macc.sca.algox.utils;

import kd.bos.db.DBRoute;

/**
 * 标准成本核算通用工具
 */
public class CommonUtils {

    /**
     * 成本核算库的路由标识
     */
    private static final String CAL_ROUTE_KEY = "cal";

    /**
     * 获取成本核算数据库路由（计算结果、检查明细等表所在的库）
     *
     * @return 成本核算库路由
     */
    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of(CAL_ROUTE_KEY);
    }
}
