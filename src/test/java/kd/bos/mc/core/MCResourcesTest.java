package kd.bos.mc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Tests that MCResources.getConstellationFiles reads a comma-separated list from the context class
 * loader and keeps the first list it loads. A missing resource gives an empty set and is tried
 * again on the next call; after a successful load, a changed resource is ignored. The order of the
 * three steps matters because the result is cached across calls.
 */
public class MCResourcesTest {
    /**
     * Every resource name gets the same text; null stands for a missing resource.
     */
    private static void resource(String text) {
        Thread.currentThread().setContextClassLoader(new ClassLoader(MCResourcesTest.class.getClassLoader()) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    @Test
    public void getConstellationFilesLoadsTheListOnceAndRetriesAFailedLoad() {
        // The thread's loader is restored in finally so that later tests on this thread see the
        // real resources.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
            resource(null);
            assertTrue(MCResources.getConstellationFiles().isEmpty());
            resource("a.jar,b.jar");
            assertEquals(new HashSet<>(Arrays.asList("a.jar", "b.jar")), MCResources.getConstellationFiles());
            resource("c.jar");
            assertEquals(new HashSet<>(Arrays.asList("a.jar", "b.jar")), MCResources.getConstellationFiles());
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }
}
