/*
 * 平台替身：查询服务。选择串、条件、排序的求值见 kd.bos.dataentity.entity.OrmQuery：
 * 每个最内层分录行一行；列名是别名，没有别名时是书写的路径；引用字段不带 .id 得到 id。
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmQuery;
import kd.bos.dataentity.entity.OrmStore;
import kd.bos.entity.MetadataLoader;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        OrmQuery.Result r = OrmQuery.query(entityName, selectFields, filters, orderBy, -1);
        return new DataSet(new RowMeta(r.names.toArray(new String[0])), r.rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return OrmQuery.toCollection(OrmQuery.query(entityName, selectFields, filters, orderBy, -1), entityName);
    }

    /** 第一行；没有时为 null */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmQuery.toCollection(
                OrmQuery.query(entityName, selectFields, filters, null, 1), entityName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return OrmStore.exists(MetadataLoader.getEntityType(entityName), pk);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmQuery.headers(entityName, filters, null, 1).isEmpty();
    }

    /** 满足条件的主键（去重，按排序）；top ≤ 0 为全部 */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject h : OrmQuery.headers(entityName, filters, orderBy, top)) {
            pks.add(h.getPkValue());
        }
        return pks;
    }
}
