/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Gives the source text itself, formatted with its arguments; no bundles are kept. */
public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
