/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.encrypt.impl;

/** The platform's own encrypter, the one Encrypters encodes with. */
public class DefaultEncrypter extends AbstractEncrypter {
    public DefaultEncrypter() {
        super(PrefixConstant.DEFAULT);
    }
}
