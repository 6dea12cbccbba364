/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.encrypt.impl;

/** The prefixes that mark a stored value as ciphertext, one per encrypter. */
public class PrefixConstant {
    public static final String DEFAULT = "{enc}";
    public static final String KMS = "{kms}";
}
