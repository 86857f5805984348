package com.vs.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EncrypterMy {
    /**
     * Default constant for default buffer, used to read and copy.
     */
    public static final int DEFAULT_READ_WRITE_BLOCK_BUFFER_SIZE = 1024;

    /**
     * Return UUID string.
     */
    public static String getNewUUID() {
        return UUID.randomUUID().toString();
    }
    /**
     * Encrypt from file to another file with other password (re-encrypt)
     *
     * @param oldPassword old encryption password
     * @param newPassword new encryption password
     * @param input input file
     * @param output output file
     * @param tempFolder temp files folder
     * @throws Exception
     */
    public static void reEncryptF2F(String oldPassword,String newPassword,File input, File output, File tempFolder) throws Exception {
        File input_tmp = new File(tempFolder, EncrypterMy.getNewUUID());
        try {
            decryptF2F(oldPassword, input, input_tmp);
            encryptF2F(newPassword, input_tmp, output);
        } finally {
            XFile.delete(input_tmp);
        }

    }
    /**
     * Encrypt file.
     *
     * @param password encryption password
     * @param input input file
     * @param output output file
     */
    public static void encryptF2F(String password, File input, File output)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, IOException {
        try(FileInputStream fileInputStream = new FileInputStream(input);
            FileOutputStream fos = new FileOutputStream(output);) {
            encrypt(password, fileInputStream, fos);
        }
    }
    /**
     * Decrypt file.
     * Saves to new file.
     *
     * @param password encryption password
     * @param input input file
     * @param output output file
     */
    public static void decryptF2F(String password, File input, File output) throws Exception {
        try(FileInputStream fileInputStream = new FileInputStream(input);
            FileOutputStream fos = new FileOutputStream(output);) {
            decrypt(password, fileInputStream, fos);
        }
    }
    /**
     * Decrypt file to String.
     *
     * @param password encryption password
     * @param input input file
     */
    public static String decryptF2S(String password, File input, File tempFolder) throws Exception {
        File input_tmp = new File(tempFolder, EncrypterMy.getNewUUID());
        try {
            decryptF2F(password, input, input_tmp);
            return XFile.readAllText(input_tmp);
        } finally {
            XFile.delete(input_tmp);
        }
    }
    /**
     * Decrypt file to byte array.
     *
     * @param password encryption password
     * @param input input file
     */
    public static byte[] decryptF2B(String password, File input, File tempFolder) throws Exception {
        File input_tmp = new File(tempFolder, EncrypterMy.getNewUUID());
        try {
            decryptF2F(password, input, input_tmp);
            return XFile.readAllBytes(input_tmp);
        } finally {
            XFile.delete(input_tmp);
        }
    }
    /**
     * Encrypt string to string.
     *
     * @param data string to encrypt
     * @param password encryption password
     */
    public static String encryptS2S(String data, String password) throws Exception {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = new ByteArrayInputStream(data.getBytes(Charset.forName("UTF8")));
            outputStream = new ByteArrayOutputStream();
            encrypt(password, inputStream, outputStream);
            return CryptoNevel.toBase64(outputStream.toByteArray());
        } finally {
            if (null != inputStream)
            {
                inputStream.close();
            }
            if (null != outputStream)
            {
                outputStream.close();
            }
        }
    }
    /**
     * Decrypt string to string.
     *
     * @param dataS base64 string to decrypt
     * @param password encryption password
     */
    static public String decryptS2S(String dataS, String password) throws Exception {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            byte[] data = CryptoNevel.fromBase64(dataS);
            inputStream = new ByteArrayInputStream(data);
            outputStream = new ByteArrayOutputStream();
            decrypt(password, inputStream, outputStream);
            byte[] rawData = outputStream.toByteArray();
            return new String(rawData, Charset.forName("UTF8"));
        } finally {
            if (null != inputStream)
            {
                inputStream.close();
            }
            if (null != outputStream)
            {
                outputStream.close();
            }
        }
    }
    /**
     * Encrypt byte array to file.
     *
     * @param data bytes of data to encrypt
     * @param password encryption password
     * @param output output file where data be saved
     * @param tempFolder folder to save temporary files if its need
     */
    static public void encryptB2F(byte[] data, String password, File output, File tempFolder) throws Exception {
        File tmpInput = new File(tempFolder, EncrypterMy.getNewUUID());
        XFile.write(tmpInput, data);
        try {
            encryptF2F(password, tmpInput, output);
        } finally {
            XFile.delete(tmpInput);
        }
    }
    /**
     * Encrypt string to file.
     *
     * @param data string to encrypt
     * @param password encryption password
     * @param output output file where data be saved
     * @param tempFolder folder to save temporary files if its need
     */
    static public void encryptS2F(String data, String password, File output, File tempFolder) throws Exception {
        File tmpInput = new File(tempFolder, EncrypterMy.getNewUUID());
        XFile.writeString(tmpInput, data);
        try {
            encryptF2F(password, tmpInput, output);
        } finally {
            XFile.delete(tmpInput);
        }
    }
    /**
     * Read an encrypted file to String.
     * Note: the file content is decrypted, same as {@link #decryptF2S(String, File, File)}.
     *
     * @param password encryption password
     * @param input input file
     * @param tempFolder folder to save temporary files
     */
    public static String encryptF2S(String password, File input, File tempFolder) throws Exception {
        File input_tmp = new File(tempFolder, EncrypterMy.getNewUUID());
        try {
            decryptF2F(password, input, input_tmp);
            return XFile.readAllText(input_tmp);
        } finally {
            XFile.delete(input_tmp);
        }
    }
    /**
     * Encrypt input stream data to output stream
     *
     * @param password encryption password
     * @param input input stream
     * @param output output stream
     */
    public static void encrypt(String password, InputStream input, OutputStream output)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, IOException {
        byte[] salt = CryptoNevel.generateSalt();
        SecretKey key = CryptoNevel.deriveKeyPbkdf2(salt, password);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        final byte[] iv = CryptoNevel.generateIv(cipher.getBlockSize());
        String ivString = CryptoNevel.toBase64(iv);
        String saltString = CryptoNevel.toBase64(salt);
        {
            // header: base64(salt) DELIMITER base64(iv) DELIMITER
            byte[] bSalt = saltString.getBytes("UTF-8");
            byte[] bDelimiter = CryptoNevel.DELIMITER.getBytes("UTF-8");
            byte[] bIv = ivString.getBytes("UTF-8");
            output.write(bSalt, 0, bSalt.length);
            output.write(bDelimiter, 0, bDelimiter.length);
            output.write(bIv, 0, bIv.length);
            output.write(bDelimiter, 0, bDelimiter.length);
            output.flush();
        }
        final IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParamsSpec);
        CipherOutputStream out = new CipherOutputStream(output, cipher);
        try {
            byte[] buffer = new byte[DEFAULT_READ_WRITE_BLOCK_BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                out.write(buffer, 0, read); // here encryption
                out.flush();
            }
        } finally {
            out.flush();
            out.close();
        }
    }
    /**
     * Decrypt input stream data to output stream
     *
     * @param password encryption password
     * @param input input stream
     * @param output output stream
     */
    public static void decrypt(String password, InputStream input, OutputStream output)
            throws Exception {
        byte[] saltByteArray = null;
        byte[] ivByteArray = null;
        ByteArrayOutputStream oSaltPieces = new ByteArrayOutputStream();
        Cipher cipher = null;
        boolean completed = true;
        try {
            byte[] buffer = new byte[1];
            int read;
            String readString;
            while ((read = input.read(buffer)) != -1) {
                readString = new String(buffer, "UTF-8");
                if ((null == saltByteArray) || (null == ivByteArray)) {
                    if (readString.equals(CryptoNevel.DELIMITER)) {
                        if (null == saltByteArray) {
                            saltByteArray = oSaltPieces.toByteArray();
                            oSaltPieces.close();
                            oSaltPieces = new ByteArrayOutputStream(); // collect the IV next
                        } else {
                            ivByteArray = oSaltPieces.toByteArray();
                            String saltString = new String(saltByteArray, "UTF-8");
                            String ivString = new String(ivByteArray, "UTF-8");
                            byte[] salt = CryptoNevel.fromBase64(saltString);
                            byte[] iv = CryptoNevel.fromBase64(ivString);
                            oSaltPieces.close();
                            SecretKey key = CryptoNevel.deriveKeyPbkdf2(salt, password);
                            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                            buffer = new byte[DEFAULT_READ_WRITE_BLOCK_BUFFER_SIZE];
                        }
                    } else {
                        oSaltPieces.write(buffer, 0, read);
                        oSaltPieces.flush();
                    }
                } else {
                    completed = false;
                    byte[] plain = cipher.update(buffer, 0, read); // here decryption
                    if (null != plain) output.write(plain);
                }
            }
        } finally {
            output.flush();
        }
        if (completed) {
            throw new Exception("Wrong encrypted file format.");
        }
        // doFinal throws on a wrong password (bad padding); CipherOutputStream.close() would swallow it
        output.write(cipher.doFinal());
        output.flush();
    }
}
