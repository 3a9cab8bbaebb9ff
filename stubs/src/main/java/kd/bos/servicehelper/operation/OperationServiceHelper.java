/*
 * 平台替身：执行实体的操作。操作的效果写在实体元数据的 "operations" 里：
 * {"key": "confirm", "set": {"bizstatus": "B"}} 给这些单据设字段值；{"key": "delete", "delete": true} 删除它们。
 * 元数据里没有的操作什么也不做（没有校验、没有插件）。
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.OrmStore;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MetadataLoader;

public class OperationServiceHelper {

    public static void executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        if (pks == null || pks.length == 0) {
            return;
        }
        MainEntityType type = MetadataLoader.getEntityType(entityName);
        for (Map<String, Object> op : type.getOperations()) {
            if (!operationKey.equalsIgnoreCase(String.valueOf(op.get("key")))) {
                continue;
            }
            Object set = op.get("set");
            if (set instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) set;
                OrmStore.setValues(type, Arrays.asList(pks), values);
            }
            if (Boolean.TRUE.equals(op.get("delete")) || "true".equals(String.valueOf(op.get("delete")))) {
                OrmStore.delete(type, Arrays.asList(pks));
            }
            return;
        }
    }
}
