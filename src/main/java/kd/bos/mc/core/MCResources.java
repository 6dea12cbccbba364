/*
 * Loads a comma-separated list of names from the classpath resource constellationFiles.txt into a
 * set on first use and returns the cached set after that. The method is synchronized. A failed or
 * empty load leaves the set empty, so the next call tries again.
 */
package kd.bos.mc.core;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.common.log.LoggerBuilder;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class MCResources {

  private static final Logger logger = LoggerBuilder.getLogger(MCResources.class);

  private static volatile Set<String> CONSTELLATION_FILES = new HashSet<>();

  public static synchronized Set<String> getConstellationFiles() {
    if (CONSTELLATION_FILES.isEmpty()) {
      try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("constellationFiles.txt")) {
        CONSTELLATION_FILES = Arrays.stream(IOUtils.toString(
            resourceAsStream).split(",")).collect(Collectors.toSet());
      } catch (Exception e) {
        logger.error("load constellationFiles.txt failure.", e);
      }
    }

    return CONSTELLATION_FILES;
  }
}
