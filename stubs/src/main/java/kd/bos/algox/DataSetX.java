/*
 * 平台替身：AlgoX 的数据集，在内存里立即执行 addFields、groupBy(...).reduceGroup(...)。
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expression;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final JobSession session;

    DataSetX(JobSession session, RowMeta meta, List<Object[]> rows) {
        this.session = session;
        this.meta = meta;
        this.rows = rows;
    }

    private DataSetX derive(RowMeta m, List<Object[]> r) {
        return new DataSetX(session, m, r);
    }

    List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** 在末尾加字段，每行取对应的默认值。 */
    public DataSetX addFields(Field[] fields, Object[] defaultValues) {
        String[] old = meta.getFieldNames();
        String[] all = new String[old.length + fields.length];
        System.arraycopy(old, 0, all, 0, old.length);
        for (int i = 0; i < fields.length; i++) {
            all[old.length + i] = fields[i].getName();
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] n = new Object[all.length];
            System.arraycopy(r, 0, n, 0, r.length);
            System.arraycopy(defaultValues, 0, n, old.length, fields.length);
            out.add(n);
        }
        return derive(new RowMeta(all), out);
    }

    public Grouped groupBy(String[] fields) {
        return new Grouped(fields);
    }

    public void output(DataSetOutput output) {
        session.register(output.getId(), this);
    }

    /** groupBy 的结果：每组（按出现顺序）调用一次 reduce，组内行是可修改的副本。 */
    public final class Grouped {
        private final String[] keys;

        private Grouped(String[] keys) {
            this.keys = keys;
        }

        public DataSetX reduceGroup(GroupReduceFunction function) {
            int[] idx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                idx[i] = meta.getFieldIndex(keys[i]);
            }
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                List<Object> k = new ArrayList<>(idx.length);
                for (int i : idx) {
                    k.add(Expression.key(r[i]));
                }
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(new RowX(r.clone()));
            }
            function.setSourceRowMeta(meta);
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> g : groups.values()) {
                function.reduce(g, rowX -> out.add(rowX.values()));
            }
            return derive(function.getResultRowMeta(), out);
        }
    }
}
