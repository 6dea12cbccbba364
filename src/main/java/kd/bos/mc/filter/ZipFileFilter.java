package kd.bos.mc.filter;

import org.apache.tools.zip.ZipEntry;

/**
 * One rule a zip entry must pass before it is unpacked.
 */
public interface ZipFileFilter {
    /**
     * @return true when the entry may be unpacked
     */
    boolean doFilter(ZipEntry entry);
}
