/*
 * 平台替身：ORM 查询条件。条件是“属性路径 比较符 值”，或 QFilter.of 的表达式（? 依次取参数）；
 * and/or 就地修改本条件（按调用顺序从左到右组合）。路径可穿过引用与分录（"costobject.costcenter"、
 * "entryentity.obj.manuorg"）。比较符：= == != <> > >= < <= in、not in、is null、is not null、like、not like；
 * in 给单个值当一个元素的集合，= 给集合当 in。比较按 kd.bos.algo.Expression 的语义（Expression.compare），
 * 文本比较忽略尾部空格（' ' 与 '' 相等，如数据库），布尔与 "1"/"0"、数字互比。空值与任何值比较都不成立。
 * 替身的内部约定（公开）：test 用取值函数求值，collectPaths 给出用到的路径。
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.algo.Expression;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final String expr;
    private final Object[] params;
    private Expression parsed;
    /** 追加的条件：{"AND"/"OR", QFilter} */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
        this.expr = null;
        this.params = null;
    }

    private QFilter(String expr, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expr = expr;
        this.params = params;
    }

    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, params);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"AND", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"OR", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    // ---------------------------------------------------------------- 替身内部：求值

    /** 用取值函数（路径 → 值）求值 */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            if ("AND".equals(nest[0])) {
                result = result && f.test(resolver);
            } else {
                result = result || f.test(resolver);
            }
        }
        return result;
    }

    /** 条件用到的属性路径 */
    public void collectPaths(Collection<String> out) {
        if (expr != null) {
            out.addAll(expression().fieldNames());
        } else {
            out.add(property);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectPaths(out);
        }
    }

    private Expression expression() {
        if (parsed == null) {
            parsed = Expression.parse(expr, params);
        }
        return parsed;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if (expr != null) {
            return expression().test(resolver);
        }
        Object left = norm(resolver.apply(property));
        switch (cp) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "in":
                return in(left, value);
            case "not in":
                return left != null && !in(left, value);
            case "=":
            case "==":
                return isMulti(value) ? in(left, value) : eq(left, norm(value));
            case "!=":
            case "<>":
                return isMulti(value) ? left != null && !in(left, value) : left != null && value != null && !eq(left, norm(value));
            case "like":
                return like(left, value);
            case "not like":
                return left != null && !like(left, value);
            default:
                break;
        }
        Object right = norm(value);
        if (left == null || right == null) {
            return false;
        }
        int c = compare(left, right);
        switch (cp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("QFilter 不支持的比较符：" + cp);
        }
    }

    private static boolean isMulti(Object v) {
        return v instanceof Collection || v != null && v.getClass().isArray();
    }

    private static boolean in(Object left, Object values) {
        if (left == null) {
            return false;
        }
        for (Object v : Expression.flatten(values)) {
            if (eq(left, norm(v))) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        return v instanceof Character ? v.toString() : v;
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof String && b instanceof String) {
            return rtrim((String) a).compareTo(rtrim((String) b));
        }
        if (a instanceof String && b instanceof Number || a instanceof Number && b instanceof String) {
            String s = rtrim((a instanceof String ? (String) a : (String) b).trim());
            try {
                new BigDecimal(s);
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
            return Expression.compare(a instanceof String ? s : a, b instanceof String ? s : b);
        }
        return Expression.compare(a, b);
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    private static String rtrim(String s) {
        int n = s.length();
        while (n > 0 && s.charAt(n - 1) == ' ') {
            n--;
        }
        return s.substring(0, n);
    }

    private static boolean like(Object left, Object pattern) {
        return left != null && pattern != null && Expression.like(left, pattern);
    }

    // ---------------------------------------------------------------- 日志

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expr != null) {
            sb.append(expr);
            if (params.length > 0) {
                sb.append(' ').append(java.util.Arrays.toString(params));
            }
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.endsWith("null")) {
                sb.append(' ').append(text(value));
            }
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (isMulti(v)) {
            StringBuilder sb = new StringBuilder("(");
            List<Object> list = Expression.flatten(v);
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(text(list.get(i)));
            }
            return sb.append(')').toString();
        }
        if (v instanceof String || v instanceof Character) {
            return "'" + v + "'";
        }
        return String.valueOf(v);
    }
}
