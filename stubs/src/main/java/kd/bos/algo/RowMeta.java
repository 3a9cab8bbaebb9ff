/*
 * 平台替身：DataSet 的字段表。按名字查字段不分大小写。
 */
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] names) {
        this.names = names;
        for (int i = names.length - 1; i >= 0; i--) {
            index.put(names[i].toLowerCase(), i); // 重名时取第一个
        }
    }

    public String[] getFieldNames() {
        return names;
    }

    /** 字段序号；没有这个字段时抛出异常。 */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.trim().toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("DataSet 中没有字段 " + name + "，现有字段：" + Arrays.toString(names));
        }
        return i;
    }
}
