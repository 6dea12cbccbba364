/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.encrypt.impl;

/** An encrypter under a key-management service's key, a target of a ciphertext conversion. */
public class KmsEncrypter extends AbstractEncrypter {
    public KmsEncrypter() {
        super(PrefixConstant.KMS);
    }
}
