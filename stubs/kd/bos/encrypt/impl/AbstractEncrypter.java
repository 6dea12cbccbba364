/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.Encrypter;

/**
 * AES (CBC, fixed IV) under a key of this encrypter's own, Base64 text after its prefix; its end
 * depends on the whole plain text. The same plain text
 * always gives the same ciphertext; a value without the prefix is not ciphertext and decodes to
 * itself.
 */
public abstract class AbstractEncrypter implements Encrypter {
    private final String prefix;
    private final SecretKeySpec key;

    protected AbstractEncrypter(String prefix) {
        this.prefix = prefix;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(getClass().getName().getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String encode(String data) {
        if (data == null) {
            return null;
        }
        return prefix + Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String decode(String data) {
        if (!isEncrypted(data)) {
            return data;
        }
        byte[] cipher = Base64.getDecoder().decode(data.substring(prefix.length()));
        return new String(crypt(Cipher.DECRYPT_MODE, cipher), StandardCharsets.UTF_8);
    }

    @Override
    public boolean isEncrypted(String data) {
        return data != null && data.startsWith(prefix);
    }

    private byte[] crypt(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encode" : "decode") + " the value", e);
        }
    }
}
