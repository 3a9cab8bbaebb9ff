/*
 * 平台替身：AlgoX 作业的输入，包着一个 DataSet。
 */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

public class DataSetInput {

    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
