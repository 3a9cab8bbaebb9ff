/*
 * 成本数据应用（cad）公共库的替代：带大 IN 列表的查询。
 * 条件 = 给定的过滤 且 inField in inValues；IN 列表按批拆分，各批结果合并。给定的 QFilter 不被修改
 * （它和 IN 条件作为数组的两项一起传给查询，查询把数组各项按“且”组合）。
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class InFilterHelper {

    /** 每批 IN 列表的最大长度 */
    private static final int BATCH_SIZE = 1000;

    public static DataSet queryDataSetIn(String entity, String selectFields, QFilter filter, String inField, List<Object> inValues) {
        String algoKey = InFilterHelper.class.getName() + "." + entity;
        if (inValues.size() <= BATCH_SIZE) {
            // 空列表也查一次，得到带所选字段的空 DataSet
            return query(algoKey, entity, selectFields, filter, inField, inValues);
        }
        DataSet result = null;
        for (int from = 0; from < inValues.size(); from += BATCH_SIZE) {
            List<Object> part = new ArrayList<>(inValues.subList(from, Math.min(from + BATCH_SIZE, inValues.size())));
            DataSet ds = query(algoKey, entity, selectFields, filter, inField, part);
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    private static DataSet query(String algoKey, String entity, String selectFields, QFilter filter, String inField, List<Object> part) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields,
            new QFilter[]{filter, new QFilter(inField, "in", part)}, null);
    }
}
