/*
 * 平台替身：分库分表提示条件。替身只有一个数据库，条件不起作用。
 */
package kd.bos.xdb.hint;

public class HintCondition {

    public HintCondition(String field, String op, Object value) {
        // 只有一个库，无需路由
    }
}
