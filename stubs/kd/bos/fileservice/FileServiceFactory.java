/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The attachment file service of this stand-in keeps files under the folder of the setting
 * mc.fileservice.dir (default: mc-fileservice in the temp folder), at the item's path.
 */
public class FileServiceFactory {
    public static final String ROOT_DIR = "mc.fileservice.dir";

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new LocalFileService();
    }

    private static class LocalFileService implements FileService {
        private Path resolve(String path) {
            Path root = Paths.get(System.getProperty(ROOT_DIR,
                    System.getProperty("java.io.tmpdir") + File.separator + "mc-fileservice")).toAbsolutePath().normalize();
            Path target = root.resolve(path.replace('\\', '/').replaceAll("^[A-Za-z]:", "").replaceAll("^/+", "")).normalize();
            if (!target.startsWith(root) || target.equals(root)) {
                throw new IllegalArgumentException("illegal file path: " + path);
            }
            return target;
        }

        @Override
        public String upload(FileItem item) {
            Path target = resolve(item.getPath());
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return item.getPath();
        }

        @Override
        public void delete(String path) {
            try {
                Files.deleteIfExists(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
