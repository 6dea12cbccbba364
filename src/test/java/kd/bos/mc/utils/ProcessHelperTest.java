/*
 * Runs real shell commands through ProcessHelper and checks the result, the message text, files
 * written by the child process and the newest audit log line. The commands cover environment
 * variables, output larger than a pipe holds, a failing exit code, a timeout and a path argument
 * that climbs upward.
 */
package kd.bos.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ProcessHelperTest {
    private static String lastLog() {
        // Gives the content of the newest audit log row for mc_machine_entity, taken by highest
        // FID, or null when there is none.
        return DB.query(DBRoute.log, "SELECT FCONTENT FROM T_MC_AUDIT_LOG WHERE FBIZOBJNAME = 'mc_machine_entity' ORDER BY FID DESC",
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * The timeout makes a hang, such as a pipe that is never drained, fail the test instead of
     * blocking the run.
     */
    @Test(timeout = 30000)
    public void executeRunsTheCommandWithItsEnv() throws Exception {
        File out = Files.createTempFile("mc-proc", ".txt").toFile();
        // The shell reads MC_WORD and MC_OUT, which reach it only through setEnv.
        ProcessHelper helper = new ProcessHelper(new String[]{"sh", "-c", "echo \"$MC_WORD\" > \"$MC_OUT\""});
        helper.setEnv("MC_WORD", "hello");
        helper.setEnv("MC_OUT", out.getPath());
        assertTrue(helper.execute());
        assertEquals("执行命令完成", helper.getMessage());
        assertEquals("hello", FileUtils.readFileToString(out, StandardCharsets.UTF_8).trim());
        out.delete();

        // more output than a pipe holds, with and without a timeout
        assertTrue(new ProcessHelper(new String[]{"sh", "-c", "head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2"}, 20000).execute());
        assertTrue(new ProcessHelper(new String[]{"head", "-c", "300000", "/dev/zero"}).execute());
    }

    @Test
    public void failuresGiveTheErrorOutputAndALogLine() {
        ProcessHelper failing = new ProcessHelper(new String[]{"sh", "-c", "echo broken >&2; exit 3"});
        // setCommandLog sets the text written to the audit log, so the masked form appears there
        // instead of the real command.
        failing.setCommandLog("sh -c ***");
        assertFalse(failing.execute());
        // The message carries the child's stderr, including its trailing newline.
        assertEquals("执行命令时出错：broken\n", failing.getMessage());
        assertEquals("sh -c ***", lastLog());

        ProcessHelper slow = new ProcessHelper(new String[]{"sleep", "5"}, 200);
        long start = System.currentTimeMillis();
        assertFalse(slow.execute());
        // With a 200 ms timeout execute returns false well before the sleep of 5 seconds would
        // end.
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertEquals("执行命令时出错：执行命令超时", slow.getMessage());
        // Without setCommandLog the log holds the command's arguments joined by spaces.
        assertEquals("sleep 5", lastLog());

        // An argument that climbs with ../ is refused without running the command, and the message
        // quotes the argument.
        ProcessHelper climbing = new ProcessHelper(new String[]{"ls", "../conf"});
        assertFalse(climbing.execute());
        assertEquals("存在非法的执行命令[../conf]，请检查路径参数", climbing.getMessage());
    }
}
