/*
 * 平台替身：实体元数据缓存。实体类型与操作都来自 kd.bos.entity.MetadataLoader 读入的 metadata/*.json。
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MetadataLoader.getEntityType(entityNumber);
    }

    /** 只取部分属性的类型：替身不裁剪，给出整个实体类型（加载时读全部字段） */
    public static MainEntityType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        return MetadataLoader.getEntityType(entityNumber);
    }

    /** 实体的操作（元数据的 "operations"），每项至少有 "key" */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        return MetadataLoader.getEntityType(entityNumber).getOperations();
    }
}
