/*
 * 成本数据应用（cad）公共库的替代：按字段名读写一个对象的值。
 * 给出 RowMeta 时对象是 AlgoX 的一行（RowX），按字段序号读写；否则是 Java Bean，按 getter/setter 读写。
 */
package kd.macc.cad.common.helper;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public final class ObjectPropertyHelper {

    private ObjectPropertyHelper() {
    }

    public static Object getFieldValue(Object item, String field, RowMeta rowMeta) {
        if (item == null) {
            return null;
        }
        if (rowMeta != null) {
            return ((RowX) item).get(rowMeta.getFieldIndex(field));
        }
        Method getter = findGetter(item.getClass(), field);
        try {
            return getter.invoke(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read property " + field + " of " + item.getClass().getName(), e);
        }
    }

    public static void setFieldValue(Object item, String field, Object value, RowMeta rowMeta) {
        if (item == null) {
            return;
        }
        if (rowMeta != null) {
            ((RowX) item).set(rowMeta.getFieldIndex(field), value);
            return;
        }
        Method setter = findSetter(item.getClass(), field);
        try {
            setter.invoke(item, convert(value, setter.getParameterTypes()[0]));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot write property " + field + " of " + item.getClass().getName(), e);
        }
    }

    private static Method findGetter(Class<?> type, String field) {
        String cap = capitalize(field);
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 0
                && (m.getName().equals("get" + cap) || m.getName().equals("is" + cap))) {
                return m;
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 0
                && (m.getName().equalsIgnoreCase("get" + field) || m.getName().equalsIgnoreCase("is" + field))) {
                return m;
            }
        }
        throw new IllegalArgumentException("no getter for property " + field + " on " + type.getName());
    }

    private static Method findSetter(Class<?> type, String field) {
        String name = "set" + capitalize(field);
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equals(name)) {
                return m;
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase(name)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no setter for property " + field + " on " + type.getName());
    }

    private static String capitalize(String field) {
        return field.isEmpty() ? field : Character.toUpperCase(field.charAt(0)) + field.substring(1);
    }

    /** 数值按 setter 的参数类型转换 */
    private static Object convert(Object value, Class<?> target) {
        if (value == null || target.isInstance(value) || !(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (target == BigDecimal.class) {
            return new BigDecimal(n.toString());
        }
        if (target == Long.class || target == long.class) {
            return n.longValue();
        }
        if (target == Integer.class || target == int.class) {
            return n.intValue();
        }
        if (target == Double.class || target == double.class) {
            return n.doubleValue();
        }
        return value;
    }
}
