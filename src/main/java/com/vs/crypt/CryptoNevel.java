/*
 * Turns a password into an AES key with PBKDF2, then encrypts and decrypts strings with
 * AES/CBC/PKCS5Padding. Salt, IV and ciphertext travel as Base64 text joined by DELIMITER. encrypt
 * draws a fresh IV from the shared SecureRandom and puts the salt first when one is given.
 * decryptPbkdf2 splits such text, derives the key again from its salt and hands off to decrypt.
 * The salt given to encrypt must be the one its key came from, or decryptPbkdf2 derives a
 * different key.
 */
package com.vs.crypt;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoNevel {
    /**
     * 256 bits gives a 32-byte key, so every SecretKeySpec built here is an AES-256 key.
     */
    private static int KEY_LENGTH = 256; // [bits]
    private static int ITERATION_COUNT = 1000;
    private static final int PKCS5_SALT_LENGTH = 8;
    private static final String TAG = CryptoNevel.class.getSimpleName();
    /**
     * Decoder also scans for this value, so changing it changes both the string format here and
     * the file header it parses; standard Base64 text never contains this character, which keeps
     * the fields apart.
     */
    public static String DELIMITER = "]";
    public static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    public static final String PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    public static SecureRandom random = new SecureRandom();

    private CryptoNevel() {
    }

    /**
     * The same salt and password always give the same key bytes; a missing algorithm is rethrown
     * unchecked, so callers need no checked handling.
     */
    public static SecretKey deriveKeyPbkdf2(byte[] salt, String password) {
        try {
            long start = System.currentTimeMillis();
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBKDF2_DERIVATION_ALGORITHM);
            byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            long end = System.currentTimeMillis();
            Log.d(TAG, String.format("PBKDF2 key derivation took %d [ms].", end - start));
            return key;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] generateIv(int length) {
        byte[] iv = new byte[length];
        random.nextBytes(iv);
        return iv;
    }

    public static byte[] generateSalt() {
        byte[] salt = new byte[PKCS5_SALT_LENGTH];
        random.nextBytes(salt);
        return salt;
    }

    public static String encrypt(String cleartext, SecretKey key, byte[] salt) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // AES has a 16-byte block size, so the IV is 16 bytes and encodes to 24 Base64
            // characters.
            byte[] iv = generateIv(cipher.getBlockSize());
            Log.d(TAG, "IV: " + toHex(iv));
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            Log.d(TAG, "Cipher IV: " + (cipher.getIV() == null ? null : toHex(cipher.getIV())));
            byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
            // With the 8-byte salt from generateSalt the result reads 12 chars, DELIMITER, 24
            // chars, DELIMITER, ciphertext; PKCS5 always pads, so 5 bytes of cleartext become 16
            // and 16 bytes become 32.
            if (salt != null) {
                return String.format("%s%s%s%s%s", toBase64(salt), DELIMITER,
                        toBase64(iv), DELIMITER, toBase64(encrypted));
            } else {
                // Without a salt only two fields are written, and decryptPbkdf2 rejects that
                // because it demands three.
                return String.format("%s%s%s", toBase64(iv), DELIMITER, toBase64(encrypted));
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer();
        for (byte b : bytes) {
            // A Byte passed to %X prints unsigned, so -1 becomes FF and each byte gives exactly
            // two characters.
            buff.append(String.format("%02X", b));
        }
        return buff.toString();
    }

    public static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] fromBase64(String b64) {
        return Base64.decode(b64, Base64.NO_WRAP);
    }

    /**
     * iv must be 16 bytes for AES; a wrong key usually shows up as a padding failure in doFinal,
     * rethrown unchecked.
     */
    public static String decrypt(byte[] encrypted, SecretKey key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            Log.d(TAG, "Cipher IV: " + toHex(cipher.getIV()));
            byte[] plaintext = cipher.doFinal(encrypted);
            return new String(plaintext, "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String decryptPbkdf2(String text, String password) {
        // The fields are read as salt, IV and ciphertext, the order encrypt writes them in.
        String[] fields = text.split(DELIMITER);
        if (fields.length != 3) {
            throw new IllegalArgumentException("Invalid encypted text format");
        }
        byte[] salt = fromBase64(fields[0]);
        byte[] iv = fromBase64(fields[1]);
        byte[] encrypted = fromBase64(fields[2]);

        SecretKey key = deriveKeyPbkdf2(salt, password);
        return decrypt(encrypted, key, iv);
    }
}
