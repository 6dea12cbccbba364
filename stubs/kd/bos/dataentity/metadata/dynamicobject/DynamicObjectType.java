/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of an entity (or of one of its entries) and where they are stored. Built by
 * {@link kd.bos.entity.EntityMetadataCache} from the tables of the schema; a type with no table
 * describes the plain rows a query returns.
 */
public class DynamicObjectType {
    public enum Kind { SIMPLE, REF, ENTRY, MULTI }

    /** One field: its column, and for a reference the entity it points to, for a collection its type. */
    public static final class Prop {
        public final String name;
        public final String column;
        public final Kind kind;
        public final String refEntity;
        public final DynamicObjectType childType;

        public Prop(String name, String column, Kind kind, String refEntity, DynamicObjectType childType) {
            this.name = name;
            this.column = column;
            this.kind = kind;
            this.refEntity = refEntity;
            this.childType = childType;
        }
    }

    private final String name;
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private final Map<String, Prop> props = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null, null, null);
    }

    public DynamicObjectType(String name, String table, String pkColumn, String parentColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** The column of an entry or multi-valued row that holds its owner's id. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void addProp(Prop prop) {
        props.put(prop.name.toLowerCase(), prop);
    }

    public Prop getProp(String field) {
        return props.get(field.toLowerCase());
    }

    public Collection<Prop> getProps() {
        return props.values();
    }
}
