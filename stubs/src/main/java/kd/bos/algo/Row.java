/*
 * 平台替身：DataSet 的一行。按名字（不分大小写）或序号取值，取值时换成所要的类型；空值取出仍为 null。
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Long getLong(int index) {
        return toLong(values[index]);
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    /** 取日期、整数、布尔的字段在元数据里就是这些类型，值无需转换 */
    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Integer getInteger(String name) {
        return (Integer) get(name);
    }

    /** 空值按 false。 */
    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? Boolean.FALSE : (Boolean) v;
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s).longValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        BigDecimal d = Expression.num(v);
        if (d == null) {
            throw new NumberFormatException("值不是数字：" + v);
        }
        return d;
    }

    static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }
}
