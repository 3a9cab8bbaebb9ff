/*
 * 平台替身：ORM 工具。getDataEntityType 找元数据里 "class" 为该类的实体或分录类型（没有时为 null，
 * 这样的对象只能在内存里用，不能保存）；clone 深拷贝对象及其分录行。
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmStore;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MetadataLoader;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return MetadataLoader.getTypeByClass(cls.getName());
    }

    /**
     * 深拷贝
     *
     * @param onlyDbProperty 替身里对象只有存库的属性，不区分
     * @param clearPrimaryKeyValue 清掉主键（对象与分录行），保存时作为新单据取新 id
     */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return OrmStore.copy(dataEntity, clearPrimaryKeyValue);
    }
}
