/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.encrypt;

import kd.bos.encrypt.impl.DefaultEncrypter;
import kd.bos.encrypt.impl.KmsEncrypter;

/** Encodes with the platform's encrypter; decodes a value of any known encrypter by its prefix. */
public class Encrypters {
    private static final Encrypter CURRENT = new DefaultEncrypter();
    private static final Encrypter[] KNOWN = {CURRENT, new KmsEncrypter()};

    private Encrypters() {
    }

    public static String encode(String data) {
        return CURRENT.encode(data);
    }

    public static String decode(String data) {
        Encrypter e = find(data);
        return e == null ? data : e.decode(data);
    }

    public static boolean isEncrypted(String data) {
        return find(data) != null;
    }

    private static Encrypter find(String data) {
        for (Encrypter e : KNOWN) {
            if (e.isEncrypted(data)) {
                return e;
            }
        }
        return null;
    }
}
