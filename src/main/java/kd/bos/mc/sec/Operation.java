package kd.bos.mc.sec;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What a resource sync client does on the machine holding an environment's resources.
 */
public interface Operation {
    List<String> grepDirectories(List<String> directories);

    List<String> grepFiles(List<String> files);

    Map<String, String> grepLibsConfigs(File responseConfig);

    File getSetAppEnv();
}
