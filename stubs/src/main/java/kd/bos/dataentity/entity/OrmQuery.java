/*
 * 平台替身的内部部件（平台本身没有这个类）：ORM 查询的求值。数据量小，做法直接：
 * 读出实体的全部行（kd.bos.dataentity.entity.OrmStore），按选择项、条件与排序中用到的分录展开成
 * “每个最内层分录行一行”（分录按左连接：上级没有分录行时得一行，分录的值为空），
 * 用 QFilter 过滤，按 order by 串排序（"id desc,unabsorbentry.mfgtype desc"），取前 top 行，再投影选择项。
 * 选择项：字段路径（穿过引用与分录）、常量（0、0.0、''、'2'、拼进来的数字 id），
 * 别名用 as（不分大小写）或空格；列名是别名，没有别名时是书写的路径。引用字段不带 .id 得到引用的 id。
 * 路径里写了元数据没有的属性时抛异常；穿过没有元数据的实体的路径得空值（只有 .id 可取）。
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.Expression;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MetadataLoader;
import kd.bos.orm.query.QFilter;

public final class OrmQuery {

    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final Pattern INT = Pattern.compile("-?\\d+");

    /** 查询结果：列名、行 */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private static final class Item {
        String name;
        String path;
        Object constant;
    }

    private static final class Session {
        final MainEntityType main;
        /** 分录路径（小写，如 entryentity.subentryentity）→ 分录类型；上级在前 */
        final Map<String, DynamicObjectType> entryPaths = new LinkedHashMap<>();
        final Map<DynamicObjectType, Map<Long, List<DynamicObject>>> children = new IdentityHashMap<>();
        final Map<DynamicObjectType, Map<Long, DynamicObject>> refs = new IdentityHashMap<>();

        Session(MainEntityType main) {
            this.main = main;
        }

        List<DynamicObject> children(DynamicObjectType entryType, Object parentId) {
            Map<Long, List<DynamicObject>> m = children.computeIfAbsent(entryType, OrmStore::loadAllEntries);
            List<DynamicObject> rows = m.get(DynamicObject.toLong(parentId));
            return rows == null ? Collections.emptyList() : rows;
        }

        DynamicObject ref(DynamicObjectType t, long id) {
            Map<Long, DynamicObject> m = refs.computeIfAbsent(t, k -> {
                Map<Long, DynamicObject> all = new HashMap<>();
                for (DynamicObject o : OrmStore.loadAll(k)) {
                    all.put(DynamicObject.toLong(o.getPkValue()), o);
                }
                return all;
            });
            return m.get(id);
        }
    }

    /** 按选择项查询 */
    public static Result query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Session s = new Session(MetadataLoader.getEntityType(entity));
        List<Item> items = parseSelect(s, selectFields);
        List<Map<String, DynamicObject>> ctxs = match(s, filters, orderBy, top);
        Result r = new Result();
        for (Item it : items) {
            r.names.add(it.name);
        }
        for (Map<String, DynamicObject> ctx : ctxs) {
            Object[] row = new Object[items.size()];
            for (int i = 0; i < row.length; i++) {
                Item it = items.get(i);
                row[i] = it.path != null ? resolve(s, ctx, it.path) : it.constant;
            }
            r.rows.add(row);
        }
        return r;
    }

    /** 满足条件的实体对象（整行读出，分录用到时再读），按排序去重 */
    public static List<DynamicObject> headers(String entity, QFilter[] filters, String orderBy, int top) {
        Session s = new Session(MetadataLoader.getEntityType(entity));
        Set<DynamicObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : match(s, filters, orderBy, -1)) {
            DynamicObject h = ctx.get("");
            if (seen.add(h)) {
                list.add(h);
                if (top > 0 && list.size() >= top) {
                    break;
                }
            }
        }
        return list;
    }

    /** 查询结果转成动态对象集合（值按列名存取） */
    public static DynamicObjectCollection toCollection(Result r, String entity) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection coll = new DynamicObjectCollection();
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                o.values.put(DynamicObjectType.key(r.names.get(i)), row[i]);
            }
            coll.add(o);
        }
        return coll;
    }

    // ---------------------------------------------------------------- 展开、过滤、排序

    private static List<Map<String, DynamicObject>> match(Session s, QFilter[] filters, String orderBy, int top) {
        List<QFilter> fs = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fs.add(f);
                    f.collectPaths(paths);
                }
            }
        }
        List<Object[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] ts = part.trim().split("\\s+");
                if (!ts[0].isEmpty()) {
                    orders.add(new Object[] {ts[0], ts.length > 1 && ts[1].equalsIgnoreCase("desc")});
                    paths.add(ts[0]);
                }
            }
        }
        for (String p : paths) {
            register(s, p);
        }
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        for (DynamicObject h : OrmStore.loadAll(s.main)) {
            Map<String, DynamicObject> c = new HashMap<>();
            c.put("", h);
            ctxs.add(c);
        }
        for (Map.Entry<String, DynamicObjectType> ep : s.entryPaths.entrySet()) {
            String path = ep.getKey();
            int dot = path.lastIndexOf('.');
            String parentPath = dot < 0 ? "" : path.substring(0, dot);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : ctxs) {
                DynamicObject parent = c.get(parentPath);
                List<DynamicObject> rows = parent == null ? Collections.emptyList()
                        : s.children(ep.getValue(), parent.getPkValue());
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> n = new HashMap<>(c);
                    n.put(path, null);
                    next.add(n);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> n = new HashMap<>(c);
                        n.put(path, row);
                        next.add(n);
                    }
                }
            }
            ctxs = next;
        }
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        for (Map<String, DynamicObject> c : ctxs) {
            boolean ok = true;
            for (QFilter f : fs) {
                if (!f.test(p -> resolve(s, c, p))) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(c);
            }
        }
        if (!orders.isEmpty()) {
            out.sort((a, b) -> {
                for (Object[] o : orders) {
                    String p = (String) o[0];
                    int c = Expression.compare(resolve(s, a, p), resolve(s, b, p));
                    if (c != 0) {
                        return (Boolean) o[1] ? -c : c;
                    }
                }
                return 0;
            });
        }
        if (top > 0 && out.size() > top) {
            out = new ArrayList<>(out.subList(0, top));
        }
        return out;
    }

    /** 记下路径经过的分录，并检查路径里的属性都有元数据 */
    private static void register(Session s, String path) {
        path = fullPath(s.main, path);
        checkPath(s.main, path);
        DynamicObjectType t = s.main;
        String prefix = "";
        for (String seg : DynamicObjectType.key(path).split("\\.")) {
            DynamicObjectType e = t.getEntryType(seg);
            if (e == null) {
                break;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            s.entryPaths.putIfAbsent(prefix, e);
            t = e;
        }
    }

    /** 路径在一行（各层对象）上的值；引用给 id */
    private static Object resolve(Session s, Map<String, DynamicObject> ctx, String path) {
        String[] segs = DynamicObjectType.key(fullPath(s.main, path)).split("\\.");
        DynamicObjectType t = s.main;
        DynamicObject obj = ctx.get("");
        String prefix = "";
        boolean inMain = true;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            if (inMain) {
                DynamicObjectType e = t.getEntryType(seg);
                if (e != null) {
                    prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
                    obj = ctx.get(prefix);
                    t = e;
                    if (obj == null) {
                        return null;
                    }
                    if (i == segs.length - 1) {
                        return obj.getPkValue();
                    }
                    continue;
                }
            }
            if (obj == null) {
                return null;
            }
            Object v = value(obj, seg);
            if (i == segs.length - 1) {
                return v;
            }
            Prop p = t.getProperty(seg);
            if (i + 1 == segs.length - 1 && segs[i + 1].equals("id") && p != null && (p.isRef() || "long".equals(p.getType()))) {
                return DynamicObject.toLong(v); // x.id：引用（或存 id 的长整数字段）的 id
            }
            if (p == null || !p.isRef()) {
                return null;
            }
            long id = DynamicObject.toLong(v);
            MainEntityType target = MetadataLoader.findEntityType(p.getRefEntity());
            if (id == 0L || target == null) {
                return null;
            }
            obj = s.ref(target, id);
            t = target;
            inMain = false;
        }
        return null;
    }

    private static Object value(DynamicObject obj, String key) {
        Object v = obj.values.get(key);
        if (key.equals("id")) {
            return obj.getPkValue();
        }
        if (key.equals("masterid") && (v == null || v instanceof Number && ((Number) v).longValue() == 0L)) {
            return obj.getPkValue(); // 主档 id 未填：就是自身 id
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    /** 子分录的字段可只写子分录名（"entrycost.amount"）：补上它所在的分录 */
    private static String fullPath(MainEntityType main, String path) {
        String first = DynamicObjectType.key(path).split("\\.")[0];
        if (main.getProperty(first) == null && main.getEntryType(first) == null) {
            for (DynamicObjectType entry : main.getEntryTypes()) {
                if (entry.getEntryType(first) != null) {
                    return entry.getName() + "." + path;
                }
            }
        }
        return path;
    }

    /** 属性不存在时抛异常；穿过没有元数据的实体的路径不再检查 */
    private static void checkPath(MainEntityType main, String path) {
        String[] segs = DynamicObjectType.key(path).split("\\.");
        DynamicObjectType t = main;
        boolean inMain = true;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            if (inMain && t.getEntryType(seg) != null) {
                t = t.getEntryType(seg);
                if (last) {
                    return;
                }
                continue;
            }
            if (seg.equals("id") || seg.equals("masterid") && t.getProperty(seg) == null
                    || t.isEntry() && (seg.equals("parentid") || seg.equals("seq"))) {
                if (last) {
                    return;
                }
                break;
            }
            Prop p = t.getProperty(seg);
            if (p == null) {
                throw new IllegalArgumentException("实体 " + main.getName() + " 的路径 " + path + "：" + t.getName()
                        + " 没有属性 " + seg + "（见 metadata/*.json）");
            }
            if (last || i + 1 == segs.length - 1 && segs[i + 1].equals("id") && (p.isRef() || "long".equals(p.getType()))) {
                return;
            }
            if (!p.isRef()) {
                break;
            }
            MainEntityType target = MetadataLoader.findEntityType(p.getRefEntity());
            if (target == null) {
                return;
            }
            t = target;
            inMain = false;
        }
        throw new IllegalArgumentException("实体 " + main.getName() + " 的路径 " + path + " 无法解析");
    }

    // ---------------------------------------------------------------- 选择项

    private static List<Item> parseSelect(Session s, String select) {
        List<Item> items = new ArrayList<>();
        for (String raw : Expression.splitList(select)) {
            String[] ea = Expression.splitAlias(raw);
            String text = ea[0];
            Item it = new Item();
            it.name = ea[1] != null ? ea[1] : text;
            if (PATH.matcher(text).matches()) {
                it.path = text;
                register(s, text);
            } else if (INT.matcher(text).matches()) {
                long v = Long.parseLong(text);
                it.constant = v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
            } else if (text.startsWith("'")) {
                it.constant = text.substring(1, text.length() - 1);
            } else {
                it.constant = new BigDecimal(text);
            }
            items.add(it);
        }
        return items;
    }
}
