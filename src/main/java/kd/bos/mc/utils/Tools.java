package kd.bos.mc.utils;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * General helpers (small version by the db helper: only what the database tools call; the lead's
 * version replaces it).
 */
public class Tools {
    private static final Logger LOGGER = LoggerBuilder.getLogger(Tools.class);

    private Tools() {
    }

    /** The console's local directory: the working directory of the running program. */
    public static String getLocalDirectory() {
        return System.getProperty("user.dir");
    }

    /** Records an operation on an entity in the log. */
    public static void addLog(String entityNumber, String operation, String message) {
        LOGGER.info("[{}] {}: {}", entityNumber, operation, message);
    }
}
