package com.vs.crypt;

import com.vs.crypt.cryptpie.MySecureRandom;
import com.vs.crypt.cryptpie.SHA1PRNG_SecureRandomImpl;

import java.io.File;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@Deprecated
public class XCrypto {
    private static final String TAG = XCrypto.class.getSimpleName();

    /**
     * Encrypt {@link String} to ecrypted {@link String} with {@code password}.
     *
     * @param data
     * @param password
     * @return encypted data
     * @throws Exception
     */
    public static String encryptS2S(String data, String password) throws Exception {
        byte[] dataBytes = data.getBytes();
        byte[] bytes = encrypt(generateKey(password), dataBytes);
        return toHexString(bytes);
    }

    /**
     * Decrypt {@link String} to string data with {@code password}.
     *
     * @param data
     * @param password
     * @return string data
     * @throws Exception
     */
    public static String decryptS2S(String data, String password) throws Exception {
        byte[] bytes = fromHexString(data);
        byte[] decryptedBytes = decrypt(generateKey(password), bytes);
        return new String(decryptedBytes);
    }

    /**
     * Encrypt {@code byte} to encrypted {@code byte} with {@code password}.
     * 
     * @param data
     * @param password
     * @return
     * @throws Exception
     */
    public static byte[] encryptB2B(byte[] data, String password) throws Exception {
        return encrypt(generateKey(password), data);
    }

    /**
     * Encrypt {@link File} content to encrypted {@code byte}.
     *
     * @param password
     * @param orig
     * @return
     * @throws Exception
     */
    public static byte[] encryptF2B(File orig, String password) throws Exception {
        byte[] data = XFile.readAllBytes(orig);
        return encrypt(generateKey(password), data);
    }

    /**
     * Encrypt {@link File} to another {@link File}.
     *
     * @see {@link #encryptF2B(File, String)}
     * @param password
     * @param orig
     * @param cryptoFile
     * @throws Exception
     */
    public static void encryptF2F(String password, File orig, File cryptoFile) throws Exception {
        byte[] bytes = encryptF2B(orig, password);
        XFile.write(cryptoFile, bytes);
    }

    /**
     * Decrypt {@code byte} to {@code byte}.
     *
     * @param data
     * @param password
     * @return
     * @throws Exception
     */
    public static byte[] decryptB2B(byte[] data, String password) throws Exception {
        return decrypt(generateKey(password), data);
    }

    /**
     * Decrypt {@link File} to another {@link File}.
     *
     * @see {@link #decryptF2B(File, String)}
     * @param password
     * @param cryptoFile
     * @param decrypted
     * @throws Exception
     */
    public static void decryptF2F(String password, File cryptoFile, File decrypted) throws Exception {
        byte[] bytes = decryptF2B(cryptoFile, password);
        XFile.write(decrypted, bytes);
    }

    /**
     * Decrypt {@link File} to {@code byte}
     *
     * @see {@link #encryptF2B(File, String)}
     * @param cryptoFile
     * @param password
     * @return
     * @throws Exception
     */
    public static byte[] decryptF2B(File cryptoFile, String password) throws Exception {
        byte[] data = XFile.readAllBytes(cryptoFile);
        return decrypt(generateKey(password), data);
    }

    /**
     * Decypt {@code byte} to {@link String}
     *
     * @param data
     * @param password
     * @return
     * @throws Exception
     */
    public static String decryptB2S(byte[] data, String password) throws Exception {
        byte[] decryptedBytes = decrypt(generateKey(password), data);
        return new String(decryptedBytes);
    }

    /**
     * Default password encryption by AES.
     * @param key
     * @param rawData
     * @return
     * @throws Exception
     */
    static private byte[] encrypt(byte[] key, byte[] rawData) throws Exception {
        Key keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(rawData);
    }

    /**
     * Default password decryption by AES.
     *
     * @param key
     * @param encrypted
     * @return
     * @throws Exception
     */
    static private byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {
        Key keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Generate encryption/decryption key.
     *
     * @param password
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    static private byte[] generateKey(String password) throws NoSuchAlgorithmException, NoSuchProviderException {
        byte[] bytes = password.getBytes();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        SecureRandom random = new MySecureRandom(new SHA1PRNG_SecureRandomImpl());
        random.setSeed(bytes);
        keyGenerator.init(256, random);
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey.getEncoded();
    }

    /**
     * Convert hex string to byte array.
     *
     * @param hexString
     * @return
     */
    static private byte[] fromHexString(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(
                    hexString.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Convert byte array to hex string.
     *
     * @param b
     * @return
     */
    static private String toHexString(byte[] b) {
        final char[] HEX_CHAR_TABLE = {
                '0', '1', '2', '3',
                '4', '5', '6', '7',
                '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'};
        char[] result = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int intVal = b[i] & 0xff;
            result[i * 2 + 0] = HEX_CHAR_TABLE[intVal / 16];
            result[i * 2 + 1] = HEX_CHAR_TABLE[intVal % 16];
        }
        return new String(result);
    }
}
