/*
 * 平台替身：AlgoX 作业的输出；提交后按 getId() 从 JobSession.readDataSet 读回。
 */
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput {

    private static final AtomicLong SEQ = new AtomicLong();

    private final String id = "output-" + SEQ.incrementAndGet();

    public DataSetOutput(RowMeta rowMeta) {
        // 字段表取自输出的 DataSetX，这里无需保存
    }

    public String getId() {
        return id;
    }
}
