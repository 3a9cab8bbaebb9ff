/*
 * 平台替身：AlgoX 归约结果的收集器。
 */
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
