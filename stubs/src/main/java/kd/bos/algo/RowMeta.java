/*
 * 平台替身：DataSet 的字段表。按名字查字段不分大小写。
 */
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i); // 重名时取第一个
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** 字段序号；没有这个字段时抛出异常。 */
    public int getFieldIndex(String name) {
        int i = find(name);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet 中没有字段 " + name + "，现有字段：" + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    int find(String name) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase());
        return i == null ? -1 : i;
    }

    int size() {
        return fields.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
