/*
 * 平台替身：动态实体集合（分录行、查询结果行）。是 List<DynamicObject>；addNew 按分录类型新建一行
 * （元数据指定了数据类时是该类的实例）并挂到上级对象下。
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    final DynamicObjectType rowType;
    final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = rowType != null ? rowType.createInstance() : new DynamicObject(null);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null) {
            row.parent = parent;
        }
        return super.add(row);
    }
}
