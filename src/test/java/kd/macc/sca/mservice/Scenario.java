/*
 * Rebuilds the in-memory database for each test and returns query results as pipe-joined strings,
 * which tests compare with expected lists.
 */
package kd.macc.sca.mservice;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Database;

/**
 * 测试场景：清空内存库，建表并装入共享的场景脚本，再执行各测试追加的语句
 */
public final class Scenario {

    private Scenario() {
    }

    public static void load(String... extraSql) throws Exception {
        // Reset runs first, so each test starts over instead of seeing the previous test's rows.
        Database.reset();
        // If /scenario.sql is not on the classpath, getResourceAsStream gives null and the
        // InputStreamReader constructor throws NullPointerException.
        try (Reader reader = new InputStreamReader(Scenario.class.getResourceAsStream("/scenario.sql"), StandardCharsets.UTF_8)) {
            RunScript.execute(Database.get(), reader);
        }
        // Extras run one by one in the given order after the base script, so they can update or
        // delete its rows.
        for (String sql : extraSql) {
            DB.execute(DBRoute.of("cal"), sql);
        }
        // Sets user 1 on the request context.
        RequestContext.getOrCreate().setUserId("1");
    }

    /**
     * 查询一列或多列，每行以 | 连接各列的值（金额去掉尾零）
     */
    public static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("cal"), sql)) {
            int size = ds.getRowMeta().getFieldNames().length;
            for (Row row : ds) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    Object value = row.get(ds.getRowMeta().getFieldNames()[i]);
                    if (value instanceof BigDecimal) {
                        // 192.00 becomes 192 and 44.440 becomes 44.44, with no exponent form, so
                        // expected strings need not match the column scale.
                        value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                    }
                    // A null column appends the text null, and a blank string stays blank. Only
                    // the first column has no leading pipe.
                    sb.append(i == 0 ? "" : "|").append(value);
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }
}
