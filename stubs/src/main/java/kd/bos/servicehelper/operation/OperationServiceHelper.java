/*
 * 平台替身：执行实体的操作。操作的效果写在实体元数据的 "operations" 里：
 * {"key": "confirm", "set": {"bizstatus": "B"}} 给这些单据设字段值。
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

    @SuppressWarnings("unchecked")
    public static void executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        MainEntityType type = MetadataLoader.getEntityType(entityName);
        // This only sets the metadata's field values. No validators or operation plugins run,
        // unlike the platform.
        for (Map<String, Object> op : type.getOperations()) {
            if (operationKey.equals(op.get("key"))) {
                OrmStore.setValues(type, Arrays.asList(pks), (Map<String, Object>) op.get("set"));
                return;
            }
        }
    }
}
