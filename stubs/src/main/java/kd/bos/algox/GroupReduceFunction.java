/*
 * 平台替身：AlgoX 分组归约函数。子类实现 reduce；getSourceRowMeta 是进入分组的字段表，结果字段表默认与之相同。
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {

    private RowMeta sourceRowMeta;

    void setSourceRowMeta(RowMeta rowMeta) {
        this.sourceRowMeta = rowMeta;
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public abstract void reduce(Iterable<RowX> iter, Collector col);
}
