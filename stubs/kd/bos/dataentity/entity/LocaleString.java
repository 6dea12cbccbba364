/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dataentity.entity;

/** A text in the current language; this stand-in holds one language only. */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
