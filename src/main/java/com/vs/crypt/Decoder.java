/*
 * Decrypts a file laid out as Base64 salt, DELIMITER, Base64 IV, DELIMITER, then raw AES/CBC
 * ciphertext, and writes the plaintext to a second file. decode opens both streams and runs salt,
 * iv and decodeData in that order. All three read the same shared input stream, and each leaves it
 * just past what it consumed. The key comes from CryptoNevel.deriveKeyPbkdf2 with the parsed salt
 * and the stored password, and close releases both streams whether or not decoding succeeds.
 */
package com.vs.crypt;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Decoder {
    private String password;
    private File encoded;
    private File decoded;

    private byte[] mSalt = null;
    private byte[] mIv = null;

    /**
     * Kept in fields so the header parsers and decodeData share one read position in the input.
     */
    private FileInputStream fis;
    private FileOutputStream fos;
    private static final String TAG = Decoder.class.getSimpleName();

    public Decoder(String password, File encoded, File decoded) {
        this.password = password;
        this.encoded = encoded;
        this.decoded = decoded;
        fis = null;
        fos = null;
    }

    /**
     * Requires : Password, encoded, decoded all to be set.
     * <p>
     * This decodes the ENCODED file into DECODED, using the password.
     *
     * @throws Exception
     */
    public void decode() throws Exception {
        Log.d(TAG, "decode: ");
        try {
            fis = new FileInputStream(encoded);
            // The output is created or truncated before the header is checked, so bad input still
            // leaves an empty or partial file; a missing input fails before fos is set, and close
            // skips the null.
            fos = new FileOutputStream(decoded);
            mSalt = salt();

            mIv = iv();

            decodeData();
        } finally {
            close(fos, fis);
        }

    }

    private byte[] salt() throws Exception {
        Log.d(TAG, "salt: ");
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // Reading one byte at a time stops the stream exactly after the delimiter, leaving the
            // next field for the next reader.
            byte[] buff = new byte[1];

            int read = 0;
            while ((read = fis.read(buff)) != -1) {
                String input = new String(buff, "UTF-8");
                if (input.equals(CryptoNevel.DELIMITER)) {
                    byte[] encodedBytes = baos.toByteArray();
                    Log.d(TAG, "SALTBase64: " + CryptoNevel.toHex(encodedBytes));
                    byte[] decodedBytes = CryptoNevel.fromBase64(new String(encodedBytes, "UTF-8"));
                    Log.d(TAG, "SALT: " + CryptoNevel.toHex(decodedBytes));
                    return decodedBytes;
                } else {
                    baos.write(buff, 0, read);
                    baos.flush();
                }
            }
            // Reached when the input ends before any delimiter, an empty file included.
            throw new Exception("No salt");
        } finally {
            close(baos);
        }

    }
    /**
     * Runs the same scan as salt, starting where salt stopped, so it returns the second field.
     */
    private byte[] iv() throws Exception {
        Log.d(TAG, "iv: ");
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1];

            int read = 0;
            while ((read = fis.read(buff)) != -1) {
                String input = new String(buff, "UTF-8");
                if (input.equals(CryptoNevel.DELIMITER)) {
                    byte[] encodedBytes = baos.toByteArray();
                    Log.d(TAG, "IVBase64: " + CryptoNevel.toHex(encodedBytes));
                    byte[] decodedBytes = CryptoNevel.fromBase64(new String(encodedBytes, "UTF-8"));
                    Log.d(TAG, "IV: " + CryptoNevel.toHex(decodedBytes));
                    return decodedBytes;
                } else {
                    baos.write(buff, 0, read);
                    baos.flush();
                }
            }
            throw new Exception("No iv");
        } finally {
            close(baos);
        }

    }


    private void decodeData() throws Exception {
        Log.d(TAG, "decodeData: ");
        try {
            SecretKey key = CryptoNevel.deriveKeyPbkdf2(mSalt,password);
            Cipher cipher = null;

            cipher = Cipher.getInstance(CryptoNevel.CIPHER_ALGORITHM);


            IvParameterSpec ivSpec = new IvParameterSpec(mIv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            // update may return null while it holds back less than a full block, and in decrypt
            // mode it keeps the last block for doFinal, which strips the padding.
            byte[] buffer = new byte[EncrypterMy.DEFAULT_READ_WRITE_BLOCK_BUFFER_SIZE];
            int read = 0;
            while ((read = fis.read(buffer)) != -1) {
                byte[] plain = cipher.update(buffer, 0, read);
                if (null != plain) fos.write(plain);
            }
            // doFinal throws on a wrong password or a broken last block; CipherOutputStream.close() would swallow it
            fos.write(cipher.doFinal());
        } finally {
            // The flush sits in finally, so plaintext already written stays in the output file
            // even when doFinal throws.
            fos.flush();
        }
    }

    /**
     * Close failures are logged and swallowed so one failing stream does not stop the rest being
     * closed; decode passes the output first, then the input.
     */
    private void close(Closeable... closables) throws IOException {
        Log.d(TAG, "close: ");
        for (Closeable closable : closables) {
            if (closable != null) {
                try {
                    closable.close();
                } catch (IOException e) {
                    Log.e(TAG, "close: ", e);
                }
            }
        }
    }
}
