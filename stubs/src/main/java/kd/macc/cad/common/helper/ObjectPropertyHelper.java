/*
 * 成本数据应用（cad）公共库的替代：按字段名读写一个对象的值。
 * 给出 RowMeta 时对象是 AlgoX 的一行（RowX），按字段序号读写；否则是 Java Bean，按 getter/setter（get/set + 首字母大写的字段名，setter 参数类型即值的类型）读写。
 */
package kd.macc.cad.common.helper;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public final class ObjectPropertyHelper {

    public static Object getFieldValue(Object item, String field, RowMeta rowMeta) {
        if (rowMeta != null) {
            return ((RowX) item).get(rowMeta.getFieldIndex(field));
        }
        try {
            return item.getClass().getMethod("get" + capitalize(field)).invoke(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read property " + field + " of " + item.getClass().getName(), e);
        }
    }

    public static void setFieldValue(Object item, String field, Object value, RowMeta rowMeta) {
        if (rowMeta != null) {
            ((RowX) item).set(rowMeta.getFieldIndex(field), value);
            return;
        }
        try {
            item.getClass().getMethod("set" + capitalize(field), value.getClass()).invoke(item, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot write property " + field + " of " + item.getClass().getName(), e);
        }
    }

    private static String capitalize(String field) {
        return Character.toUpperCase(field.charAt(0)) + field.substring(1);
    }
}
