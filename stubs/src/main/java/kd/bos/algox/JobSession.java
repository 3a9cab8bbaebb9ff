/*
 * 平台替身：AlgoX 作业会话。fromInput 读入 DataSet 的行；output 登记输出，readDataSet 按输出 id 读回。
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;

public class JobSession {

    private final Map<String, DataSetX> outputs = new HashMap<>();

    public DataSetX fromInput(DataSetInput input) {
        DataSet ds = input.getDataSet();
        RowMeta meta = ds.getRowMeta();
        String[] names = meta.getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] v = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                v[i] = row.get(names[i]);
            }
            rows.add(v);
        }
        return new DataSetX(this, meta, rows);
    }

    void register(String outputId, DataSetX data) {
        outputs.put(outputId, data);
    }

    /** 运算在调用各方法时已完成，这里无事可做。 */
    public void commit(long timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String outputId) {
        DataSetX x = outputs.get(outputId);
        return new DataSet(x.getRowMeta(), new ArrayList<>(x.rows()));
    }
}
