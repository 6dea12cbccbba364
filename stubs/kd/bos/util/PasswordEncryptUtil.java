/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/** Salted password hashes: "salt$hash", both Base64, the hash SHA-256 over salt and password. */
public class PasswordEncryptUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordEncryptUtil() {
    }

    public static String getEncryptePasswordWithSalt(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + "$" + hash(salt, password);
    }

    /** Whether the stored salted hash is that of the plain password; false when either is missing. */
    public static boolean authenticate(String stored, String password) {
        if (stored == null || password == null || stored.indexOf('$') < 0) {
            return false;
        }
        String[] parts = stored.split("\\$", 2);
        byte[] salt = Base64.getDecoder().decode(parts[0]);
        return MessageDigest.isEqual(parts[1].getBytes(StandardCharsets.US_ASCII),
                hash(salt, password).getBytes(StandardCharsets.US_ASCII));
    }

    private static String hash(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
