/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.encrypt.impl;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads an RSA public key; decrypting is not available in this stand-in, which reports it.
 */
public class RSAEncrypterUtil {

    public static PublicKey getPublicKey(String key) throws GeneralSecurityException {
        String body = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    public static String decrypt(String encrypted, PublicKey publicKey) {
        throw new UnsupportedOperationException("RSA decryption is not available in this stand-in.");
    }
}
