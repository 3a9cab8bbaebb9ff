/*
 * 平台替身：内存中的 DataSet。行放在列表里，hasNext/next（以及 for-each）向前读一遍；
 * isEmpty 不消耗行；filter/select/groupBy/join/union/orderBy/distinct/copy 都从尚未读过的行生成新的 DataSet，
 * 不消耗源，所以同一个 DataSet 可以派生多个结果。
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

/**
 * This stub lets one DataSet be read and derived from many times, since each operation copies only
 * the rows not yet read; the platform's DataSet is used up by a single traversal or derivation and
 * needs copy() to be reused.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** 不消耗行。 */
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        // 内存数据，无需释放
    }

    /** 独立的一遍：读它不影响本 DataSet。 */
    public DataSet copy() {
        return new DataSet(meta, rest());
    }

    public DataSet filter(String expr) {
        Expression e = Expression.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (e.test(resolver(meta, r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** 逗号分隔的选择项：字段、常量、表达式，别名用 as 或空格。 */
    public DataSet select(String exprList) {
        List<String> items = Expression.splitList(exprList);
        Expression[] exprs = new Expression[items.size()];
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            String[] sa = Expression.splitAlias(items.get(i));
            exprs[i] = Expression.parse(sa[0]);
            names[i] = sa[1] != null ? sa[1] : sa[0];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Function<String, Object> res = resolver(meta, r);
            Object[] o = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                o[i] = exprs[i].eval(res);
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(names), out);
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    /** 按各字段升序。null 排在最前。 */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            int idx = meta.getFieldIndex(f);
            cmp = cmp.thenComparing((a, b) -> Expression.compare(a[idx], b[idx]));
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort(cmp);
        return new DataSet(meta, out);
    }

    /** 合并行（各 DataSet 的字段相同、顺序相同）；结果的字段表取本 DataSet 的。 */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            out.addAll(o.rest());
        }
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            List<Object> k = new ArrayList<>(r.length);
            for (Object v : r) {
                k.add(Expression.key(v));
            }
            if (seen.add(k)) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** 连接类型只有 LEFT */
    public Join join(DataSet right, JoinType type) {
        // The type argument is ignored here and the result is always a left join, whereas the
        // platform applies the join type it is given.
        return new Join(right);
    }

    public Join leftJoin(DataSet right) {
        return new Join(right);
    }

    // ---------------------------------------------------------------- 内部

    private List<Object[]> rest() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    private static Function<String, Object> resolver(RowMeta meta, Object[] r) {
        return name -> r[meta.getFieldIndex(name)];
    }

    private static List<Object> keyOf(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(Expression.key(r[i]));
        }
        return k;
    }

    private int[] indexes(String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = meta.getFieldIndex(names[i]);
        }
        return idx;
    }

    /** groupBy 的结果：sum(f) 保留字段名 f；count(alias) 生成 alias；maxP(maxField, valueField) 取最大 maxField 那行的 valueField。 */
    public final class GroupBy {
        private final String[] keys;
        private final List<Object[]> aggs = new ArrayList<>(); // {kind, field, alias}

        private GroupBy(String[] keys) {
            this.keys = keys;
        }

        public GroupBy sum(String field) {
            aggs.add(new Object[] {"sum", field, field});
            return this;
        }

        public GroupBy count(String alias) {
            aggs.add(new Object[] {"count", null, alias});
            return this;
        }

        public GroupBy maxP(String maxField, String valueField) {
            aggs.add(new Object[] {"maxP", maxField, valueField});
            return this;
        }

        public DataSet finish() {
            int[] kIdx = indexes(keys);
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : rest()) {
                groups.computeIfAbsent(keyOf(r, kIdx), k -> new ArrayList<>()).add(r);
            }
            String[] names = new String[keys.length + aggs.size()];
            System.arraycopy(keys, 0, names, 0, keys.length);
            for (int j = 0; j < aggs.size(); j++) {
                names[keys.length + j] = (String) aggs.get(j)[2];
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : groups.values()) {
                Object[] o = new Object[names.length];
                Object[] first = g.get(0);
                for (int i = 0; i < keys.length; i++) {
                    o[i] = first[kIdx[i]];
                }
                for (int j = 0; j < aggs.size(); j++) {
                    o[keys.length + j] = aggregate(aggs.get(j), g);
                }
                out.add(o);
            }
            return new DataSet(new RowMeta(names), out);
        }

        private Object aggregate(Object[] a, List<Object[]> g) {
            switch ((String) a[0]) {
                case "count":
                    return g.size();
                case "sum": {
                    int idx = meta.getFieldIndex((String) a[1]);
                    BigDecimal s = null;
                    for (Object[] r : g) {
                        BigDecimal v = Row.toBigDecimal(r[idx]);
                        if (v != null) {
                            s = s == null ? v : s.add(v);
                        }
                    }
                    return s;
                }
                default: {
                    int mIdx = meta.getFieldIndex((String) a[1]);
                    int vIdx = meta.getFieldIndex((String) a[2]);
                    Object[] best = null;
                    for (Object[] r : g) {
                        if (r[mIdx] != null && (best == null || Expression.compare(r[mIdx], best[mIdx]) > 0)) {
                            best = r;
                        }
                    }
                    return best == null ? null : best[vIdx];
                }
            }
        }
    }

    /** join 的结果：on(左字段, 右字段) 可重复；select(左字段[], 右字段[]) 给出输出字段（名字照写）；左连接时右边没配上的为 null。 */
    public final class Join {
        private final DataSet right;
        private final List<String> leftKeys = new ArrayList<>();
        private final List<String> rightKeys = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        private Join(DataSet right) {
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            leftKeys.add(leftField);
            rightKeys.add(rightField);
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            int[] lIdx = indexes(leftFields);
            int[] rIdx = right.indexes(rightFields);
            int[] lk = indexes(leftKeys.toArray(new String[0]));
            int[] rk = right.indexes(rightKeys.toArray(new String[0]));

            Map<List<Object>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : right.rest()) {
                List<Object> k = keyOf(r, rk);
                if (!k.contains(null)) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            String[] names = new String[leftFields.length + rightFields.length];
            System.arraycopy(leftFields, 0, names, 0, leftFields.length);
            System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rest()) {
                List<Object[]> matches = index.get(keyOf(l, lk));
                if (matches == null) {
                    matches = new ArrayList<>();
                    matches.add(null);
                }
                for (Object[] r : matches) {
                    Object[] o = new Object[names.length];
                    for (int i = 0; i < lIdx.length; i++) {
                        o[i] = l[lIdx[i]];
                    }
                    for (int i = 0; r != null && i < rIdx.length; i++) {
                        o[lIdx.length + i] = r[rIdx[i]];
                    }
                    out.add(o);
                }
            }
            return new DataSet(new RowMeta(names), out);
        }
    }
}
