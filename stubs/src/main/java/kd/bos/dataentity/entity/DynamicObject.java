/*
 * 平台替身：动态实体对象。值按属性名（不分大小写）存放；取值可走点路径穿过引用（"calorg.id"、
 * "costtype.masterid"、"material.baseunit.id"）。引用的值是 id（Long）或已加载的对象，用到时按 id 从库里加载；
 * 对引用取 getLong("x") 或 getLong("x.id") 得 id。分录集合第一次取用时建立（从库里加载的对象此时读入分录行）。
 * 没有值的属性：get/getString/getDate 为 null，getLong/getInt 为 0，getBigDecimal 为 0，getBoolean 为 false。
 * 替身的内部约定（公开）：setDirtyFlag 标记属性供 BusinessDataWriter.update 只写被标记的属性；set 也会标记。
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.MetadataLoader;

public class DynamicObject {

    private static final DynamicObjectType FREE = new DynamicObjectType("dynamicobject");

    private final DynamicObjectType type;
    /** 属性名（小写）→ 值 */
    final Map<String, Object> values = new LinkedHashMap<>();
    /** 被标记（改过）的属性（小写） */
    final Set<String> dirty = new HashSet<>();
    /** 所在分录集合的上级对象 */
    DynamicObject parent;
    /** 从库里读出（或已保存过） */
    boolean fromDb;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? FREE : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object v = values.get("id");
        return v == null ? Long.valueOf(0L) : v;
    }

    // ---------------------------------------------------------------- 取值

    public Object get(String name) {
        String key = DynamicObjectType.key(name);
        if (values.containsKey(key)) {
            Object v = values.get(key);
            if (key.equals("masterid") && (v == null || v instanceof Number && ((Number) v).longValue() == 0L)) {
                return values.get("id"); // 主档 id 未填：就是自身 id
            }
            return v;
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return getOwn(key);
        }
        String head = key.substring(0, dot);
        String rest = key.substring(dot + 1);
        if (type.getEntryType(head) != null) {
            return null; // 对象上不穿过分录取值
        }
        Object v = values.get(head);
        if (rest.equals("id")) {
            return refId(v);
        }
        DynamicObject ref = getDynamicObject(head);
        return ref == null ? null : ref.get(rest);
    }

    private Object getOwn(String key) {
        if (key.equals("parentid") && parent != null) {
            return parent.getPkValue();
        }
        if (key.equals("masterid") && type.isPersistent()) {
            // 没有主档 id 的基础资料：主档 id 就是自身 id
            return values.get("id");
        }
        return null;
    }

    private static Object refId(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return toLong(v);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.equals("1") || s.equalsIgnoreCase("true");
        }
        return false;
    }

    /** 引用属性的对象：值是 id 时从库里加载（没有则为 null） */
    public DynamicObject getDynamicObject(String name) {
        String key = DynamicObjectType.key(name);
        Object v = values.get(key);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        Prop p = type.getProperty(key);
        long id = v instanceof Number ? ((Number) v).longValue() : 0L; // 引用的值已按元数据换成 Long（见 convert）
        if (p == null || !p.isRef() || id == 0L) {
            return null;
        }
        DynamicObjectType target = MetadataLoader.findEntityType(p.getRefEntity());
        if (target == null) {
            return null;
        }
        DynamicObject ref = OrmStore.loadById(target, id);
        if (ref != null) {
            values.put(key, ref);
        }
        return ref;
    }

    /** 分录集合（或多选基础资料）；第一次取用时建立，从库里读出的对象此时加载分录行 */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = DynamicObjectType.key(name);
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType entryType = type.getEntryType(key);
        DynamicObjectCollection coll = new DynamicObjectCollection(entryType, this);
        if (entryType != null && fromDb) {
            for (DynamicObject row : OrmStore.loadEntries(entryType, getPkValue())) {
                coll.add(row);
            }
        }
        values.put(key, coll);
        return coll;
    }

    // ---------------------------------------------------------------- 写值

    /** 设值；按元数据的字段类型转换（引用可给 id 或对象），并标记该属性 */
    public void set(String name, Object value) {
        String key = DynamicObjectType.key(name);
        values.put(key, convert(type.getProperty(key), key, value));
        dirty.add(key);
    }

    /** 替身约定：标记属性，BusinessDataWriter.update 只写被标记的属性 */
    public void setDirtyFlag(String property) {
        dirty.add(DynamicObjectType.key(property));
    }

    static Object convert(Prop p, String key, Object v) {
        if (v instanceof Character) {
            v = v.toString();
        }
        String t = p != null ? p.getType() : key.equals("id") || key.equals("parentid") ? "long"
                : key.equals("seq") ? "int" : null;
        if (t == null || v == null || v instanceof DynamicObjectCollection) {
            return v;
        }
        try {
            switch (t) {
                case "ref":
                    if (v instanceof DynamicObject) {
                        return v;
                    }
                    // fall through
                case "long":
                    return toLong(v);
                case "int":
                    if (v instanceof Integer) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue();
                    }
                    if (v instanceof Boolean) {
                        return (Boolean) v ? 1 : 0;
                    }
                    return v.toString().trim().isEmpty() ? 0 : new BigDecimal(v.toString().trim()).intValue();
                case "decimal":
                    if (v instanceof BigDecimal) {
                        return v;
                    }
                    return new BigDecimal(v.toString().trim());
                case "string":
                    return v instanceof Date ? v : v.toString();
                case "boolean":
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue() != 0;
                    }
                    String s = v.toString().trim();
                    return s.equals("1") || s.equalsIgnoreCase("true");
                default:
                    return v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }

    static Long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
