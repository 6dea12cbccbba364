/*
 * Tests syncing an environment's development resources. FormResourceScanner reads the app store
 * and static resource directories, writes a dev_env copy with a profile.json beside them, and
 * stores the base URL in T_MC_SEC_RESOURCE. A shared temp directory holds a small app store with
 * setAppEnv.sh and a jar, plus one static js file, and each test inserts its own machine and
 * environment rows. The second test checks refusals for a held lock, machines that differ, and an
 * nginx app store setting.
 */
package kd.bos.mc.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.mc.core.starter.MCAppStarter;
import kd.bos.mc.sec.manager.ResourceScannerManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class FormResourceScannerTest {
    /**
     * Created on first use and shared by both tests.
     */
    private static File tmp;

    /**
     * Inserts machines id*10 and id*10+1 (10 and 11 for id 1), then an environment using the first
     * for the app store and the second for static resources.
     */
    private static long env(long id, String staticIp) throws Exception {
        if (tmp == null) {
            tmp = Files.createTempDirectory("mc-sec").toFile();
            FileUtils.writeStringToFile(new File(tmp, "appstore/setAppEnv.sh"),
                    "# env\nexport JAVA_OPTS=\"-Xmx1g\"\nMC_MODE=dev\n", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(tmp, "appstore/biz/a.jar"), "jar", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(tmp, "static/js/x.js"), "js", StandardCharsets.UTF_8);
        }
        String sql = "INSERT INTO T_MC_MACHINE_ENTITY (FID, FIP) VALUES (?, ?)";
        DB.execute(DBRoute.base, sql, new Object[]{id * 10, "127.0.0.1"});
        DB.execute(DBRoute.base, sql, new Object[]{id * 10 + 1, staticIp});
        DB.execute(DBRoute.base, "INSERT INTO T_MC_ENVIRONMENT_ENTITY (FID, FAPPSTOREMACHINEID, FPATH, FURL, "
                + "FSTATIC_RS_MACHINEID, FSTATIC_RS_PATH) VALUES (?, ?, ?, ?, ?, ?)", new Object[]{id, id * 10,
                tmp + "/appstore", "http://127.0.0.1:8080/appstore", id * 10 + 1, tmp + "/static"});
        return id;
    }

    /**
     * The base URL stored for the environment, or null if none was stored.
     */
    private static String baseUrl(long envId) {
        return DB.query(DBRoute.base, "SELECT FBASEURL FROM T_MC_SEC_RESOURCE WHERE FID = ?", new Object[]{envId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    public void scanWritesTheProfileAndTheStartScansAgain() throws Exception {
        long envId = env(1, "127.0.0.1");
        List<String> shown = new ArrayList<>();
        // Records each progress percentage and the final hide, so the hook's call order can be
        // checked.
        IFormView view = new IFormView() {
            public void showProgressLoading(LocaleString text, int percent) {
                shown.add(String.valueOf(percent));
            }

            public void hideLoading() {
                shown.add("hide");
            }
        };
        FormResourceScanner scanner = new FormResourceScanner(envId);
        scanner.scan(FormResourceScanner.defaultHook(view));
        // Progress goes 10, 30, 80, 90, 100, then loading is hidden.
        assertEquals("[10, 30, 80, 90, 100, hide]", shown.toString());
        assertEquals("http://127.0.0.1:8080/dev_env/", scanner.getSecBaseUrl());
        assertEquals(scanner.getSecBaseUrl(), baseUrl(envId));
        JSONObject profile = JSON.parseObject(FileUtils.readFileToString(new File(tmp, "dev_env/profile.json"), StandardCharsets.UTF_8));
        assertEquals("/appstore", profile.getJSONObject("appstore").getString("path"));
        // Sizes are in bytes: the jar holds the three characters of "jar".
        assertEquals(3, profile.getJSONObject("appstore").getJSONObject("files").getJSONObject("biz/a.jar").getIntValue("size"));
        assertEquals("/dev_env/webapp", profile.getJSONObject("webapp").getString("path"));
        assertTrue(profile.getJSONObject("webapp").getJSONObject("files").containsKey("js/x.js"));
        assertEquals("-Xmx1g", profile.getJSONObject("env").getString("JAVA_OPTS"));
        assertEquals("dev", profile.getJSONObject("env").getString("MC_MODE"));
        assertTrue(new File(tmp, "dev_env/webapp/js/x.js").isFile());
        // No working directory is left under temp-sec for the environment.
        assertFalse(new File("temp-sec/" + envId).exists());

        // the program's start syncs the environments synced before again
        FileUtils.deleteDirectory(new File(tmp, "dev_env"));
        System.setProperty("mc.env.tenants", "t1=a1");
        new MCAppStarter().start();
        File again = new File(tmp, "dev_env/profile.json");
        // The sync after start finishes on its own schedule, so this waits up to about ten seconds
        // (100 tries of 100 ms) for the profile to reappear.
        for (int i = 0; i < 100 && !again.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(again.exists());
    }

    @Test
    public void aRunningSyncAndUnsupportedSetupsAreRefused() throws Exception {
        long envId = env(2, "127.0.0.1");
        // Holding the environment's scanner lock makes a second scan throw the duplicate-sync
        // message.
        try (DLock held = ResourceScannerManager.getLock(envId)) {
            assertTrue(held.tryLock());
            new FormResourceScanner(envId).scan(FormResourceScanner.defaultHook(null));
            fail("second sync ran");
        } catch (RuntimeException e) {
            assertEquals("当前集群正在执行同步开发资源操作，请勿重复执行", e.getMessage());
        }
        try {
            new ResourceCharacterScanner(env(3, "127.0.0.2"));
            fail("different machines accepted");
        } catch (RuntimeException e) {
            assertEquals("静态资源机器应用仓库机器不在同一机器上.", e.getMessage());
        }
        // An advanced config entry mc.appstore.nginx=true on environment 2 makes the constructor
        // refuse it.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_ADVANCECONF (FENTRYID, FID, FSEQ, FADVANCEKEY, FADVANCEVALUE) VALUES (1, ?, 0, ?, 'true')",
                new Object[]{envId, "mc.appstore.nginx"});
        try {
            new ResourceCharacterScanner(envId);
            fail("nginx app store accepted");
        } catch (RuntimeException e) {
            assertEquals("暂不支持应用仓库为nginx服务和windows的情况下使用此功能.", e.getMessage());
        }
        // None of the refused attempts stored a base URL for environment 2.
        assertEquals(null, baseUrl(envId));
    }
}
