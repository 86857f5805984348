/*
 * Decrypts one file per cryptoRun call with a fixed key through CryptoSwitcher, acting as the
 * XDir.ICrypto callback. It keeps totals for the caller to read after the run. A failure is logged
 * and its source file is recorded instead of being thrown.
 */
package ru.dalvilix.safephotolite.util.crypt;

import com.vs.crypt.CryptoSwitcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.XDir;

public class FileDecryptor implements XDir.ICrypto {
    private static final String TAG = FileDecryptor.class.getSimpleName();
    private int mDecryptedFilesCount;
    private String mSkey;
    private List<File> mNotDecryptedFiles;

    public FileDecryptor(String skey) {
        this.mSkey = skey;
        mNotDecryptedFiles = new ArrayList<File>();
    }

    @Override
    public void cryptoRun(File srcFile, File destFile) throws IOException {
        try {
            // The count is increased before decrypting, so it counts attempts, including the ones
            // that fail.
            mDecryptedFilesCount++;
            CryptoSwitcher.decryptF2F(mSkey, srcFile, destFile);
        } catch (Exception e) {
            L.e(TAG, e);
            // Sources that fail are collected here so the caller can report them once the walk
            // ends.
            mNotDecryptedFiles.add(srcFile);
        }

    }

    @Override
    public List<File> getNotCryptedFiles() {
        return mNotDecryptedFiles;
    }

    @Override
    public int getCryptedFilesCount() {
        return mDecryptedFilesCount;
    }
}
