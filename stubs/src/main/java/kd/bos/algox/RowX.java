/*
 * 平台替身：AlgoX 中可修改的一行，按字段序号读写。
 * getBigDecimal 对空值给 0：左连接没配上的行也会进入归约（之后才被过滤掉），归约中的乘法不应因此出错。
 */
package kd.bos.algox;

import java.math.BigDecimal;

public class RowX {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        Object v = values[index];
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }
}
