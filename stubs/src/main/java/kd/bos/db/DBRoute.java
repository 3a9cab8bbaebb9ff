/*
 * 平台替身：数据库路由。替身只有一个数据库（见 Database），路由名不起作用。
 */
package kd.bos.db;

public class DBRoute {

    /**
     * routeKey is ignored in this stub, while the platform picks a database by route key.
     */
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
