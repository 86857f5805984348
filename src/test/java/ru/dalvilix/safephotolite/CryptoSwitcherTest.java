/*
 * Round-trips a small file through CryptoSwitcher with isPro set. The encrypted bytes must differ
 * from the plain ones, the right password must restore them exactly, and a wrong password must
 * never restore them.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;


import com.vs.crypt.CryptoSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptoSwitcherTest {

    @Test
    public void decryptsWithItsPasswordOnly() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        byte[] plain = "a photo's bytes".getBytes("UTF-8");
        File src = new File(dir, "plain");
        File enc = new File(dir, "enc");
        File dec = new File(dir, "dec");
        Files.write(src.toPath(), plain);

        // isPro is static, so it must be set before encrypting and stays set for later tests in
        // the same JVM.
        CryptoSwitcher.isPro = true;
        CryptoSwitcher.encryptF2F("1234", src, enc);
        // The encrypted file must not hold the plain bytes unchanged.
        assertFalse(Arrays.equals(plain, Files.readAllBytes(enc.toPath())));

        CryptoSwitcher.decryptF2F("1234", enc, dec);
        assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));

        // A wrong key mostly fails the padding check; when the padding happens to pass, the bytes differ.
        try {
            CryptoSwitcher.decryptF2F("4321", enc, dec);
            assertFalse(Arrays.equals(plain, Files.readAllBytes(dec.toPath())));
        } catch (Exception expected) {
        }
    }
}
