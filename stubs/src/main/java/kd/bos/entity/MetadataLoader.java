/*
 * 平台替身的内部部件（平台本身没有这个类）：读入实体元数据并建表。
 * 类路径上每个 metadata 目录（磁盘目录或 jar 里的条目）下的 *.json 是实体元数据，*.sql 是预置数据脚本。
 * 元数据只解析一次并留在内存里给 ORM 用；install 在数据库首次打开（以及 reset 之后）时由 kd.bos.db.Database 调用：
 * 按命名规则建出全部表（已有的表只补缺少的列，列带默认值：数字 0、文本 ''、布尔 FALSE、日期 NULL），
 * 然后按文件名顺序执行全部 *.sql（只在原本没有表的新库上执行，再次打开的文件库不重复写预置数据）。同名文件只取类路径上先出现的一个；同名实体以文件名靠后的为准。
 * json 格式：{"entities": {"<实体>": {"table", "class", "fields": {"x": "类型" 或 {"type", "column"}},
 * "entries": {"<分录>": {"table", "class", "fields", "entries"}}, "operations": [{"key", "set"|"delete"}]}}}。
 * 类型：long、int、string、decimal、date、boolean、ref:<实体>（另认 text 为 string、integer 为 int）。
 * 缺省表名：实体 t_<实体>；分录 t_<实体>_<分录>。
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;

public final class MetadataLoader {

    private static volatile Map<String, MainEntityType> entities;
    private static Map<String, DynamicObjectType> byClass;
    /** 预置脚本：文件名 → 内容 */
    private static Map<String, String> scripts;

    private MetadataLoader() {
    }

    /** 建表并执行预置脚本（元数据只解析一次） */
    public static synchronized void install(Connection conn) {
        load();
        try (Statement st = conn.createStatement()) {
            // 已建过表的库（再次打开的文件库）只补表和列，预置数据已在里面，不再执行预置脚本
            boolean fresh;
            try (java.sql.ResultSet rs = st.executeQuery(
                    "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                fresh = rs.next() && rs.getLong(1) == 0;
            }
            Set<String> done = new LinkedHashSet<>();
            for (MainEntityType main : entities.values()) {
                for (DynamicObjectType t : main.getAllTypes()) {
                    createTable(st, t, done);
                }
            }
            if (!fresh) {
                return;
            }
            for (Map.Entry<String, String> script : scripts.entrySet()) {
                for (String sql : splitScript(script.getValue())) {
                    try {
                        st.execute(sql);
                    } catch (SQLException e) {
                        throw new IllegalStateException("预置脚本 " + script.getKey() + " 执行失败：" + sql + "：" + e.getMessage(), e);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("建表失败：" + e.getMessage(), e);
        }
    }

    /** 实体类型；没有元数据时抛异常 */
    public static MainEntityType getEntityType(String entityName) {
        MainEntityType t = findEntityType(entityName);
        if (t == null) {
            throw new IllegalArgumentException("实体 " + entityName + " 没有元数据（metadata/*.json）");
        }
        return t;
    }

    /** 实体类型；没有元数据时为 null */
    public static MainEntityType findEntityType(String entityName) {
        if (entityName == null) {
            return null;
        }
        return load().get(DynamicObjectType.key(entityName));
    }

    /** 元数据中 "class" 为该类的实体或分录类型；没有为 null */
    public static DynamicObjectType getTypeByClass(String className) {
        load();
        return byClass.get(className);
    }

    // ---------------------------------------------------------------- 解析

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> m = entities;
        if (m != null) {
            return m;
        }
        synchronized (MetadataLoader.class) {
            if (entities == null) {
                Map<String, String> jsons = new TreeMap<>();
                Map<String, String> sqls = new TreeMap<>();
                readResources(jsons, sqls);
                Map<String, MainEntityType> ents = new LinkedHashMap<>();
                Map<String, DynamicObjectType> classes = new HashMap<>();
                for (Map.Entry<String, String> file : jsons.entrySet()) {
                    JSONObject root;
                    try {
                        root = JSON.parseObject(file.getValue(), Feature.OrderedField, Feature.AllowComment);
                    } catch (RuntimeException e) {
                        throw new IllegalStateException("元数据文件 " + file.getKey() + " 不是合法的 JSON：" + e.getMessage(), e);
                    }
                    JSONObject defs = root == null ? null : root.getJSONObject("entities");
                    if (defs == null) {
                        continue;
                    }
                    for (String name : defs.keySet()) {
                        MainEntityType main = new MainEntityType(name);
                        JSONObject def = defs.getJSONObject(name);
                        fill(main, def, "t_" + name, name, classes);
                        JSONArray ops = def.getJSONArray("operations");
                        if (ops != null) {
                            List<Map<String, Object>> list = new ArrayList<>();
                            for (int i = 0; i < ops.size(); i++) {
                                list.add(new LinkedHashMap<>(ops.getJSONObject(i)));
                            }
                            main.setOperations(list);
                        }
                        ents.put(DynamicObjectType.key(name), main);
                    }
                }
                byClass = classes;
                scripts = sqls;
                entities = ents;
            }
            return entities;
        }
    }

    private static void fill(DynamicObjectType t, JSONObject def, String defaultTable, String entityName,
            Map<String, DynamicObjectType> classes) {
        String table = def.getString("table");
        t.setTableName(table == null || table.trim().isEmpty() ? defaultTable : table.trim());
        String cls = def.getString("class");
        if (cls != null && !cls.trim().isEmpty()) {
            t.setClassName(cls.trim());
            classes.put(cls.trim(), t);
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String fieldName : fields.keySet()) {
                String key = DynamicObjectType.key(fieldName);
                if (key.equals("id") || t.isEntry() && (key.equals("seq") || key.equals("parentid"))) {
                    continue; // 隐含属性
                }
                Object spec = fields.get(fieldName);
                String type;
                String column = null;
                if (spec instanceof Map) {
                    JSONObject o = fields.getJSONObject(fieldName);
                    type = o.getString("type");
                    column = o.getString("column");
                } else {
                    type = String.valueOf(spec);
                }
                type = type == null ? "string" : type.trim();
                String ref = null;
                if (type.toLowerCase().startsWith("ref:")) {
                    ref = type.substring(4).trim();
                    type = "ref";
                } else {
                    type = normType(type);
                }
                if (column == null || column.trim().isEmpty()) {
                    column = "f" + fieldName.trim() + ("ref".equals(type) ? "id" : "");
                }
                t.addProperty(new Prop(fieldName.trim(), type, ref, column.trim()));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                DynamicObjectType e = new DynamicObjectType(entryName);
                t.addEntryType(e);
                fill(e, entries.getJSONObject(entryName), "t_" + entityName + "_" + entryName, entityName, classes);
            }
        }
    }

    private static String normType(String type) {
        String s = type.toLowerCase();
        switch (s) {
            case "text":
                return "string";
            case "integer":
                return "int";
            case "bigdecimal":
                return "decimal";
            case "bool":
                return "boolean";
            case "datetime":
                return "date";
            default:
                return s;
        }
    }

    // ---------------------------------------------------------------- 建表

    private static void createTable(Statement st, DynamicObjectType t, Set<String> done) throws SQLException {
        String table = t.getTableName();
        String key = t.getKeyColumn();
        exec(st, "CREATE TABLE IF NOT EXISTS " + table + " (" + key + " BIGINT NOT NULL PRIMARY KEY)");
        if (t.isEntry()) {
            addColumn(st, table, t.getParentColumn(), "BIGINT DEFAULT 0", done);
            addColumn(st, table, "fseq", "INT DEFAULT 0", done);
        }
        for (Prop p : t.getProperties()) {
            addColumn(st, table, p.getColumn(), sqlType(p.getType()), done);
        }
    }

    private static void addColumn(Statement st, String table, String column, String type, Set<String> done)
            throws SQLException {
        String k = (table + "." + column).toUpperCase();
        if (done.add(k)) {
            exec(st, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + type);
        }
    }

    private static String sqlType(String type) {
        switch (type) {
            case "long":
            case "ref":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(28,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP DEFAULT NULL";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    private static void exec(Statement st, String sql) throws SQLException {
        try {
            st.execute(sql);
        } catch (SQLException e) {
            throw new SQLException(sql + "：" + e.getMessage(), e);
        }
    }

    /** 按语句末尾的分号切分脚本（引号内的分号、-- 注释不算） */
    static List<String> splitScript(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!quote && c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
                cur.append('\n');
                continue;
            }
            if (c == '\'') {
                quote = !quote;
            }
            if (!quote && c == ';') {
                add(out, cur);
                continue;
            }
            cur.append(c);
        }
        add(out, cur);
        return out;
    }

    private static void add(List<String> out, StringBuilder cur) {
        String s = cur.toString().trim();
        if (!s.isEmpty()) {
            out.add(s);
        }
        cur.setLength(0);
    }

    // ---------------------------------------------------------------- 类路径资源

    private static void readResources(Map<String, String> jsons, Map<String, String> sqls) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = MetadataLoader.class.getClassLoader();
            }
            Set<URL> urls = new LinkedHashSet<>();
            addAll(urls, cl.getResources("metadata"));
            addAll(urls, cl.getResources("metadata/"));
            if (cl != MetadataLoader.class.getClassLoader()) {
                addAll(urls, MetadataLoader.class.getClassLoader().getResources("metadata"));
            }
            for (URL url : urls) {
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.isFile()) {
                                try (InputStream in = new java.io.FileInputStream(f)) {
                                    put(f.getName(), read(in), jsons, sqls);
                                }
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        readJar(jar, jsons, sqls);
                    }
                }
            }
            // jar 里没有目录条目时 getResources 找不到 metadata：直接读本类所在的 jar
            java.security.CodeSource src = MetadataLoader.class.getProtectionDomain().getCodeSource();
            if (src != null && src.getLocation() != null && "file".equals(src.getLocation().getProtocol())) {
                File f = new File(URLDecoder.decode(src.getLocation().getPath(), "UTF-8"));
                if (f.isFile() && f.getName().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(f)) {
                        readJar(jar, jsons, sqls);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("读元数据失败：" + e.getMessage(), e);
        }
    }

    private static void readJar(JarFile jar, Map<String, String> jsons, Map<String, String> sqls) throws IOException {
        Enumeration<JarEntry> es = jar.entries();
        while (es.hasMoreElements()) {
            JarEntry je = es.nextElement();
            String n = je.getName();
            if (!je.isDirectory() && n.startsWith("metadata/") && n.indexOf('/', 9) < 0) {
                try (InputStream in = jar.getInputStream(je)) {
                    put(n.substring(9), read(in), jsons, sqls);
                }
            }
        }
    }

    private static void addAll(Set<URL> urls, Enumeration<URL> es) {
        while (es.hasMoreElements()) {
            urls.add(es.nextElement());
        }
    }

    /** 同名文件只取类路径上先出现的一个 */
    private static void put(String fileName, String text, Map<String, String> jsons, Map<String, String> sqls) {
        String n = fileName.toLowerCase();
        Map<String, String> target = n.endsWith(".json") ? jsons : n.endsWith(".sql") ? sqls : null;
        if (target != null && !target.containsKey(fileName)) {
            target.put(fileName, text);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }
}
