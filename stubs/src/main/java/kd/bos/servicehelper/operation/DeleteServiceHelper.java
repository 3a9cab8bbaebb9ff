/*
 * 平台替身：删除服务。连同单据的分录、子分录一起删除；返回删除的单据数。
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmQuery;
import kd.bos.dataentity.entity.OrmStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MetadataLoader;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject h : OrmQuery.headers(entityName, filters, null, -1)) {
            pks.add(h.getPkValue());
        }
        return OrmStore.delete(MetadataLoader.getEntityType(entityName), pks);
    }

    public static int delete(DynamicObjectType entityType, Object[] pks) {
        return OrmStore.delete(entityType, Arrays.asList(pks));
    }
}
