/*
 * Returns SLF4J loggers named after the given class, through LoggerFactory.
 */
package kd.bos.mc.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerBuilder {
    private LoggerBuilder() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
