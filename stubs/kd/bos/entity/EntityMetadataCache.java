/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.entity;

import kd.bos.db.DBStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entity metadata read off the tables that mc-schema.sql creates, by the convention written at
 * the top of that file: entity mc_xxx is table T_MC_XXX with key FID; field f is column F&lt;F&gt;;
 * a reference field f is column F&lt;F&gt;ID with the remark 'ref:&lt;entity&gt;'; a column remark
 * 'field:&lt;name&gt;' gives a field another name than its column's; a table remark
 * 'entity:&lt;name&gt;' names a main table, 'entry:&lt;entity&gt;.&lt;field&gt;' an entry table
 * (key FENTRYID, owner FID, order FSEQ) and 'multi:&lt;entity&gt;.&lt;field&gt;:&lt;entity&gt;' a
 * multi-valued reference table (key FPKID, owner FID, value FBASEDATAID).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return CACHE.computeIfAbsent(entityName.toLowerCase(), EntityMetadataCache::build);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        return build(entityName.toLowerCase());
    }

    public static void removeDataEntityTypeLocalCache(String entityName) {
        CACHE.remove(entityName.toLowerCase());
    }

    private static final class Column {
        final String name;
        final String remark;

        Column(String name, String remark) {
            this.name = name;
            this.remark = remark == null ? "" : remark;
        }
    }

    private static MainEntityType build(String entity) {
        Map<String, String> tables = new LinkedHashMap<>();
        Map<String, List<Column>> columns = new LinkedHashMap<>();
        DBStore.with(c -> {
            try (Statement st = c.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA()")) {
                    while (rs.next()) {
                        tables.put(rs.getString(1).toUpperCase(), rs.getString(2) == null ? "" : rs.getString(2).trim());
                    }
                }
                try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME, REMARKS FROM INFORMATION_SCHEMA.COLUMNS "
                        + "WHERE TABLE_SCHEMA = SCHEMA() ORDER BY TABLE_NAME, ORDINAL_POSITION")) {
                    while (rs.next()) {
                        columns.computeIfAbsent(rs.getString(1).toUpperCase(), k -> new ArrayList<>())
                                .add(new Column(rs.getString(2).toUpperCase(), rs.getString(3)));
                    }
                }
            }
            return null;
        });
        String main = null;
        for (Map.Entry<String, String> t : tables.entrySet()) {
            if (t.getValue().equalsIgnoreCase("entity:" + entity)) {
                main = t.getKey();
            }
        }
        if (main == null && tables.containsKey("T_" + entity.toUpperCase())) {
            main = "T_" + entity.toUpperCase();
        }
        if (main == null) {
            throw new IllegalArgumentException("unknown entity " + entity + ": no table for it in mc-schema.sql");
        }
        MainEntityType type = new MainEntityType(entity, main);
        addColumns(type, columns.get(main), "FID");
        for (Map.Entry<String, String> t : tables.entrySet()) {
            String[] remark = t.getValue().split(":");
            if (remark.length < 2 || !remark[1].toLowerCase().startsWith(entity + ".")) {
                continue;
            }
            String field = remark[1].substring(entity.length() + 1).toLowerCase();
            if ("entry".equalsIgnoreCase(remark[0])) {
                DynamicObjectType child = new DynamicObjectType(field, t.getKey(), "FENTRYID", "FID");
                addColumns(child, columns.get(t.getKey()), "FENTRYID", "FID", "FSEQ");
                child.addProp(new Prop("seq", "FSEQ", Kind.SIMPLE, null, null));
                type.addProp(new Prop(field, null, Kind.ENTRY, null, child));
            } else if ("multi".equalsIgnoreCase(remark[0]) && remark.length > 2) {
                DynamicObjectType child = new DynamicObjectType(field, t.getKey(), "FPKID", "FID");
                child.addProp(new Prop("id", "FPKID", Kind.SIMPLE, null, null));
                child.addProp(new Prop("fbasedataid", "FBASEDATAID", Kind.REF, remark[2].trim(), null));
                type.addProp(new Prop(field, null, Kind.MULTI, remark[2].trim(), child));
            }
        }
        return type;
    }

    private static void addColumns(DynamicObjectType type, List<Column> cols, String pk, String... skip) {
        type.addProp(new Prop("id", pk, Kind.SIMPLE, null, null));
        outer:
        for (Column col : cols) {
            if (col.name.equals(pk)) {
                continue;
            }
            for (String s : skip) {
                if (col.name.equals(s)) {
                    continue outer;
                }
            }
            String field = col.name.startsWith("F") ? col.name.substring(1).toLowerCase() : col.name.toLowerCase();
            String ref = null;
            for (String r : col.remark.split(";")) {
                String[] kv = r.split(":", 2);
                if (kv.length == 2 && "ref".equalsIgnoreCase(kv[0].trim())) {
                    ref = kv[1].trim();
                    field = field.endsWith("id") ? field.substring(0, field.length() - 2) : field;
                }
            }
            for (String r : col.remark.split(";")) {
                String[] kv = r.split(":", 2);
                if (kv.length == 2 && "field".equalsIgnoreCase(kv[0].trim())) {
                    field = kv[1].trim().toLowerCase();
                }
            }
            type.addProp(new Prop(field, col.name, ref == null ? Kind.SIMPLE : Kind.REF, ref, null));
        }
    }
}
