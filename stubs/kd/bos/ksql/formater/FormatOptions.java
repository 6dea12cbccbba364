/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.ksql.formater;

/** Options of a translation; the default ones are the only ones used. */
public class FormatOptions {
}
