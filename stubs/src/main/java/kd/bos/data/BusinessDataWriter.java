/*
 * 平台替身：按数据实体类型（实体或分录）直接写表。
 * save 同 SaveServiceHelper.save；update 只写对象上标记过的属性（set 过或 setDirtyFlag 的），然后清除标记；
 * delete 按主键删除行（连同下级分录）。
 */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.OrmStore;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static void save(IDataEntityType type, Object[] dataEntities) {
        SaveServiceHelper.save(type, dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            OrmStore.update(o);
        }
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        OrmStore.delete((DynamicObjectType) type, Arrays.asList(pks));
    }
}
