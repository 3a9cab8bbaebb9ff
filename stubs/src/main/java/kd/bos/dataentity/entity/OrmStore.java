/*
 * 平台替身的内部部件（平台本身没有这个类）：DynamicObject 与 H2 表之间的读写，纯 JDBC。
 * 表、列按元数据与命名规则（见 DynamicObjectType）。连接取 kd.bos.db.Database.get()。
 * 保存：主键为 0/空的对象取 kd.bos.id.ID.genLongId()；库里已有该主键则 UPDATE 对象里有的属性，否则 INSERT；
 * 对象里出现过（新建、读入或取用过）的分录集合，先删掉库里该上级的旧行再写入现有行。空值按列的默认值写
 * （文本 ''、数字 0、布尔 FALSE；日期 NULL）。读出：日期为 java.util.Date，金额去掉多余的尾零。
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.Database;
import kd.bos.id.ID;

public final class OrmStore {

    private static final Object LOCK = new Object();

    private static Connection conn() {
        return Database.get();
    }

    // ---------------------------------------------------------------- 读

    /** 表中全部行（分录行带 parentid），按主键顺序 */
    public static List<DynamicObject> loadAll(DynamicObjectType t) {
        return objects(select(t, "", Collections.emptyList(),
                t.isEntry() ? " ORDER BY fseq, " + t.getKeyColumn() : " ORDER BY " + t.getKeyColumn(), false));
    }

    /** 按一段 SQL 条件读行（条件里写列名，? 依次取 params）；得到数据对象（元数据指定的数据类的实例） */
    public static List<Object> loadDataWhere(DynamicObjectType t, String where, List<Object> params) {
        return select(t, " WHERE " + where, params, t.isEntry() ? " ORDER BY fseq, " + t.getKeyColumn() : "", true);
    }

    public static DynamicObject loadById(DynamicObjectType t, Object id) {
        List<Object> list = select(t, " WHERE " + t.getKeyColumn() + " = ?",
                Collections.singletonList(DynamicObject.toLong(id)), "", false);
        return list.isEmpty() ? null : (DynamicObject) list.get(0);
    }

    /** 按主键读（结果按给出的主键顺序，没有的跳过） */
    public static List<DynamicObject> loadByIds(DynamicObjectType t, Collection<?> ids) {
        return objects(loadByIds(t, ids, false));
    }

    /** 按主键读数据对象（元数据指定的数据类的实例），按给出的主键顺序 */
    public static List<Object> loadDataByIds(DynamicObjectType t, Collection<?> ids) {
        return loadByIds(t, ids, true);
    }

    private static List<Object> loadByIds(DynamicObjectType t, Collection<?> ids, boolean asData) {
        Map<Long, Object> found = new HashMap<>();
        List<Long> keys = toLongs(ids);
        for (List<Long> chunk : chunks(keys)) {
            for (Object o : select(t, " WHERE " + t.getKeyColumn() + " IN (" + marks(chunk.size()) + ")",
                    new ArrayList<>(chunk), "", asData)) {
                found.put(DynamicObject.toLong(unwrap(o).getPkValue()), o);
            }
        }
        List<Object> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (Long k : keys) {
            Object o = found.get(k);
            if (o != null && seen.add(k)) {
                out.add(o);
            }
        }
        return out;
    }

    static List<DynamicObject> loadEntries(DynamicObjectType entryType, Object parentId) {
        return objects(select(entryType, " WHERE " + entryType.getParentColumn() + " = ?",
                Collections.singletonList(DynamicObject.toLong(parentId)), " ORDER BY fseq, " + entryType.getKeyColumn(),
                false));
    }

    /** 数据对象中存放属性值的 DynamicObject：本身，或 Supplier&lt;DynamicObject&gt; 提供的对象 */
    public static DynamicObject unwrap(Object data) {
        return data instanceof DynamicObject ? (DynamicObject) data : (DynamicObject) ((Supplier<?>) data).get();
    }

    private static List<DynamicObject> objects(List<Object> list) {
        List<DynamicObject> out = new ArrayList<>(list.size());
        for (Object o : list) {
            out.add((DynamicObject) o);
        }
        return out;
    }

    /** 分录表全部行，按上级主键分组（组内按 fseq） */
    public static Map<Long, List<DynamicObject>> loadAllEntries(DynamicObjectType entryType) {
        Map<Long, List<DynamicObject>> out = new HashMap<>();
        for (DynamicObject row : loadAll(entryType)) {
            out.computeIfAbsent(DynamicObject.toLong(row.values.get("parentid")), k -> new ArrayList<>()).add(row);
        }
        return out;
    }

    public static boolean exists(DynamicObjectType t, Object id) {
        synchronized (LOCK) {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT COUNT(*) FROM " + t.getTableName() + " WHERE " + t.getKeyColumn() + " = ?")) {
                ps.setLong(1, DynamicObject.toLong(id));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getLong(1) > 0;
                }
            } catch (SQLException e) {
                throw fail("读 " + t.getName(), e);
            }
        }
    }

    private static List<Object> select(DynamicObjectType t, String where, List<Object> params, String order,
            boolean asData) {
        String sql = "SELECT * FROM " + t.getTableName() + where + order;
        synchronized (LOCK) {
            try (PreparedStatement ps = conn().prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, jdbcValue(params.get(i)));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    String[] keys = new String[n + 1];
                    Prop[] props = new Prop[n + 1];
                    Map<String, Object[]> colMap = columnMap(t);
                    for (int i = 1; i <= n; i++) {
                        Object[] m = colMap.get(md.getColumnLabel(i).toUpperCase(Locale.ROOT));
                        if (m != null) {
                            keys[i] = (String) m[0];
                            props[i] = (Prop) m[1];
                        }
                    }
                    List<Object> out = new ArrayList<>();
                    while (rs.next()) {
                        Object data = asData ? t.newData() : t.createInstance();
                        DynamicObject o = unwrap(data);
                        for (int i = 1; i <= n; i++) {
                            if (keys[i] != null) {
                                o.values.put(keys[i], DynamicObject.convert(props[i], keys[i], fromJdbc(rs.getObject(i))));
                            }
                        }
                        o.dirty.clear();
                        o.fromDb = true;
                        out.add(data);
                    }
                    return out;
                }
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    /** 列名（大写）→ {属性名（小写）, 字段} */
    private static Map<String, Object[]> columnMap(DynamicObjectType t) {
        Map<String, Object[]> m = new HashMap<>();
        for (Prop p : t.getProperties()) {
            m.put(p.getColumn().toUpperCase(Locale.ROOT), new Object[] {DynamicObjectType.key(p.getName()), p});
        }
        if (t.isEntry()) {
            m.put("FSEQ", new Object[] {"seq", null});
            m.put(t.getParentColumn().toUpperCase(Locale.ROOT), new Object[] {"parentid", null});
        }
        m.put(t.getKeyColumn().toUpperCase(Locale.ROOT), new Object[] {"id", null});
        return m;
    }

    private static Object fromJdbc(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    // ---------------------------------------------------------------- 写

    /** 保存一个数据对象（实体或分录行）及其中出现过的分录集合 */
    public static void save(Object data) {
        synchronized (LOCK) {
            DynamicObject obj = unwrap(data);
            DynamicObjectType t = obj.getDataEntityType();
            Long parentId = null;
            if (t.isEntry()) {
                parentId = obj.parent != null ? DynamicObject.toLong(obj.parent.getPkValue())
                        : DynamicObject.toLong(obj.values.get("parentid"));
            }
            saveRow(obj, t, parentId, 0);
        }
    }

    private static void saveRow(DynamicObject obj, DynamicObjectType t, Long parentId, int defaultSeq) {
        long id = DynamicObject.toLong(obj.values.get("id"));
        if (id == 0L) {
            id = ID.genLongId();
        }
        obj.values.put("id", id);
        if (t.isEntry()) {
            obj.values.put("parentid", parentId);
            if (defaultSeq > 0 && DynamicObject.toLong(obj.values.get("seq")) == 0L) {
                obj.values.put("seq", defaultSeq);
            }
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, Object> e : obj.values.entrySet()) {
            if (e.getKey().equals("id")) {
                continue;
            }
            String col = column(t, e.getKey());
            if (col != null) {
                cols.add(col);
                vals.add(dbValue(t, e.getKey(), e.getValue()));
            }
        }
        if (exists(t, id)) {
            if (!cols.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(t.getTableName()).append(" SET ");
                for (int i = 0; i < cols.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
                }
                sql.append(" WHERE ").append(t.getKeyColumn()).append(" = ?");
                vals.add(id);
                execute(sql.toString(), vals);
            }
        } else {
            cols.add(0, t.getKeyColumn());
            vals.add(0, id);
            execute("INSERT INTO " + t.getTableName() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")",
                    vals);
        }
        for (DynamicObjectType e : t.getEntryTypes()) {
            Object coll = obj.values.get(DynamicObjectType.key(e.getName()));
            if (coll instanceof DynamicObjectCollection) {
                replaceRows(e, id, (DynamicObjectCollection) coll);
            }
        }
        obj.fromDb = true;
        obj.dirty.clear();
    }

    /** 用集合中的行替换库里该上级的分录行 */
    private static void replaceRows(DynamicObjectType e, long parentId, DynamicObjectCollection rows) {
        List<Long> oldIds = ids(e, e.getParentColumn(), Collections.singletonList(parentId));
        for (DynamicObjectType sub : e.getEntryTypes()) {
            // 保留：仍在集合中、且没有取用过该子分录集合的行的子分录
            Set<Long> keep = new HashSet<>();
            for (DynamicObject row : rows) {
                if (!(row.values.get(DynamicObjectType.key(sub.getName())) instanceof DynamicObjectCollection)) {
                    keep.add(DynamicObject.toLong(row.values.get("id")));
                }
            }
            List<Long> drop = new ArrayList<>();
            for (Long old : oldIds) {
                if (!keep.contains(old)) {
                    drop.add(old);
                }
            }
            deleteRows(sub, sub.getParentColumn(), drop);
        }
        execute("DELETE FROM " + e.getTableName() + " WHERE " + e.getParentColumn() + " = ?", Collections.singletonList(parentId));
        int seq = 1;
        for (DynamicObject row : rows) {
            saveRow(row, e, parentId, seq++);
        }
    }

    /** 只写被标记的属性（set 过或 setDirtyFlag 的），然后清除标记 */
    public static void update(Object data) {
        synchronized (LOCK) {
            DynamicObject obj = unwrap(data);
            DynamicObjectType t = obj.getDataEntityType();
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            for (String key : obj.dirty) {
                String col = key.equals("id") ? null : column(t, key);
                if (col != null) {
                    cols.add(col + " = ?");
                    Object v = key.equals("parentid") && obj.parent != null ? obj.parent.getPkValue() : obj.values.get(key);
                    vals.add(dbValue(t, key, v));
                }
            }
            if (!cols.isEmpty()) {
                vals.add(DynamicObject.toLong(obj.values.get("id")));
                execute("UPDATE " + t.getTableName() + " SET " + String.join(", ", cols) + " WHERE " + t.getKeyColumn() + " = ?",
                        vals);
            }
            obj.dirty.clear();
        }
    }

    /** 按主键删除行（连同其分录、子分录），返回删除的行数 */
    public static int delete(DynamicObjectType t, Collection<?> ids) {
        synchronized (LOCK) {
            return deleteRows(t, t.getKeyColumn(), toLongs(ids));
        }
    }

    private static int deleteRows(DynamicObjectType t, String column, List<Long> values) {
        if (values.isEmpty()) {
            return 0;
        }
        List<Long> keys = column.equalsIgnoreCase(t.getKeyColumn()) ? values : ids(t, column, values);
        for (DynamicObjectType e : t.getEntryTypes()) {
            deleteRows(e, e.getParentColumn(), keys);
        }
        int n = 0;
        for (List<Long> chunk : chunks(keys)) {
            n += execute("DELETE FROM " + t.getTableName() + " WHERE " + t.getKeyColumn() + " IN (" + marks(chunk.size()) + ")",
                    new ArrayList<>(chunk));
        }
        return n;
    }

    /** 给一批行设字段值（操作的效果），返回更新的行数 */
    public static int setValues(DynamicObjectType t, Collection<?> ids, Map<String, Object> fieldValues) {
        synchronized (LOCK) {
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            for (Map.Entry<String, Object> e : fieldValues.entrySet()) {
                String key = DynamicObjectType.key(e.getKey());
                cols.add(column(t, key) + " = ?");
                vals.add(dbValue(t, key, e.getValue()));
            }
            int n = 0;
            for (List<Long> chunk : chunks(toLongs(ids))) {
                List<Object> args = new ArrayList<>(vals);
                args.addAll(chunk);
                n += execute("UPDATE " + t.getTableName() + " SET " + String.join(", ", cols) + " WHERE " + t.getKeyColumn()
                        + " IN (" + marks(chunk.size()) + ")", args);
            }
            return n;
        }
    }

    /** 深拷贝（分录行一并拷贝）；clearPk 时新对象与各行的主键清零，保存时重新取号 */
    public static DynamicObject copy(DynamicObject src, boolean clearPk) {
        DynamicObjectType t = src.getDataEntityType();
        if (src.fromDb) {
            for (DynamicObjectType e : t.getEntryTypes()) {
                src.getDynamicObjectCollection(e.getName());
            }
        }
        DynamicObject dst = t.createInstance();
        for (Map.Entry<String, Object> e : src.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.rowType, dst);
                for (DynamicObject row : from) {
                    to.add(copy(row, clearPk));
                }
                v = to;
            }
            dst.values.put(e.getKey(), v);
        }
        if (clearPk) {
            dst.values.put("id", 0L);
            dst.values.remove("parentid");
        } else {
            dst.fromDb = src.fromDb;
        }
        dst.dirty.addAll(src.dirty);
        return dst;
    }

    // ---------------------------------------------------------------- 工具

    /** 属性对应的列；不是字段的（分录集合、查询别名）为 null */
    private static String column(DynamicObjectType t, String key) {
        if (key.equals("id")) {
            return t.getKeyColumn();
        }
        if (t.isEntry() && key.equals("parentid")) {
            return t.getParentColumn();
        }
        if (t.isEntry() && key.equals("seq")) {
            return "fseq";
        }
        Prop p = t.getProperty(key);
        return p == null ? null : p.getColumn();
    }

    /** 写库的值：空值写列的默认值（日期为 NULL） */
    private static Object dbValue(DynamicObjectType t, String key, Object v) {
        Prop p = t.getProperty(key);
        String type = p != null ? p.getType() : key.equals("seq") ? "int" : "long";
        v = DynamicObject.convert(p, key, v);
        if (v instanceof DynamicObject) {
            v = DynamicObject.toLong(((DynamicObject) v).getPkValue());
        }
        if (v == null) {
            switch (type) {
                case "string":
                    return "";
                case "long":
                case "ref":
                    return 0L;
                case "int":
                    return 0;
                case "decimal":
                    return BigDecimal.ZERO;
                case "boolean":
                    return Boolean.FALSE;
                default:
                    return null;
            }
        }
        if (v instanceof Date && "string".equals(type)) {
            return v.toString();
        }
        return v;
    }

    private static Object jdbcValue(Object v) {
        return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
    }

    private static List<Long> ids(DynamicObjectType t, String column, List<Long> values) {
        List<Long> out = new ArrayList<>();
        for (List<Long> chunk : chunks(values)) {
            String sql = "SELECT " + t.getKeyColumn() + " FROM " + t.getTableName() + " WHERE " + column + " IN (" + marks(chunk.size()) + ")";
            try (PreparedStatement ps = conn().prepareStatement(sql)) {
                for (int i = 0; i < chunk.size(); i++) {
                    ps.setLong(i + 1, chunk.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(rs.getLong(1));
                    }
                }
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
        return out;
    }

    private static int execute(String sql, List<Object> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, jdbcValue(params.get(i)));
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    private static List<Long> toLongs(Collection<?> ids) {
        List<Long> out = new ArrayList<>();
        for (Object id : ids) {
            if (id != null) {
                out.add(DynamicObject.toLong(id));
            }
        }
        return out;
    }

    private static List<List<Long>> chunks(List<Long> keys) {
        List<List<Long>> out = new ArrayList<>();
        for (int i = 0; i < keys.size(); i += 500) {
            out.add(keys.subList(i, Math.min(keys.size(), i + 500)));
        }
        return out;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    private static RuntimeException fail(String what, SQLException e) {
        return new IllegalStateException(what + "：" + e.getMessage(), e);
    }
}
