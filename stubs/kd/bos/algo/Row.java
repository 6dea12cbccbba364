/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.algo;

import java.util.Date;
import java.util.List;

/** One row of a {@link DataSet}; fields are found by name regardless of case, or by index. */
public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    private int index(String field) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + names);
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[index(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

}
