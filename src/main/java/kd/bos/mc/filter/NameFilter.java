package kd.bos.mc.filter;

import org.apache.tools.zip.ZipEntry;

/**
 * Refuses entry names that would be written outside the target folder: empty names, absolute
 * paths (/a, \a, C:a) and names with a ".." segment (a/../../b). Names such as a..b.txt pass.
 */
public class NameFilter implements ZipFileFilter {
    @Override
    public boolean doFilter(ZipEntry entry) {
        String name = entry.getName();
        if (name == null || name.isEmpty()) {
            return false;
        }
        if (name.startsWith("/") || name.startsWith("\\") || name.matches("^[A-Za-z]:.*")) {
            return false;
        }
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
}
