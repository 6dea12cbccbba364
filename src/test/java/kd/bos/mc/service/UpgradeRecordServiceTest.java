/*
 * Tests UpgradeRecordService, which stores patch records in mc_upgrade_records keyed by
 * environment id, product, version, patch name and type. Reading drops the records of products at
 * their installed version. Validation reports recorded patches missing from an upgrade, and
 * exportList writes a report body to the file service. Each test uses its own environment ids
 * (91xx to 94xx) so rows from other tests do not interfere.
 */
package kd.bos.mc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mc.common.entity.ErrorCode;
import org.junit.Test;

/** Backported patch records per environment in mc_upgrade_records, the check of an upgrade's patches against them, and the export. */
public class UpgradeRecordServiceTest {

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static Map<String, String> installed(String product, String version) {
        return Collections.singletonMap(product, version);
    }

    @Test
    public void addGetDelete() {
        UpgradeRecordService.addNewUpgradeRecords(9101, "A", "1.0", "p1", "app");
        UpgradeRecordService.addNewUpgradeRecords(9101, "A", "1.0", "p2", "app");
        UpgradeRecordService.addNewUpgradeRecords(9101, "B", "2.0", "p3", "app");
        UpgradeRecordService.addNewUpgradeRecords(9102, "A", "1.0", "p4", "app");
        UpgradeRecordService.addNewUpgradeRecords(9101, "C", "3.0", "p5", "rs");

        Map<Long, Set<String>> expected = new HashMap<>();
        expected.put(9101L, set("p2", "p3"));
        expected.put(9102L, set("p4"));
        // With an unrelated product installed every app record counts. 9101 has p2 but not p1
        // because a second record for the same environment, product, version and type replaced the
        // first, and p5 is missing because it has type rs.
        assertEquals(expected, UpgradeRecordService.getUpgradeRecords(Arrays.asList(9101L, 9102L), installed("Z", "9.0"), "app"));
        // With A 1.0 installed, A's record p2 is dropped and only B's p3 remains.
        assertEquals(Collections.singletonMap(9101L, set("p3")), UpgradeRecordService.getUpgradeRecords(9101, installed("A", "1.0"), "app"));

        // Deletion is limited to the given type: p2 goes, but p5 (type rs) survives, as the last
        // line shows.
        UpgradeRecordService.deleteUpgradeRecords(Collections.singletonMap(9101L, set("p2", "p5")), "app");
        expected.put(9101L, set("p3"));
        assertEquals(expected, UpgradeRecordService.getUpgradeRecords(Arrays.asList(9101L, 9102L), installed("Z", "9.0"), "app"));
        assertEquals(Collections.singletonMap(9101L, set("p5")), UpgradeRecordService.getUpgradeRecords(9101, installed("Z", "9.0"), "rs"));
    }

    @Test
    public void validateNamesTheMissingPatches() {
        UpgradeRecordService.addNewUpgradeRecords(9201, "A", "1.0", "p1", "app");
        UpgradeRecordService.addNewUpgradeRecords(9201, "B", "1.0", "p2", "app");
        Map<String, String> products = installed("Z", "9.0");
        // null means every recorded patch is in the upgrade; extra patches such as p9 are fine,
        // and an environment with no records passes.
        assertNull(UpgradeRecordService.upgradeRecordValidate(9201, products, set("p1", "p2", "p9"), "app"));
        assertNull(UpgradeRecordService.upgradeRecordValidate(9299, products, set(), "app"));
        // p2 is recorded but absent from the upgrade, so the error lists it after the header.
        ErrorCode error = UpgradeRecordService.upgradeRecordValidate(9201, products, set("p1"), "app");
        assertEquals("MC-009-001", error.getCode());
        assertEquals("检测到本次升级补丁回迁内容与环境不一致, 请确认后再进行升级：\np2", error.getMessage());
    }

    @Test
    public void validateDataCentresOneLineEach() {
        UpgradeRecordService.addNewUpgradeRecords(9301, "A", "1.0", "d1", "dc");
        UpgradeRecordService.addNewUpgradeRecords(9302, "A", "1.0", "d2", "dc");
        UpgradeRecordService.addNewUpgradeRecords(9303, "A", "1.0", "d3", "app");
        Map<String, String> products = installed("Z", "9.0");
        // The list form takes no type and checks "dc" records; 9303's "app" record is ignored even
        // with an empty patch set.
        assertNull(UpgradeRecordService.upgradeRecordValidate(Arrays.asList(9301L, 9302L), products, set("d1", "d2")));
        assertNull(UpgradeRecordService.upgradeRecordValidate(Collections.singletonList(9303L), products, set()));
        ErrorCode error = UpgradeRecordService.upgradeRecordValidate(Arrays.asList(9301L, 9302L), products, set());
        String[] parts = error.getMessage().split("：\n", 2);
        assertEquals("检测到本次升级补丁回迁内容与环境不一致, 请确认后再进行升级", parts[0]);
        // One line per data center, joined by "\n\r"; the order is not fixed, so both sides are
        // compared as sets.
        assertEquals(set("数据中心[9301]-> 安装记录：d1", "数据中心[9302]-> 安装记录：d2"), set(parts[1].split("\n\r")));
    }

    @Test
    public void exportUploadsTheListing() throws Exception {
        Path root = Files.createTempDirectory("mc-files");
        // Points the file service at a temporary directory; cleared in finally.
        System.setProperty(FileServiceFactory.ROOT_DIR, root.toString());
        try {
            // The header up to "：\n" is dropped and the rest is trimmed before being written to
            // the name plus ".txt", and the download URL for that path is returned.
            assertEquals("http://localhost/attachment/download.do?path=records-9401.txt",
                    UpgradeRecordService.exportList("records-9401", "检测到不一致：\nd1\n\rd2\n"));
            assertEquals("d1\n\rd2", new String(Files.readAllBytes(root.resolve("records-9401.txt")), "UTF-8"));
            // Without a header the whole text is written, trimmed.
            UpgradeRecordService.exportList("records-9402", " no header ");
            assertEquals("no header", new String(Files.readAllBytes(root.resolve("records-9402.txt")), "UTF-8"));
        } finally {
            System.clearProperty(FileServiceFactory.ROOT_DIR);
        }
    }
}
