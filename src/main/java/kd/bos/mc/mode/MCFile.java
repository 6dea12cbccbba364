package kd.bos.mc.mode;

import java.io.File;

/**
 * A file of the console named by a path. A path with a ".." segment is refused, so a name built
 * from outside input (a zip entry) cannot climb out of the folder it is put under. isFile tells
 * whether the path names a file (the default) or a folder; both are checked alike.
 */
public class MCFile {
    private final File file;

    public MCFile(String path) {
        this(path, true);
    }

    public MCFile(String path, boolean isFile) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("illegal path: " + path);
            }
        }
        this.file = new File(path);
    }

    public File getFile() {
        return file;
    }
}
