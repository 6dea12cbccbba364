package kd.bos.mc.filter;

import org.apache.tools.zip.ZipEntry;

/**
 * Refuses an entry whose unpacked size is over the attachment size cap, the system property
 * attachmentServer.maxFileSize that CustomPropStarter sets (4294967295 bytes when unset). An entry
 * of unknown size (-1) passes.
 */
public class FileSizeFilter implements ZipFileFilter {
    public static final String MAX_FILE_SIZE = "attachmentServer.maxFileSize";
    private static final String DEFAULT_MAX_FILE_SIZE = "4294967295";

    @Override
    public boolean doFilter(ZipEntry entry) {
        long max = Long.parseLong(System.getProperty(MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE).trim());
        return entry.getSize() <= max;
    }
}
