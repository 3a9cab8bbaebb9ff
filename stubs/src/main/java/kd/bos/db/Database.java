/*
 * 平台替身的内部连接：所有 DBRoute 共用一个 H2 数据库。
 * URL 取系统属性 kd.db.url，默认内存库；第一次打开后调用 MetadataLoader.install 建表、写预置数据。
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.entity.MetadataLoader;

public final class Database {

    private static Connection connection;

    /** 共享连接（自动提交）；第一次调用时打开并建表。 */
    public static synchronized Connection get() {
        if (connection == null) {
            try {
                String url = System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
                Connection conn = DriverManager.getConnection(url);
                conn.setAutoCommit(true);
                try (Statement st = conn.createStatement()) {
                    // 项目的原生 SQL 把 value 用作别名（SELECT count(1) value …），H2 默认把它当关键字
                    st.execute("SET NON_KEYWORDS VALUE");
                }
                connection = conn;
                MetadataLoader.install(conn);
            } catch (SQLException e) {
                throw new IllegalStateException("打开数据库失败：" + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** 清空数据库并重新建表、写预置数据（测试用）。 */
    public static synchronized void reset() {
        Connection conn = get();
        try {
            try (Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            MetadataLoader.install(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("重建数据库失败：" + e.getMessage(), e);
        }
    }
}
