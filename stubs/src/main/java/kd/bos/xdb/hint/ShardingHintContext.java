/*
 * 平台替身：分片提示上下文（try-with-resources）。替身只有一个数据库，什么也不做。
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
        // 无事可做
    }
}
