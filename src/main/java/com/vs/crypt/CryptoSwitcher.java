/*
 * Sends each encrypt or decrypt request to EncrypterMy when the shared static flag isPro is true,
 * and otherwise to XCrypto. One flag therefore switches the backend for every caller at once.
 * While the flag is false, operations with no XCrypto counterpart throw a plain Exception instead
 * of falling back. decryptIcon stands apart from the flag: it takes no password and only strips a
 * fixed header before decoding image bytes.
 */
package com.vs.crypt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

public class CryptoSwitcher {
    /**
     * Public and mutable, it starts true, so the EncrypterMy path is taken unless some caller
     * clears it.
     */
    public static boolean isPro = true;

    /**
     * The flag is checked before anything is delegated, so a refused call never reaches either
     * backend.
     */
    public static void reEncryptF2F(String passwordOld, String passwordNew, final File fileOrDirSrc, File dirDst, File tempFolder) throws Exception {
        if(!isPro){
            throw new Exception("Not implemented XCrypto.reEncryptF2F");
        }
        EncrypterMy.reEncryptF2F( passwordOld,  passwordNew, fileOrDirSrc,dirDst, tempFolder);
    }

    public static void encryptF2F(String password, final File fileSrc, File fileDest) throws Exception {
        if(isPro){
            EncrypterMy.encryptF2F(password, fileSrc, fileDest);
        }else{
            XCrypto.encryptF2F(password,fileSrc,fileDest);
        }
    }

    public static void decryptF2F(String password, File fileSrc, File fileDestination) throws Exception {
        if(isPro){
            EncrypterMy.decryptF2F(password, fileSrc, fileDestination);
        }else{
            XCrypto.decryptF2F(password,fileSrc,fileDestination);
        }
    }
    public static String  decryptF2S(String password, File fileSrc, File tempFolder) throws Exception {
        if(!isPro){
            throw new Exception("Unimplemented method XCrypto.decryptF2S()");
        }
        return EncrypterMy.decryptF2S(password, fileSrc, tempFolder);
    }
    /**
     * The XCrypto branch takes the file before the password and gets no temp folder, unlike the
     * EncrypterMy call.
     */
    public static byte[] decryptF2B(String password, File file, File tempFolder) throws Exception {
        if (isPro) {
            return EncrypterMy.decryptF2B(password, file, tempFolder);
        } else
            return XCrypto.decryptF2B(file, password);
    }

    public static String decryptS2S(String data, String password) throws Exception {
        if(isPro){
            return EncrypterMy.decryptS2S(data,password);
        }else{
            return XCrypto.decryptS2S(data,password);
        }
    }

    public static String encryptS2S(String text, String password) throws Exception {
        if(isPro){
            return EncrypterMy.encryptS2S(text,password);
        }else{
            return  XCrypto.encryptS2S(text, password);
        }
    }

    public static void encryptS2F(String data, String password, final File destinationEncoded, File tempFolder) throws Exception {
        if(!isPro){
            throw new Exception("Unimplemented method XCrypto.encryptS2F()");
        }
        EncrypterMy.encryptS2F(data, password,  destinationEncoded,  tempFolder);
    }

    public static void encryptB2F(byte[] data, String password, final File destinationEncoded, File tempFolder) throws Exception {
        if(!isPro){
            throw new Exception("Unimplemented method XCrypto.encryptB2F()");
        }
        EncrypterMy.encryptB2F(data, password,  destinationEncoded,  tempFolder);
    }

    public static Drawable decryptIcon(Activity activity, File file) throws IOException {
        byte[] data = XFile.readAllBytes(file);
        // Input shorter than 3 bytes gives a negative length, and the array allocation throws
        // NegativeArraySizeException.
        int len = data.length - 3;
        byte[] dataReal = new byte[len];
        // skip the 3-byte header
        System.arraycopy(data, 3, dataReal, 0, len);

        // BitmapFactory returns null when the remaining bytes are not an image it can decode, and
        // the drawable is then built around null.
        Bitmap bmap = BitmapFactory.decodeByteArray(dataReal, 0, dataReal.length);
        return new BitmapDrawable(activity.getResources(), bmap);
    }

    /**
     * Like the other methods without an XCrypto route, this throws while the flag is false instead
     * of falling back.
     */
    public static String encryptF2S(String password, File fileSrc, File tempFolder) throws Exception {
        if(!isPro){
            throw new Exception("Unimplemented method XCrypto.encryptF2S()");
        }
        return EncrypterMy.encryptF2S(password, fileSrc, tempFolder);
    }



}
