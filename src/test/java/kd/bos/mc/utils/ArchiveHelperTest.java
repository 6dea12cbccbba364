/*
 * Tests ArchiveHelper writing the filtered rows of an entity to a JSON file in the file service,
 * then calling an upload handler with the file's url. The file service root is a temp directory
 * set through FileServiceFactory.ROOT_DIR, which lets archive() find each written file on disk.
 */
package kd.bos.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ArchiveHelperTest {
    /**
     * Maps a file service url to its file under the configured root directory.
     */
    private static File archive(String url) {
        return new File(System.getProperty(FileServiceFactory.ROOT_DIR), url);
    }

    @Test
    public void runArchivesTheRowsAndCountCountsThem() throws Exception {
        File root = Files.createTempDirectory("mc-files").toFile();
        System.setProperty(FileServiceFactory.ROOT_DIR, root.getPath());
        RequestContext.create().setAccountId("acct1");
        for (int i = 1; i <= 3; i++) {
            DB.execute(DBRoute.base, "INSERT INTO T_MC_MACHINE_ENTITY (FID, FNUMBER, FIP) VALUES (?, ?, ?)",
                    new Object[]{i, "m" + i, "127.0.0." + i});
        }
        QFilter[] twoAndUp = {new QFilter("id", ">=", 2L)};
        // Ids 1 to 3 were inserted, so the filter id >= 2 matches 2 and 3.
        assertEquals(2, ArchiveHelper.count("mc_machine_entity", twoAndUp));

        ArchiveHelper helper = new ArchiveHelper("mc_machine_entity", new String[]{"number", "ip"});
        helper.setFilters(twoAndUp);
        helper.setFilename("machines.json");
        helper.setExtra("by", "test");
        String[] handled = new String[1];
        // A lambda can only write through an effectively final reference, so the url is kept in
        // the array's single slot.
        helper.setAfterUploadHandler(url -> handled[0] = url);
        helper.run();

        // The url is built as /account/entity/filename from the context account, the entity name
        // and setFilename.
        assertEquals("/acct1/mc_machine_entity/machines.json", helper.getUrl());
        assertEquals(helper.getUrl(), handled[0]);
        assertEquals(2, helper.getFetchSize());
        JSONArray rs = JSON.parseArray(FileUtils.readFileToString(archive(helper.getUrl()), StandardCharsets.UTF_8));
        // The file is one JSON array: the field names first, then one array per matched row, then
        // the setExtra map as the last element.
        assertEquals("[[\"number\",\"ip\"],[\"m2\",\"127.0.0.2\"],[\"m3\",\"127.0.0.3\"],{\"by\":\"test\"}]", rs.toJSONString());

        // a failing handler gets the file removed; removeAfterHandle removes it after the handler
        ArchiveHelper failing = new ArchiveHelper("mc_machine_entity", new String[]{"number"});
        failing.setFilename("failing.json");
        failing.setAfterUploadHandler(url -> {
            assertTrue(archive(url).exists());
            throw new IllegalStateException("handler failed");
        });
        try {
            failing.run();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("handler failed", e.getMessage());
        }
        // The handler saw the file and threw, run rethrew the same exception, and by then the file
        // had been removed.
        assertFalse(archive(failing.getUrl()).exists());
        ArchiveHelper removing = new ArchiveHelper("mc_machine_entity", new String[]{"number"});
        removing.setFilename("removed.json");
        removing.setRemoveAfterHandle(true);
        removing.setAfterUploadHandler(url -> assertTrue(archive(url).exists()));
        removing.run();
        assertFalse(archive(removing.getUrl()).exists());

        // no rows: nothing uploaded, no handler call
        ArchiveHelper empty = new ArchiveHelper("mc_machine_entity", new String[]{"number"});
        empty.setFilters(new QFilter[]{new QFilter("id", ">", 99L)});
        empty.run();
        // With no matching rows, no url is set.
        assertNull(empty.getUrl());
        FileUtils.deleteQuietly(root);
    }
}
