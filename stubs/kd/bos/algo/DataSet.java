/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** The rows of a query, read when it ran; iterate once with hasNext/next. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> names;
    private final List<Row> rows;
    private int pos;

    public DataSet(List<String> names, List<Row> rows) {
        this.names = names;
        this.rows = rows;
    }

    public List<String> getFieldNames() {
        return names;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(pos++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The remaining rows sorted by the given fields, each optionally followed by " desc". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Row> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        Comparator<Row> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            Comparator<Row> c = Comparator.comparing(r -> (Comparable) r.get(p[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            cmp = cmp.thenComparing(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        Collections.sort(rest, cmp);
        return new DataSet(names, rest);
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
