/*
 * 平台替身：业务数据的加载与新建。对象整行读出（选择串只用来说明要用的字段，替身读全部字段）；
 * 引用在取用时按 id 加载，分录在取用时读入。元数据为实体指定了数据类时：按类型加载得 Object[] 的重载给该类的实例，
 * 其余给 DynamicObject（数据类继承 DynamicObject 时也是该类的实例）。
 * “FromCache”的方法同样直接读库。
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmQuery;
import kd.bos.dataentity.entity.OrmStore;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MetadataLoader;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return MetadataLoader.getEntityType(entityName).createInstance();
    }

    /** 按主键加载（按给出的顺序，没有的跳过）；元数据指定了数据类时元素是该类的实例，由调用方转型 */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        return OrmStore.loadDataByIds((DynamicObjectType) type, Arrays.asList(pks)).toArray();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadByIds(pks, type);
    }

    /**
     * selectProperties is ignored here. Whole rows are read, where the platform reads only the
     * listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmQuery.headers(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    /** 没有时为 null */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmStore.loadById(MetadataLoader.getEntityType(entityName), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** 满足条件的第一个；没有时为 null */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = OrmQuery.headers(entityName, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * This reads the database on every call, where the platform serves these methods from a cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return OrmStore.loadById(type, pk);
    }

    /** 主键（Long）→ 对象 */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : loadByIds(pks, type)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(pks, MetadataLoader.getEntityType(entityName));
    }

    private static DynamicObject[] loadByIds(Object[] pks, DynamicObjectType type) {
        return OrmStore.loadByIds(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }
}
