/*
 * 平台替身：取某个数据实体类型（实体或分录）的数据管理器；读表走 kd.bos.dataentity.entity.OrmStore。
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.OrmStore;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataManagerUtils {

    public static IDataManager getDataManager(IDataEntityType type) {
        DynamicObjectType t = (DynamicObjectType) type;
        return new IDataManager() {
            @Override
            public void setSelectHeadOnly(boolean selectHeadOnly) {
                // 替身总是只读本层
            }

            @Override
            public Object[] read(ReadWhere where) {
                List<Object> params = new ArrayList<>();
                for (SqlParameter p : where.getParams()) {
                    params.add(p.getValue());
                }
                return OrmStore.loadDataWhere(t, where.getWhereSql(), params).toArray();
            }
        };
    }
}
