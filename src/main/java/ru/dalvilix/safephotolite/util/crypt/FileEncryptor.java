/*
 * Encrypts files with a fixed key as an XDir.ICrypto callback. Each source is encrypted into one
 * shared temporary file, which is then copied to the destination. A failure is logged and its
 * source is recorded instead of being thrown.
 */
package ru.dalvilix.safephotolite.util.crypt;

import com.vs.crypt.CryptoSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;

public class FileEncryptor implements XDir.ICrypto {
    private static final String TAG = FileEncryptor.class.getSimpleName();
    private int mEncryptedFilesCount;
    private String mSkey;
    private List<File> mNotEncryptedFiles;
    /**
     * The same temporary file is reused on every call, so two calls must not run at once on one
     * instance.
     */
    private File tempDst;

    public FileEncryptor(String skey, File pathForTempFile) {
        this.mSkey = skey;
        mNotEncryptedFiles = new ArrayList<File>();
        this.tempDst = pathForTempFile;
    }

    @Override
    public void cryptoRun(File srcFile, File destFile) throws Exception {
        try {
            // The count is increased before the attempt, so this total includes failures.
            mEncryptedFilesCount++;
            CryptoSwitcher.encryptF2F(mSkey, srcFile, tempDst);
            XFile.copy(tempDst, destFile, true);
        } catch (Exception e) {
            L.e(TAG, e);
            mNotEncryptedFiles.add(srcFile);
        }

    }

    @Override
    public List<File> getNotCryptedFiles() {
        return mNotEncryptedFiles;
    }

    @Override
    public int getCryptedFilesCount() {
        return mEncryptedFilesCount;
    }
}
