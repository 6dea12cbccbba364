/*
 * Packs and unpacks zip archives on the local disk. unzip checks each entry with the name and size
 * filters and then recreates it under a target folder. zip and patchZip write entries through
 * compress and compressFile, then delete the source via deleteSrcFile unless told to keep it.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.filter.FileSizeFilter;
import kd.bos.mc.filter.NameFilter;
import kd.bos.mc.filter.ValidateException;
import kd.bos.mc.filter.ZipFileFilterChain;
import kd.bos.mc.mode.MCFile;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtils {

    private ZipUtils() {
        throw new UnsupportedOperationException("utility class");
    }

    public static void unzip(File file, String unzipFilePath, boolean includeZipFileName) throws IOException {
        if (file == null || StringUtils.isEmpty(unzipFilePath)) {
            throw new IllegalArgumentException(ResManager.loadKDString("不正确的压缩路径参数", "ZipUtils_0",
                "bos-mc-core"));
        }

        // With includeZipFileName the archive's base name becomes a subfolder, so data.zip
        // unpacked into /tmp lands in /tmp/data.
        if (includeZipFileName) {
            String fileName = file.getName();
            if (StringUtils.isNotEmpty(fileName) && fileName.lastIndexOf('.') >= 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
            unzipFilePath = unzipFilePath + File.separator + fileName;
        }

        File unzipFileDir = new MCFile(unzipFilePath).getFile();
        if (!unzipFileDir.exists() || !unzipFileDir.isDirectory()) {
            unzipFileDir.mkdirs();
        }
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<ZipEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry is validated before it is written, so a rejected entry stops the
                // unzip with ValidateException after earlier entries are already on disk.
                checkEntry(entry);
                if (entry.isDirectory()) {
                    File directory = new MCFile(unzipFilePath + "/" + entry.getName(), false).getFile();
                    directory.mkdirs();
                    continue;
                }
                File unzipPath = new MCFile(unzipFilePath + "/" + entry.getName()).getFile();
                // An entry's parent folders are created on demand, since the archive need not list
                // a directory entry before the files inside it.
                if (!unzipPath.getParentFile().exists()) {
                    unzipPath.getParentFile().mkdirs();
                }
                try (InputStream is = zipFile.getInputStream(entry);
                     OutputStream os = new FileOutputStream(unzipPath)) {
                    IOUtils.copy(is, os);
                }
            }
        }
    }

    /**
     * 压缩
     *
     * @param file               文件
     * @param zipFilePath        目标路径
     * @param keepDirStructure   是否保留目录结构
     * @param keepSrcFile        是否保留压缩后的原文件
     * @param keepRoot           是否将根目录名包含在压缩包的路径里，为true时包含
     * @throws Exception 压缩失败时抛出
     */
    public static void zip(File file, String zipFilePath, boolean keepDirStructure, boolean keepSrcFile, boolean keepRoot) throws Exception {
        // The source is deleted only after the archive is written and closed without error; a
        // failure during compression or while finishing the archive leaves it in place.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Paths.get(zipFilePath)))) {
            compress(file, out, file.getName(), keepDirStructure, keepRoot);
        }
        deleteSrcFile(keepSrcFile, file);
    }

    /**
     * 将目录下的文件（不含子目录）以“目录名/文件名”压缩，压缩后删除该目录
     */
    public static void patchZip(File file, String zipFilePath)  throws IOException{
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Paths.get(zipFilePath)))) {
            // The archive is opened before this check, so a non-directory or a directory with no
            // items produces a zip with no entries and keeps the source.
            if(!file.isDirectory()){
                return;
            }
            File[] items = file.listFiles();
            if (items == null || items.length == 0) {
                return;
            }
            String fileName = file.getName();
            for (File item : items) {
                // Subdirectories are skipped, not recursed into, and each file is named folder
                // plus separator plus file name, e.g. logs/a.txt.
                if(!item.isDirectory())
                    compressFile(out,item,fileName + File.separator + item.getName());
            }
        }
        // Once the archive is closed, the whole directory is deleted, including the
        // subdirectories that were not zipped.
        deleteSrcFile(false,file);
    }

    /**
     * 检查压缩包内文件的合法性
     *
     * @throws ValidateException 文件名或大小不合法时抛出
     */
    private static void checkEntry(ZipEntry entry) {
        ZipFileFilterChain chain = new ZipFileFilterChain(entry);
        chain.add(new NameFilter());
        chain.add(new FileSizeFilter());
        if (!chain.doFilter()) {
            throw new ValidateException(ResManager.loadKDString("压缩文件内容不合法", "ZipUtils_1",
                "bos-mc-core"));
        }
    }

    /**
     * keepRoot decides whether the top folder's name prefixes its children, and every deeper call
     * passes true. For folder a holding b.txt and c/d.txt with keepDirStructure on, keepRoot false
     * gives b.txt and c/d.txt, and keepRoot true gives a/b.txt and a/c/d.txt. With
     * keepDirStructure off, both give b.txt and d.txt.
     */
    private static void compress(File file, ZipOutputStream out, String fileName, boolean keepDirStructure, boolean keepRoot) throws IOException {
        if (file.isDirectory()) {
            File[] items = file.listFiles();
            if (items != null && items.length != 0) {
                for (File item : items) {
                    String name = item.getName();
                    String newFileName = keepDirStructure && keepRoot ? fileName + File.separator + name : name;
                    compress(item, out, newFileName, keepDirStructure, true);
                }
            } else if (keepDirStructure) {
                out.putNextEntry(new ZipEntry(fileName + File.separator));
                out.closeEntry();
            }
        } else {
            compressFile(out,file,fileName);
        }
    }

    private static void compressFile(ZipOutputStream out,File file,String fileName) throws IOException {
        byte[] buffer = new byte[2048];
        out.putNextEntry(new ZipEntry(fileName));
        try (FileInputStream input = new FileInputStream(file)) {
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.closeEntry();
        }
    }

    private static void deleteSrcFile(boolean keepSrcFile, File file) throws IOException {
        // deleteDirectory removes the folder with all its contents, while delete handles a single
        // file.
        if (!keepSrcFile) {
            if (file.isDirectory()) {
                org.apache.commons.io.FileUtils.deleteDirectory(file);
            } else {
                org.apache.commons.io.FileUtils.delete(file);
            }
        }
    }
}
