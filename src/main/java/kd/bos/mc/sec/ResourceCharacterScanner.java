package kd.bos.mc.sec;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Describes an environment's development resources in a profile beside its app store: the dev_env
 * folder (SecSyncParams.getSecBasePath) gets the static resources copied under webapp/ and a
 * profile.json listing every app store and static resource file with its size and SHA-256, plus the
 * settings of the app store's setAppEnv.sh. A client reads the profile at getSecBaseUrl and fetches
 * what changed.
 */
public class ResourceCharacterScanner extends AbstractSecClient {
    public static final String SET_APP_ENV = "setAppEnv.sh";
    public static final String PROFILE = "profile.json";

    private final JSONObject profile = new JSONObject(true);

    public ResourceCharacterScanner(long envId) {
        super(new SecSyncParams(envId));
    }

    /**
     * Lays out an empty dev_env folder (with webapp/) and starts a new profile.
     */
    public void setEnv() throws IOException {
        File base = new File(secSyncParams.getSecBasePath());
        FileUtils.deleteDirectory(base);
        Files.createDirectories(new File(secSyncParams.getSecWebAppPath()).toPath());
        profile.clear();
        profile.put("envId", secSyncParams.getEnvId());
    }

    public void scanAppStore() {
        profile.put("appstore", describe(secSyncParams.getAppStorePath(), secSyncParams.getAppStoreRelativePath()));
    }

    /**
     * Copies the static resources under dev_env/webapp/ and describes them there.
     */
    public void scanStaticResource() throws IOException {
        File source = new File(secSyncParams.getStaticResourcePath());
        if (!source.isDirectory()) {
            throw new IOException("static resource folder not found: " + source);
        }
        FileUtils.copyDirectory(source, new File(secSyncParams.getSecWebAppPath()));
        profile.put("webapp", describe(secSyncParams.getSecWebAppPath(), secSyncParams.getWebappRelativePath()));
    }

    public void scanSetAppEnvFile() {
        File env = getSetAppEnv();
        profile.put("env", env.isFile() ? grepLibsConfigs(env) : Collections.emptyMap());
    }

    /**
     * Writes the profile in the local temp folder, then puts it in dev_env.
     */
    public void uploadProfile() throws IOException {
        File local = new File(getTempDir(), PROFILE);
        FileUtils.writeStringToFile(local, profile.toJSONString(), StandardCharsets.UTF_8);
        FileUtils.copyFile(local, new File(secSyncParams.getSecBasePath(), PROFILE));
    }

    public String getSecBaseUrl() {
        return secSyncParams.getSecBaseUrl();
    }

    /**
     * Removes the local temp folder.
     */
    public void close() {
        FileUtils.deleteQuietly(getTempDir());
    }

    private Map<String, Object> describe(String root, String relativeUrl) {
        String base = new File(root).getAbsolutePath().replace("\\", "/") + "/";
        Map<String, Object> files = new TreeMap<>();
        for (String file : grepFiles(grepDirectories(Collections.singletonList(root)))) {
            File f = new File(file);
            Map<String, Object> character = new LinkedHashMap<>();
            character.put("size", f.length());
            character.put("sha256", sha256(f));
            files.put(f.getAbsolutePath().replace("\\", "/").substring(base.length()), character);
        }
        Map<String, Object> part = new LinkedHashMap<>();
        part.put("path", relativeUrl);
        part.put("files", files);
        return part;
    }

    private static String sha256(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every folder under the given folders, themselves included, in walk order.
     */
    @Override
    public List<String> grepDirectories(List<String> directories) {
        List<String> all = new ArrayList<>();
        for (String directory : directories) {
            File dir = new File(directory);
            if (!dir.isDirectory()) {
                continue;
            }
            all.add(dir.getPath());
            File[] children = dir.listFiles(File::isDirectory);
            if (children != null) {
                List<String> sub = new ArrayList<>();
                for (File child : children) {
                    sub.add(child.getPath());
                }
                Collections.sort(sub);
                all.addAll(grepDirectories(sub));
            }
        }
        return all;
    }

    /**
     * The files directly in each of the given folders.
     */
    @Override
    public List<String> grepFiles(List<String> files) {
        List<String> all = new ArrayList<>();
        for (String directory : files) {
            File[] children = new File(directory).listFiles(File::isFile);
            if (children != null) {
                for (File child : children) {
                    all.add(child.getPath());
                }
            }
        }
        return all;
    }

    /**
     * Reads KEY=VALUE lines (an "export " before the key, quotes around the value and # comments
     * allowed) into a map in file order.
     */
    @Override
    public Map<String, String> grepLibsConfigs(File responseConfig) {
        Map<String, String> configs = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(responseConfig.toPath(), StandardCharsets.UTF_8)) {
                String s = line.trim();
                if (s.startsWith("export ")) {
                    s = s.substring("export ".length()).trim();
                }
                int eq = s.indexOf('=');
                if (s.isEmpty() || s.startsWith("#") || eq <= 0) {
                    continue;
                }
                String value = s.substring(eq + 1).trim();
                if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                        || value.startsWith("'") && value.endsWith("'"))) {
                    value = value.substring(1, value.length() - 1);
                }
                configs.put(s.substring(0, eq).trim(), value);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }

    /**
     * setAppEnv.sh at the top of the app store.
     */
    @Override
    public File getSetAppEnv() {
        return new File(secSyncParams.getAppStorePath(), SET_APP_ENV);
    }
}
