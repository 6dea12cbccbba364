/*
 * Exercises ZipUtils.zip, patchZip and unzip on files in a fresh temp folder for each test.
 * zipOf() builds archives with chosen entries and names() reads entries back. Writing to /dev/full
 * shows that a failed zip leaves its source in place. The unzip tests check that refused names and
 * entries over the FileSizeFilter limit raise ValidateException. clean() removes the folder and
 * the size property after each test so neither leaks into the next.
 */
package kd.bos.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.mc.filter.FileSizeFilter;
import kd.bos.mc.filter.ValidateException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;

public class ZipUtilsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own temp folder.
     */
    private final File tmp = newTmp();

    private static File newTmp() {
        try {
            return Files.createTempDirectory("mc-zip").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void clean() {
        System.clearProperty(FileSizeFilter.MAX_FILE_SIZE);
        FileUtils.deleteQuietly(tmp);
    }

    private static void write(File f, String text) throws Exception {
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
    }

    /**
     * Names are sorted so the assertions do not depend on the order the entries were written in.
     */
    private static List<String> names(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            Collections.list(z.getEntries()).forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void zipThenUnzipGivesTheTreeBack() throws Exception {
        File src = new File(tmp, "a");
        write(new File(src, "b.txt"), "bee");
        write(new File(src, "c/d.txt"), "dee");
        File zip = new File(tmp, "data.zip");
        // Afterwards the source folder is gone, and entries keep its name as a prefix: a/b.txt and
        // a/c/d.txt.
        ZipUtils.zip(src, zip.getPath(), true, false, true);
        assertFalse(src.exists());
        assertEquals(java.util.Arrays.asList("a/b.txt", "a/c/d.txt"), names(zip));

        // With true, the files land under out/data, a folder named after the archive without .zip.
        ZipUtils.unzip(zip, tmp + "/out", true);
        assertEquals("dee", FileUtils.readFileToString(new File(tmp, "out/data/a/c/d.txt"), StandardCharsets.UTF_8));

        // the archive cannot be finished on a full disk: the source stays
        File empty = new File(tmp, "empty");
        empty.mkdirs();
        try {
            // Writing to /dev/full fails for lack of space, so zip throws IOException and the
            // empty folder is not deleted.
            ZipUtils.zip(empty, "/dev/full", false, false, true);
            fail();
        } catch (IOException e) {
            assertTrue(empty.exists());
        }
    }

    @Test
    public void patchZipTakesTheFolderFilesOnlyAndDeletesIt() throws Exception {
        File logs = new File(tmp, "logs");
        write(new File(logs, "a.txt"), "a");
        write(new File(logs, "sub/b.txt"), "b");
        File zip = new File(tmp, "logs.zip");
        // Only top-level files are taken: sub/b.txt is left out, and the whole folder is deleted
        // afterwards.
        ZipUtils.patchZip(logs, zip.getPath());
        assertEquals(Collections.singletonList("logs/a.txt"), names(zip));
        assertFalse(logs.exists());

        // Recreates the folder, holding only an empty subfolder, so the failing case has a source
        // to keep.
        new File(logs, "sub").mkdirs();
        try {
            ZipUtils.patchZip(logs, "/dev/full");
            fail();
        } catch (IOException e) {
            assertTrue(logs.exists());
        }
    }

    /**
     * Arguments alternate entry name and text, so their count must be even.
     */
    private File zipOf(String... nameAndText) throws Exception {
        File zip = new File(tmp, "in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void refusedNamesAndOversizeEntriesStopTheUnzip() throws Exception {
        // Parent steps, including one hidden after a subfolder, absolute paths and drive letters
        // are each refused.
        for (String bad : new String[]{"../evil.txt", "x/../../evil.txt", "/abs.txt", "C:/win.txt"}) {
            File zip = zipOf("ok.txt", "fine", bad, "evil");
            try {
                ZipUtils.unzip(zip, tmp + "/t", false);
                fail("accepted " + bad);
            } catch (ValidateException e) {
                assertEquals("压缩文件内容不合法", e.getMessage());
            }
            // ok.txt, written before the bad entry, is on disk, so the unzip stops at the bad
            // entry rather than checking every name first. Nothing lands outside the target
            // folder.
            assertTrue(new File(tmp, "t/ok.txt").exists());
            assertFalse(new File(tmp, "evil.txt").exists());
        }
        // Two dots inside a file name are not a parent step, so the entry is accepted.
        ZipUtils.unzip(zipOf("a..b.txt", "dots"), tmp + "/t", false);
        assertTrue(new File(tmp, "t/a..b.txt").exists());

        // With a limit of 4, a 4-byte entry passes, while a 5-byte one is refused and leaves no
        // file behind.
        System.setProperty(FileSizeFilter.MAX_FILE_SIZE, "4");
        ZipUtils.unzip(zipOf("four.txt", "1234"), tmp + "/s", false);
        try {
            ZipUtils.unzip(zipOf("five.txt", "12345"), tmp + "/s", false);
            fail("oversize entry accepted");
        } catch (ValidateException e) {
            assertFalse(new File(tmp, "s/five.txt").exists());
        }
    }
}
