/*
 * Tests DFileUtil on a new database for each test, with pro crypto and a set password. The first
 * test covers a folder and an encrypted file: creating, storing under the uuid, listing, renaming
 * and removing. The second covers moving a folder onto a same-named one, where the callback
 * declines one of the overwrites.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;

@RunWith(RobolectricTestRunner.class)
public class DFileUtilTest {

    private Context context;
    private DFileUtil dfu;

    @Before
    public void freshDatabase() throws Exception {
        // A device starts each run in a new process; in the host the factory outlives a test.
        ReflectionHelpers.setStaticField(DatabaseDaoFactory.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        // Pro crypto and the password 1357 are set before DFileUtil is built. The same saved
        // password decrypts the file later.
        CryptoSwitcher.isPro = true;
        SavePass.set_pass(context, "1357");
        dfu = new DFileUtil(context);
    }

    @Test
    public void folderAndEncryptedFileLifecycle() throws Exception {

        DFile dir = dfu.createDir("album", dfu.getRoot());
        DFile file = dfu.createFile(dir.getFileId(), "a.txt");
        byte[] plain = "photo bytes".getBytes("UTF-8");
        dfu.setFileBytes(file, plain);

        File onDisk = dfu.getFile(file);
        // The encrypted copy on disk is named by the row's uuid, not by its shown name.
        assertEquals(file.getUuid(), onDisk.getName());
        assertFalse(Arrays.equals(plain, Files.readAllBytes(onDisk.toPath())));
        File dec = new File(context.getCacheDir(), "dec");
        CryptoSwitcher.decryptF2F(SavePass.get_pass(context), onDisk, dec);
        assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));

        List<DFile> files = dfu.getChilds_NotDirectory(dir);
        assertEquals(1, files.size());
        assertEquals("a.txt", files.get(0).getName());
        // The root lists one entry, the album.
        assertEquals(1, dfu.list(dfu.getRoot()).size());

        file.setName("b.txt");
        dfu.save(file);
        // isEntryExists returns the matching row or null, so after the rename only the new name is
        // found.
        assertNull(dfu.isEntryExists(dir.getFileId(), "a.txt"));
        assertEquals(file.getUuid(), dfu.isEntryExists(dir.getFileId(), "b.txt").getUuid());

        dfu.remove(dir);
        // Removing the folder deletes its child's encrypted file and row as well.
        assertFalse(onDisk.exists());
        assertTrue(dfu.list(dfu.getRoot()).isEmpty());
        assertNull(dfu.dao().find(file.getFileId()));
    }

    @Test
    public void movingAFolderKeepsAChildWhoseOverwriteWasDeclined() throws Exception {
        // dest already holds album/a.jpg, so moving the root's album into dest meets name
        // collisions. The callback answers yes to the first question and no to every later one.
        DFile dest = dfu.createDir("dest", dfu.getRoot());
        dfu.createFile(dfu.createDir("album", dest).getFileId(), "a.jpg");
        DFile album = dfu.createDir("album", dfu.getRoot());
        DFile mine = dfu.createFile(album.getFileId(), "a.jpg");
        dfu.setFileBytes(mine, "photo bytes".getBytes("UTF-8"));

        int[] asked = {0};
        dfu.move(List.of(album), dest, r -> r.override = asked[0]++ == 0);

        // Exactly two questions are asked.
        assertEquals(2, asked[0]);
        assertTrue(dfu.getFile(mine).exists());
        // The file whose overwrite was declined keeps its encrypted file and still belongs to the
        // moved album.
        assertEquals(album.getFileId(), dfu.dao().find(mine.getFileId()).getParentFileId());
    }
}
