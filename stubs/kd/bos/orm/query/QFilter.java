/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition "property cp value" on an entity's field path ("name", "cluster.id",
 * "entryentity.value", "tenants.fbasedataid"), joined to others with and/or from left to right.
 * Operators: =, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, in, not in, like, not like, is null, is not null.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined filters as {"AND"|"OR", QFilter} pairs, in order. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.insert(0, "(").append(") ").append(n[0]).append(" (").append(n[1]).append(")");
        }
        return sb.toString();
    }
}
