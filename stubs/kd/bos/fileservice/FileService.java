/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.fileservice;

/** Stores uploaded files; the returned path names the stored file for later calls. */
public interface FileService {
    String upload(FileItem item);

    void delete(String path);
}
