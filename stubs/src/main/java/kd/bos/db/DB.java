/*
 * 平台替身：原生 SQL 的执行。所有路由都是 Database 的同一个 H2 库，SQL 照原样执行。
 * 参数中的 java.util.Date 按时间戳、SqlParameter 按其类型与值绑定；出错时抛出非受检异常。
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public final class DB {

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        Connection conn = Database.get();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Connection conn = Database.get();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] p : params) {
                    bind(ps, p);
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    /** 查询结果读成 DataSet，字段名取列标签的小写。 */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Connection conn = Database.get();
        synchronized (conn) {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1).toLowerCase();
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = value(rs.getObject(i + 1));
                    }
                    rows.add(r);
                }
                return new DataSet(new RowMeta(names), rows);
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) v;
                ps.setObject(i + 1, jdbc(p.getValue()), p.getSqlType());
            } else {
                ps.setObject(i + 1, jdbc(v));
            }
        }
    }

    private static Object jdbc(Object v) {
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** 时间戳换成 java.util.Date（MetadataLoader 建的表里只有 TIMESTAMP 一种时间列） */
    private static Object value(Object v) {
        return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
    }

    private static IllegalStateException fail(String sql, SQLException e) {
        return new IllegalStateException("执行 SQL 出错：" + e.getMessage() + "\nSQL: " + sql, e);
    }
}
