package kd.bos.mc.filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.zip.ZipEntry;

/**
 * Runs the added filters on one zip entry in the order they were added; the entry passes only
 * when every filter passes it, and the first refusal ends the run.
 */
public class ZipFileFilterChain {
    private final ZipEntry entry;
    private final List<ZipFileFilter> filters = new ArrayList<>();

    public ZipFileFilterChain(ZipEntry entry) {
        this.entry = entry;
    }

    public void add(ZipFileFilter filter) {
        filters.add(filter);
    }

    public boolean doFilter() {
        for (ZipFileFilter filter : filters) {
            if (!filter.doFilter(entry)) {
                return false;
            }
        }
        return true;
    }
}
