/*
 * 平台替身：DataSet 的一个字段（名字与类型）。
 */
package kd.bos.algo;

public class Field {

    private final String name;

    /** 替身的 DataSet 不按类型处理值，类型无需保存 */
    public Field(String name, DataType type) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
