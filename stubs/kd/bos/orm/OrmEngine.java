/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DB;
import kd.bos.db.DBStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The work behind ORM and the service helpers: entities read and written on the tables the
 * metadata names, filters and field paths turned into SQL joins.
 */
public final class OrmEngine {
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)$");

    private OrmEngine() {
    }

    public static DynamicObjectType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** SQL being built over one entity: FROM with the joins that field paths need, and parameters. */
    static final class Sql {
        final DynamicObjectType root;
        final StringBuilder from = new StringBuilder();
        final Map<String, String> joins = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Sql(DynamicObjectType root) {
            this.root = root;
            from.append(root.getTableName()).append(" t0");
        }

        /**
         * A select item: as column(), but a multi-valued field alone gives its owner's id, the key
         * of its rows in the multi-valued table.
         */
        String selected(String path) {
            String[] parts = path.trim().toLowerCase().split("\\.");
            Prop p = root.getProp(parts[parts.length - 1]);
            if (parts.length == 1 && p != null && p.kind == Kind.MULTI) {
                return "t0." + root.getPkColumn();
            }
            return column(path);
        }

        String column(String path) {
            String[] parts = path.trim().toLowerCase().split("\\.");
            DynamicObjectType cur = root;
            String alias = "t0";
            String prefix = "";
            int first = parts.length > 1 && parts[0].equals(root.getName()) && root.getProp(parts[0]) == null ? 1 : 0;
            for (int i = first; i < parts.length; i++) {
                String part = parts[i];
                Prop p = cur.getProp(part);
                if (p == null && part.endsWith("_id")) {
                    p = cur.getProp(part.substring(0, part.length() - 3));
                    if (p != null && p.kind != Kind.REF) {
                        p = null;
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException("entity " + root.getName() + " has no field " + path + " (see mc-schema.sql)");
                }
                boolean last = i == parts.length - 1;
                if (last && (p.kind == Kind.SIMPLE || p.kind == Kind.REF)) {
                    return alias + "." + p.column;
                }
                prefix = prefix + "." + p.name;
                String next = joins.get(prefix);
                DynamicObjectType nextType = p.kind == Kind.REF ? type(p.refEntity) : p.childType;
                if (next == null) {
                    next = "t" + (joins.size() + 1);
                    joins.put(prefix, next);
                    if (p.kind == Kind.REF) {
                        from.append(" LEFT JOIN ").append(nextType.getTableName()).append(' ').append(next)
                                .append(" ON ").append(next).append(".FID = ").append(alias).append('.').append(p.column);
                    } else {
                        from.append(" LEFT JOIN ").append(nextType.getTableName()).append(' ').append(next)
                                .append(" ON ").append(next).append('.').append(nextType.getParentColumn())
                                .append(" = ").append(alias).append('.').append(cur.getPkColumn());
                    }
                }
                if (last) {
                    return next + "." + (p.kind == Kind.MULTI ? "FBASEDATAID" : nextType.getPkColumn());
                }
                cur = nextType;
                alias = next;
            }
            throw new IllegalArgumentException(path);
        }

        String where(QFilter[] filters) {
            StringBuilder sb = new StringBuilder();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(condition(f));
                    }
                }
            }
            return sb.toString();
        }

        String condition(QFilter f) {
            StringBuilder sb = new StringBuilder("(").append(single(f));
            for (Object[] n : f.getNests()) {
                sb.insert(0, "(").append(") ").append(n[0]).append(' ').append(condition((QFilter) n[1]));
            }
            return sb.append(')').toString();
        }

        private String single(QFilter f) {
            String col = column(f.getProperty());
            String cp = f.getCP();
            switch (cp) {
                case "is null":
                    return col + " IS NULL";
                case "is not null":
                    return col + " IS NOT NULL";
                case "in":
                case "not in":
                    List<Object> vs = values(f.getValue());
                    if (vs.isEmpty()) {
                        return "in".equals(cp) ? "1=0" : "1=1";
                    }
                    StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                    for (int i = 0; i < vs.size(); i++) {
                        sb.append(i == 0 ? "?" : ",?");
                        params.add(param(vs.get(i)));
                    }
                    return sb.append(')').toString();
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "like":
                case "not like":
                    params.add(param(f.getValue()));
                    return col + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
                default:
                    throw new IllegalArgumentException("operator not supported: " + cp);
            }
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String item : orderBy.split(",")) {
                String[] p = item.trim().split("\\s+");
                sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(column(p[0]));
                if (p.length > 1) {
                    sb.append("desc".equalsIgnoreCase(p[1]) ? " DESC" : " ASC");
                }
            }
            return sb.toString();
        }
    }

    static List<Object> values(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    /** A value as stored: a referenced entity by its id, texts and dates in SQL form. */
    static Object param(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character || v instanceof LocaleString || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    private static List<String> splitFields(String fields) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char ch : fields.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            }
            if (ch == ',' && !quoted) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /** Plain rows of the selected field paths ("a.b as c", or a quoted constant "as" a name). */
    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        Sql sql = new Sql(type(entity));
        StringBuilder select = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (String item : splitFields(selectFields)) {
            Matcher m = ALIAS.matcher(item);
            String expr = m.matches() ? m.group(1).trim() : item;
            String name = m.matches() ? m.group(2) : item;
            boolean constant = expr.startsWith("'") || Character.isDigit(expr.charAt(0));
            select.append(select.length() == 0 ? "" : ", ").append(constant ? expr : sql.selected(expr))
                    .append(" AS C").append(names.size());
            names.add(name);
        }
        String where = sql.where(filters);
        String order = sql.orderBy(orderBy);
        String text = "SELECT " + select + " FROM " + sql.from + where + order
                + (limit > 0 ? " LIMIT " + limit : "") + (start > 0 ? " OFFSET " + start : "");
        return DBStore.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(text)) {
                for (int i = 0; i < sql.params.size(); i++) {
                    ps.setObject(i + 1, sql.params.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    List<Row> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] v = new Object[names.size()];
                        for (int i = 0; i < v.length; i++) {
                            v[i] = DB.value(rs.getObject(i + 1));
                        }
                        rows.add(new Row(names, v));
                    }
                    return new DataSet(names, rows);
                }
            }
        });
    }

    public static DynamicObjectCollection toPlain(DataSet ds) {
        DynamicObjectType plain = new DynamicObjectType("plain");
        DynamicObjectCollection out = new DynamicObjectCollection(plain);
        List<String> names = ds.getFieldNames();
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject o = new DynamicObject(plain);
            for (int i = 0; i < names.size(); i++) {
                o.set(names.get(i), r.get(i));
            }
            out.add(o);
        }
        return out;
    }

    public static List<Object> ids(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType t = type(entity);
        Sql sql = new Sql(t);
        String where = sql.where(filters);
        String text = "SELECT t0.FID FROM " + sql.from + where + sql.orderBy(orderBy);
        return DBStore.with(c -> {
            Set<Object> ids = new LinkedHashSet<>();
            try (PreparedStatement ps = c.prepareStatement(text)) {
                for (int i = 0; i < sql.params.size(); i++) {
                    ps.setObject(i + 1, sql.params.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getObject(1));
                    }
                }
            }
            return new ArrayList<>(ids);
        });
    }

    public static int count(String entity, QFilter[] filters) {
        return ids(entity, filters, null).size();
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids(entity, filters, orderBy)) {
            DynamicObject o = loadById(entity, id);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadMap(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, filters, null)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadMap(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = loadById(entity, pk);
            if (o != null) {
                out.put(o.getPkValue(), o);
            }
        }
        return out;
    }

    static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            return ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) pk).trim());
        }
        return pk;
    }

    /** The entity of that id with its fields, entries and multi-valued references, or null. */
    public static DynamicObject loadById(String entity, Object pk) {
        DynamicObjectType t = type(entity);
        Object id = key(pk);
        if (id == null) {
            return null;
        }
        return DBStore.with(c -> {
            List<DynamicObject> rows = readRows(c, t, "SELECT * FROM " + t.getTableName() + " WHERE FID = ?", id);
            if (rows.isEmpty()) {
                return null;
            }
            DynamicObject o = rows.get(0);
            for (Prop p : t.getProps()) {
                if (p.kind == Kind.ENTRY || p.kind == Kind.MULTI) {
                    DynamicObjectCollection coll = o.getDynamicObjectCollection(p.name);
                    coll.clear();
                    coll.addAll(readRows(c, p.childType, "SELECT * FROM " + p.childType.getTableName() + " WHERE FID = ? ORDER BY "
                            + (p.kind == Kind.ENTRY ? "FSEQ, FENTRYID" : "FPKID"), id));
                }
            }
            return o;
        });
    }

    private static List<DynamicObject> readRows(Connection c, DynamicObjectType t, String sql, Object id) throws Exception {
        List<DynamicObject> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    for (Prop p : t.getProps()) {
                        if (p.column != null) {
                            o.set(p.name, DB.value(rs.getObject(p.column)));
                        }
                    }
                    o.getDataEntityState().setFromDatabase(true);
                    out.add(o);
                }
            }
        }
        return out;
    }

    public static DynamicObject loadRef(String entity, Object id) {
        Object key = key(id);
        if (key == null || (key instanceof Number && ((Number) key).longValue() == 0L)) {
            return null;
        }
        return loadById(entity, key);
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    /** Inserts or updates each entity (new ids where none is set) and rewrites its entries. */
    public static void save(DynamicObject[] objects) {
        DBStore.atomic(c -> {
            for (DynamicObject o : objects) {
                saveOne(c, o);
            }
            return null;
        });
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || id.toString().trim().isEmpty();
    }

    private static void saveOne(Connection c, DynamicObject o) throws Exception {
        DynamicObjectType t = o.getDynamicObjectType();
        Object id = o.getPkValue();
        boolean exists = false;
        if (isEmptyId(id)) {
            id = DB.genLongId(t.getTableName());
            o.set("id", id);
        } else {
            id = key(id);
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + t.getTableName() + " WHERE FID = ?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
        }
        writeRow(c, t, o, exists, null);
        for (Prop p : t.getProps()) {
            if ((p.kind == Kind.ENTRY || p.kind == Kind.MULTI) && o.hasValue(p.name)) {
                DynamicObjectType ct = p.childType;
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + ct.getTableName() + " WHERE FID = ?")) {
                    ps.setObject(1, id);
                    ps.executeUpdate();
                }
                int seq = 0;
                for (DynamicObject child : o.getDynamicObjectCollection(p.name)) {
                    if (isEmptyId(child.getPkValue())) {
                        child.set("id", DB.genLongId(ct.getTableName()));
                    }
                    seq++;
                    if (p.kind == Kind.ENTRY && child.getRaw("seq") == null) {
                        child.set("seq", seq);
                    }
                    writeRow(c, ct, child, false, id);
                }
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void writeRow(Connection c, DynamicObjectType t, DynamicObject o, boolean update, Object parentId) throws Exception {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Prop p : t.getProps()) {
            if (p.column != null && !"id".equals(p.name) && o.hasValue(p.name)) {
                cols.add(p.column);
                vals.add(param(o.getRaw(p.name)));
            }
        }
        if (parentId != null) {
            cols.add(t.getParentColumn());
            vals.add(parentId);
        }
        String sql;
        if (update) {
            if (cols.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder("UPDATE " + t.getTableName() + " SET ");
            for (int i = 0; i < cols.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            sql = sb.append(" WHERE ").append(t.getPkColumn()).append(" = ?").toString();
        } else {
            cols.add(0, t.getPkColumn());
            sql = "INSERT INTO " + t.getTableName() + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        }
        Object id = key(o.getPkValue());
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            int i = 1;
            if (!update) {
                ps.setObject(i++, id);
            }
            for (Object v : vals) {
                ps.setObject(i++, v);
            }
            if (update) {
                ps.setObject(i, id);
            }
            ps.executeUpdate();
        }
    }

    /** Deletes the matching entities with their entries; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType t = type(entity);
        List<Object> ids = ids(entity, filters, null);
        if (ids.isEmpty()) {
            return 0;
        }
        return DBStore.atomic(c -> {
            for (Object id : ids) {
                for (Prop p : t.getProps()) {
                    if (p.childType != null) {
                        exec(c, "DELETE FROM " + p.childType.getTableName() + " WHERE FID = ?", id);
                    }
                }
                exec(c, "DELETE FROM " + t.getTableName() + " WHERE FID = ?", id);
            }
            return ids.size();
        });
    }

    private static void exec(Connection c, String sql, Object id) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, id);
            ps.executeUpdate();
        }
    }

}
