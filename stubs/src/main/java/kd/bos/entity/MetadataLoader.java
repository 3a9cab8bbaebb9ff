/*
 * 平台替身的内部部件（平台本身没有这个类）：读入实体元数据并建表。
 * 类路径上每个 metadata 目录（磁盘目录或 jar 里的条目）下的 *.json 是实体元数据，*.sql 是预置数据脚本。
 * 元数据只解析一次并留在内存里给 ORM 用；install 在数据库首次打开（以及 reset 之后）时由 kd.bos.db.Database 调用：
 * 按命名规则建出全部表（已有的表只补缺少的列，列带默认值：数字 0、文本 ''、布尔 FALSE、日期 NULL），
 * 然后按文件名顺序执行全部 *.sql（只在原本没有表的新库上执行，再次打开的文件库不重复写预置数据）。同名实体以文件名靠后的为准。
 * json 格式：{"entities": {"<实体>": {"table", "class", "fields": {"x": "类型" 或 {"type", "column"}},
 * "entries": {"<分录>": {"table", "class", "fields", "entries"}}, "operations": [{"key", "set"}]}}}。
 * 类型：long、int、string、decimal、date、boolean、ref:<实体>。
 * 缺省表名：实体 t_<实体>；分录 t_<实体>_<分录>。
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.h2.tools.RunScript;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;

public final class MetadataLoader {

    private static Map<String, MainEntityType> entities;
    private static Map<String, DynamicObjectType> byClass;
    /** 预置脚本：文件名 → 内容 */
    private static Map<String, String> scripts;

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
            for (MainEntityType main : entities.values()) {
                for (DynamicObjectType t : main.getAllTypes()) {
                    createTable(st, t);
                }
            }
            if (!fresh) {
                return;
            }
            for (String script : scripts.values()) {
                RunScript.execute(conn, new StringReader(script));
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
        return load().get(DynamicObjectType.key(entityName));
    }

    /** 元数据中 "class" 为该类的实体或分录类型；没有为 null */
    public static DynamicObjectType getTypeByClass(String className) {
        load();
        return byClass.get(className);
    }

    // ---------------------------------------------------------------- 解析

    private static synchronized Map<String, MainEntityType> load() {
        if (entities == null) {
            Map<String, String> jsons = new TreeMap<>();
            Map<String, String> sqls = new TreeMap<>();
            readResources(jsons, sqls);
            Map<String, MainEntityType> ents = new LinkedHashMap<>();
            Map<String, DynamicObjectType> classes = new HashMap<>();
            for (String json : jsons.values()) {
                JSONObject defs = JSON.parseObject(json, Feature.OrderedField).getJSONObject("entities");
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

    private static void fill(DynamicObjectType t, JSONObject def, String defaultTable, String entityName,
            Map<String, DynamicObjectType> classes) {
        String table = def.getString("table");
        t.setTableName(table == null ? defaultTable : table);
        String cls = def.getString("class");
        if (cls != null) {
            t.setClassName(cls);
            classes.put(cls, t);
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String fieldName : fields.keySet()) {
                Object spec = fields.get(fieldName);
                String type;
                String column = null;
                if (spec instanceof Map) {
                    JSONObject o = fields.getJSONObject(fieldName);
                    type = o.getString("type");
                    column = o.getString("column");
                } else {
                    type = (String) spec;
                }
                String ref = null;
                if (type.startsWith("ref:")) {
                    ref = type.substring(4);
                    type = "ref";
                }
                if (column == null) {
                    column = "f" + fieldName + ("ref".equals(type) ? "id" : "");
                }
                t.addProperty(new Prop(fieldName, type, ref, column));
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

    // ---------------------------------------------------------------- 建表

    private static void createTable(Statement st, DynamicObjectType t) throws SQLException {
        String table = t.getTableName();
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + t.getKeyColumn() + " BIGINT NOT NULL PRIMARY KEY)");
        if (t.isEntry()) {
            addColumn(st, table, t.getParentColumn(), "BIGINT DEFAULT 0");
            addColumn(st, table, "fseq", "INT DEFAULT 0");
        }
        for (Prop p : t.getProperties()) {
            addColumn(st, table, p.getColumn(), sqlType(p.getType()));
        }
    }

    private static void addColumn(Statement st, String table, String column, String type) throws SQLException {
        st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + type);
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

    // ---------------------------------------------------------------- 类路径资源

    private static void readResources(Map<String, String> jsons, Map<String, String> sqls) {
        try {
            Enumeration<URL> urls = MetadataLoader.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    for (File f : new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles()) {
                        try (InputStream in = new java.io.FileInputStream(f)) {
                            put(f.getName(), read(in), jsons, sqls);
                        }
                    }
                } else {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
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

    private static void put(String fileName, String text, Map<String, String> jsons, Map<String, String> sqls) {
        (fileName.endsWith(".json") ? jsons : sqls).put(fileName, text);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
