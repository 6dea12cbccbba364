/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.encrypt;

/** One way of turning a secret into a prefixed ciphertext and back. */
public interface Encrypter {
    String encode(String data);

    String decode(String data);

    boolean isEncrypted(String data);
}
