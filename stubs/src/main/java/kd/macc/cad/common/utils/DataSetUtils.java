/*
 * 成本数据应用（cad）公共库的替代：DataSet 工具。
 * union 按字段名（不分大小写）对齐两个字段顺序不同的 DataSet：第二个的各行按第一个的字段顺序重排，
 * 第一个有而第二个没有的字段取 null，第二个多出的字段丢弃。
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class DataSetUtils {

    public static DataSet union(DataSet first, DataSet second) {
        RowMeta meta = first.getRowMeta();
        String[] names = meta.getFieldNames();
        Map<String, String> secondNames = new HashMap<>(16);
        for (String name : second.getRowMeta().getFieldNames()) {
            secondNames.put(name.toLowerCase(Locale.ROOT), name);
        }
        String[] sources = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            sources[i] = secondNames.get(names[i].toLowerCase(Locale.ROOT));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : second) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = sources[i] == null ? null : row.get(sources[i]);
            }
            rows.add(values);
        }
        second.close();
        return first.union(new DataSet(meta, rows));
    }
}
