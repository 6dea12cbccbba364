/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.orm.OrmEngine;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A data entity: field values by name (case ignored). A reference field holds the referenced
 * entity's id until it is read, then the entity loaded from the database; "f_id" reads the id of
 * reference f. Fields the entity's type does not have are refused, as on the platform.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (Prop p : type.getProps()) {
                if (p.kind == Kind.ENTRY || p.kind == Kind.MULTI) {
                    values.put(p.name, new DynamicObjectCollection(p.childType));
                }
            }
        }
    }

    private Prop prop(String name) {
        Prop p = type == null ? null : type.getProp(name);
        if (p == null && type != null && type.getTableName() == null) {
            p = new Prop(name.toLowerCase(), null, Kind.SIMPLE, null, null);
            type.addProp(p);
        }
        if (p == null) {
            throw new IllegalArgumentException("entity " + (type == null ? "?" : type.getName()) + " has no field " + name
                    + " (see mc-schema.sql)");
        }
        return p;
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (key.endsWith("_id") && type != null && type.getProp(key) == null) {
            Prop ref = type.getProp(key.substring(0, key.length() - 3));
            if (ref != null && ref.kind == Kind.REF) {
                Object v = values.get(ref.name);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        Prop p = prop(name);
        Object v = values.get(p.name);
        if (p.kind == Kind.REF && v != null && !(v instanceof DynamicObject)) {
            v = OrmEngine.loadRef(p.refEntity, v);
            values.put(p.name, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        values.put(prop(name).name, value);
    }

    /** The stored value without loading a reference (its id, or the entity set). */
    public Object getRaw(String name) {
        return values.get(prop(name).name);
    }

    public boolean hasValue(String name) {
        return values.containsKey(name.toLowerCase());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return type == null || type.getProp("id") == null ? null : values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
