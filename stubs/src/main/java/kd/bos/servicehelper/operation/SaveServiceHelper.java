/*
 * 平台替身：保存服务。新对象（主键 0/空）取新 id；库里已有该主键则更新，否则插入；
 * 对象中出现过的分录集合整体替换库里该单据的分录行（见 kd.bos.dataentity.entity.OrmStore）。
 * 对象可以是实体，也可以是分录行（按行的上级或 parentid 属性写父键）；数据类的实例可以继承 DynamicObject，
 * 也可以以 Supplier<DynamicObject> 提供存放属性值的对象。
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmStore;
import kd.bos.dataentity.metadata.IDataEntityType;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            OrmStore.save(o);
        }
        return dataEntities;
    }

    /** 按对象自身的类型保存（type 只说明类型） */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            OrmStore.save(o);
        }
        return dataEntities;
    }

    /** 只写改过（set 过或 setDirtyFlag 标记）的属性 */
    public static void update(DynamicObject dataEntity) {
        OrmStore.update(dataEntity);
    }
}
