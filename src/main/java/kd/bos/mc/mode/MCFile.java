package kd.bos.mc.mode;

import java.io.File;

/**
 * A file of the console named by a path (small version by the db helper: only what the database
 * tools call; the lead's version replaces it).
 */
public class MCFile {
    private final File file;

    public MCFile(String path) {
        this.file = new File(path);
    }

    public File getFile() {
        return file;
    }
}
