/*
 * 平台替身：动态实体类型（实体或分录）。由 kd.bos.entity.MetadataLoader 按 metadata/*.json 建立：
 * 表名、主键列、父键列、字段（类型、列名、引用的实体）、下级分录、代表它的数据类。
 * 命名规则：实体主键 fid（属性 id）；字段 x 列 fx，引用 x 列 fxid；分录主键 fentryid、父键 fid、顺序 fseq；
 * 子分录主键 fdetailid、父键 fentryid、顺序 fseq。分录行另有隐含属性 id、seq、parentid。名字不分大小写。
 * 查询结果行用没有字段声明的“自由”类型：值按名字存取。
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    /** 字段：名字、类型（long/int/string/decimal/date/boolean/ref）、列名、引用的实体 */
    public static final class Prop {
        private final String name;
        private final String type;
        private final String refEntity;
        private final String column;

        public Prop(String name, String type, String refEntity, String column) {
            this.name = name;
            this.type = type;
            this.refEntity = refEntity;
            this.column = column;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isRef() {
            return "ref".equals(type);
        }

        public String getRefEntity() {
            return refEntity;
        }

        public String getColumn() {
            return column;
        }
    }

    private final String name;
    private String tableName;
    private String className;
    private DynamicObjectType parent;
    private final Map<String, Prop> props = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private List<Map<String, Object>> operations = Collections.emptyList();
    private volatile Class<?> dataClass;

    /** 自由类型（查询结果行、没有元数据的对象） */
    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // ---------------------------------------------------------------- 替身内部：元数据

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** 层级：实体 0、分录 1、子分录 2 */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean isEntry() {
        return parent != null;
    }

    /** 有表（来自元数据）；自由类型为 false */
    public boolean isPersistent() {
        return tableName != null;
    }

    public String getKeyColumn() {
        switch (getLevel()) {
            case 0:
                return "fid";
            case 1:
                return "fentryid";
            default:
                return "fdetailid";
        }
    }

    /** 父键列：分录 fid、子分录 fentryid；实体为 null */
    public String getParentColumn() {
        switch (getLevel()) {
            case 0:
                return null;
            case 1:
                return "fid";
            default:
                return "fentryid";
        }
    }

    public void addProperty(Prop prop) {
        props.put(key(prop.getName()), prop);
    }

    public Prop getProperty(String propName) {
        return props.get(key(propName));
    }

    public Collection<Prop> getProperties() {
        return props.values();
    }

    public void addEntryType(DynamicObjectType entry) {
        entry.parent = this;
        entries.put(key(entry.getName()), entry);
    }

    public DynamicObjectType getEntryType(String entryName) {
        return entries.get(key(entryName));
    }

    public Collection<DynamicObjectType> getEntryTypes() {
        return entries.values();
    }

    /** 本类型及所有下级分录（先本身） */
    public List<DynamicObjectType> getAllTypes() {
        List<DynamicObjectType> all = new ArrayList<>();
        all.add(this);
        for (DynamicObjectType e : entries.values()) {
            all.addAll(e.getAllTypes());
        }
        return all;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    /** 新建本类型的对象：元数据指定了继承 DynamicObject 的数据类时是该类的实例，否则 DynamicObject */
    public DynamicObject createInstance() {
        Class<?> cls = dataClass();
        if (cls == null || !DynamicObject.class.isAssignableFrom(cls)) {
            return new DynamicObject(this);
        }
        return (DynamicObject) newData();
    }

    /**
     * 新建本类型的数据对象：元数据指定了数据类时是该类的实例（继承 DynamicObject，或以 Supplier&lt;DynamicObject&gt;
     * 提供存放属性值的对象），否则 DynamicObject
     */
    public Object newData() {
        Class<?> cls = dataClass();
        if (cls == null) {
            return new DynamicObject(this);
        }
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建实体 " + name + " 的数据类 " + className + "：" + e, e);
        }
    }

    private Class<?> dataClass() {
        if (className == null) {
            return null;
        }
        Class<?> cls = dataClass;
        if (cls == null) {
            try {
                cls = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("找不到实体 " + name + " 的数据类 " + className, e);
            }
            dataClass = cls;
        }
        return cls;
    }

    public static String key(String s) {
        return s.trim().toLowerCase(Locale.ROOT);
    }
}
