/*
 * Works on the virtual file tree stored in the database. Each DFile row points to its parent by
 * id, the root has parent id -1 and an empty name, and each file's content lives encrypted on
 * external storage under its uuid. Counting, move, copy and remove walk the tree recursively
 * through list, while move and copy ask an ActionCallback<MoveResult> whether to overwrite when
 * names clash. Every database call goes through dao(), so the DatabaseDaoFactory singleton must be
 * obtainable; constructing this class creates the root row if it is missing.
 */
package ru.dalvilix.safephotolite.dao;

import android.content.Context;

import com.vs.crypt.CryptoSwitcher;
import com.vs.lock.SavePass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.ActionCallback;
import ru.dalvilix.safephotolite.util.dao.Dao;
import ru.dalvilix.safephotolite.util.io.XFile;

public class DFileUtil {

    private final Context context;

    private static final String TAG = "DFileUtil";
    private static final String ROOT_NAME = "";

    public DFileUtil(Context context) throws Exception {
        this.context = context;
        // Called for its side effect, so the root row exists before any other call.
        getRoot();
    }

    /**
     * A random UUID string; it names the entry's encrypted file, so each entry gets its own.
     */
    public String getNewUUID() {
        return UUID.randomUUID().toString();
    }

    public boolean isRoot(DFile dir) {
        // createDir stores -1 as the parent id when no parent is given, which is how getRoot
        // creates the root.
        return dir.getParentFileId() == -1;
    }

    /**
     * Looks the root up by empty name and parent -1 and creates it on first run. It then queries
     * again and returns the first match, so the result always comes from the database.
     */
    public DFile getRoot() throws Exception {
        DFile root = isEntryExists(-1, "");
        if (root == null) {
            root = createDir("", null);
        }
        root = dao().list(
                new String[]{DFileScheme.COLUMN_NAME, DFileScheme.COLUMN_PARENTFILEID},
                new Object[]{ROOT_NAME, -1}).get(0);
        return root;
    }

    public DFile createFile(long parentFileId, String name) throws Exception {
        // The -1 id is a placeholder that save replaces. A returned id below 1 counts as a failed
        // insert. The entry is reloaded by id, so the returned name has passed through setName.
        DFile newFile = new DFile(-1, parentFileId, name, getNewUUID(), false,
                System.currentTimeMillis());
        long newFileId = dao().save(newFile);
        if (newFileId < 1) {
            throw new Exception(
                    "Can not save new file in database. parentId, name: " + parentFileId + ", " + name);
        }
        return dao().find(newFileId);
    }

    public DFile createDir(String name, DFile parentDir) throws Exception {
        // A null parent makes this a top-level entry with parent id -1.
        long parentId = parentDir != null ? parentDir.getFileId() : -1;
        DFile newDir = new DFile(-1, parentId, name, getNewUUID(), true,
                System.currentTimeMillis());
        long newFileId = dao().save(newDir);
        if (newFileId < 1) {
            throw new Exception(
                    "Can not save new dir in database. parentId, name: " + parentId + ", " + name);
        }
        return dao().find(newFileId);
    }

    /**
     * Returns the first entry with exactly this name under the parent, or null when none matches;
     * move and copy use it to detect name clashes.
     */
    public DFile isEntryExists(long parentId, String name) {
        List<DFile> fList = dao().list(
                new String[]{DFileScheme.COLUMN_NAME, DFileScheme.COLUMN_PARENTFILEID},
                new Object[]{name, parentId});
        return CollectionsUtil.isEmpty(fList) ? null : fList.get(0);
    }

    /**
     * The disk file is named by the uuid alone, so renaming or moving an entry never touches it.
     */
    public File getFile(DFile entry) throws Exception {
        return new File(FileUtil.getExternalAppFilesDir(context),
                entry.getUuid());
    }

    /**
     * Writes content only: the row must already exist, for example from createFile, so that its
     * uuid names the target file. The database is not changed.
     */
    public void setFileBytes(DFile dFile, byte[] input) throws Exception {
        File encryptedFile = getFile(dFile);

        CryptoSwitcher.encryptB2F(input, SavePass.get_pass(context), encryptedFile, FileUtil.getInternalTempDir(context));

    }

    public void setFile(DFile dFile, File input) throws Exception {
        File encryptedFile = getFile(dFile);

        CryptoSwitcher.encryptF2F(SavePass.get_pass(context), input, encryptedFile);

    }

    public long save(DFile entry) {
        return dao().save(entry);
    }


    public List<DFile> list(DFile dir) {
        // Direct children only, both files and directories.
        return dao().list(DFileScheme.COLUMN_PARENTFILEID, dir.getFileId());
    }


    /**
     * Expects a row with this uuid to exist; list.get(0) throws on an empty list.
     */
    public DFile findByFileUUID(String uuid) {
        List<DFile> list = dao().list(
                new String[]{DFileScheme.COLUMN_UUID},
                new Object[]{uuid});
        return list.get(0);
    }

    /**
     * Direct child directories only; isdir is compared with 1 because encode stores the flag that
     * way.
     */
    private List<DFile> listDirs(DFile dir) {
        return dao().list(
                new String[]{DFileScheme.COLUMN_PARENTFILEID, DFileScheme.COLUMN_ISDIR},
                new Object[]{dir.getFileId(), 1});
    }

    public List<DFile> getChilds_NotDirectory(DFile dir) {
        return dao().list(
                new String[]{DFileScheme.COLUMN_PARENTFILEID, DFileScheme.COLUMN_ISDIR},
                new Object[]{dir.getFileId(), 0});
    }


    /**
     * Walks depth-first in pre-order: each directory is followed at once by its own subtree, at
     * its parent's level plus one. A child whose name matches any excluded entry's name, ignoring
     * case, is skipped along with its whole subtree; the match is by name, not by id. For example,
     * from root at level 0 with children A and B, where A holds C and B is excluded, the result is
     * A(1), C(2).
     */
    public List<DFileInfo> listDirs_IncludingSubDirs_ExcludingDirAndSubDirs(DFileInfo
                                                                                    dir, List<DFile> dirsToExclude) {
        List<DFileInfo> allfList = new ArrayList<DFileInfo>();
        List<DFile> fList = listDirs(dir.dFile);

        for (DFile dFile : fList) {
            boolean isExcluded = false;
            for (DFile dFileToExclude : dirsToExclude) {
                if (dFile.getName().equalsIgnoreCase(
                        dFileToExclude.getName())) {
                    isExcluded = true;
                    break;
                }
            }
            if (!isExcluded) {
                DFileInfo fileInfo = new DFileInfo(dFile, dir.level + 1);
                allfList.add(fileInfo);
                allfList.addAll(listDirs_IncludingSubDirs_ExcludingDirAndSubDirs(
                        fileInfo, dirsToExclude));
            }
        }
        return allfList;
    }


    /**
     * Passes each non-directory entry to the callback and descends into directories; directories
     * themselves are never passed to the callback.
     */
    private void forEachDFileEntryInEntries(List<DFile> dFileList, ActionCallback<DFile> callback) throws
            Exception {
        for (DFile dFile : dFileList) {
            forEachDFileEntryInEntries(dFile, callback);
        }
    }

    private void forEachDFileEntryInEntries(DFile dFile, ActionCallback<DFile> callback) throws
            Exception {
        if (dFile.isDirectory()) {
            forEachDFileEntryInEntries(list(dFile), callback);
        } else {
            callback.actionPerformed(dFile);
        }
    }

    public int countEntriesInEntries(List<DFile> dFileList) {
        int count = 0;
        for (DFile dfile : dFileList) {
            // Each entry counts itself plus, for a directory, all its descendants. For example, a
            // directory holding two files and a subdirectory with one file gives 1 + (2 + 1 + 1) =
            // 5.
            count += 1 /* for current file */ + (dfile.isDirectory() ? countEntriesInEntry(dfile) : 0);
        }
        return count;
    }

    /**
     * Returns 1 for a file. For a directory it counts every descendant but not the directory
     * itself, which is why countEntriesInEntries adds 1 for it separately.
     */
    public int countEntriesInEntry(DFile dfile) {

        int count = 0;

        if (!dfile.isDirectory()) {
            ++count;
        } else {
            List<DFile> fList = list(dfile);
            for (DFile file : fList) {
                ++count;
                if (file.isDirectory()) {
                    count += countEntriesInEntry(file);
                }
            }
        }
        return count;
    }


    /**
     * The number of direct children of a directory, or 1 for a file.
     */
    public int countEntriesInEntry_1stLevelOnly(DFile dfile) {
        int count = 0;
        if (!dfile.isDirectory()) {
            ++count;
        } else {
            List<DFile> fList = list(dfile);
            count = fList.size();
        }
        return count;
    }

    public int countFilesInEntries(List<DFile> dFileList) {
        int count = 0;
        for (DFile dfile : dFileList) {
            count += countFilesInEntry(dfile);
        }
        return count;
    }

    /**
     * Counts only non-directory entries, at any depth, so a directory holding nothing but empty
     * subdirectories gives 0.
     */
    private int countFilesInEntry(DFile dfile) {
        int count = 0;
        if (!dfile.isDirectory()) {
            ++count;
        } else {
            List<DFile> fList = list(dfile);
            for (DFile file : fList) {
                if (!file.isDirectory()) {
                    ++count;
                } else {
                    count += countFilesInEntry(file);
                }
            }
        }
        return count;
    }

    public void move(List<DFile> source, DFile targetDir, ActionCallback<MoveResult>
            result) throws Exception {
        if (result == null)
            throw new Exception("Callback can not be null.");
        // Entries are handled in list order with the same callback, and moveDir reuses that
        // callback for the children it moves; an exception stops the remaining entries.
        for (DFile entry : source) {
            if (entry.isDirectory()) {
                moveDir(entry, targetDir, result);
            } else {
                moveFile(entry, targetDir, result);
            }
        }
    }

    private void moveFile(DFile file, DFile targetDir, ActionCallback<MoveResult>
            result) throws Exception {

        // Looks for an entry with the same name under the target. If it is this very file, the
        // file is already in place and the method returns without asking the callback.
        DFile existingFile = isEntryExists(targetDir.getFileId(), file.getName());
        if ((existingFile != null) && (existingFile.getFileId() == file.getFileId())) {
            return;
        }

        // The callback sees the clashing entry, or null when there is none, and may clear override
        // to skip this file; by default the move goes ahead.
        MoveResult data = new MoveResult(existingFile, file, true);
        result.actionPerformed(data);
        if (!data.override) {
            return;
        }

        // remove returns early on null, so with no clash this only changes the parent. A clashing
        // entry is deleted together with its encrypted file before the move.
        remove(data.existing);
        file.setParentFileId(targetDir.getFileId());
        this.save(file);
    }

    private void moveDir(DFile dir, DFile targetDir, ActionCallback<MoveResult> result) throws Exception {

        // Moving a directory onto itself is reported through movingDirToTheSameDir and then
        // skipped, whatever the callback sets in override.
        if (dir.getFileId() == targetDir.getFileId()) {
            MoveResult data = new MoveResult(null, dir, true);
            data.movingDirToTheSameDir = true;
            result.actionPerformed(data);
            return;
        }

        DFile existingDir = isEntryExists(targetDir.getFileId(), dir.getName());
        if ((existingDir != null) && (existingDir.getFileId() == dir.getFileId())) {
            return;
        }

        MoveResult data = new MoveResult(isEntryExists(targetDir.getFileId(), dir.getName()), dir, true);
        result.actionPerformed(data);
        if (!data.override) {
            return;
        }

        // Merges into an existing same-named directory or recreates it under the target. Children
        // are moved first, and the source is removed only when none stayed behind, because remove
        // is recursive and would delete a child the callback declined.
        if (data.existing != null) {
            move(list(dir), data.existing, result);
        } else {
            DFile newDir = createDir(dir.getName(), targetDir);
            move(list(dir), newDir, result);
        }
        if (list(dir).isEmpty()) remove(dir);
    }

    /**
     * Works depth-first: children are removed before the entry's own row. For a file, the
     * encrypted disk file is deleted before the row; a null entry is ignored.
     */
    public void remove(DFile entry) throws Exception {
        if (entry == null) return;

        if (entry.isDirectory()) {
            List<DFile> fList = list(entry);
            for (DFile dFile : fList) {
                remove(dFile);
            }
        } else {
            XFile.delete(getFile(entry));
        }
        dao().remove(entry);
    }

    /**
     * Works like move but leaves the sources in place; each copy gets a new row and uuid from
     * createFile or createDir.
     */
    public void copy(List<DFile> source, DFile targetDir, ActionCallback<MoveResult>
            result) throws Exception {
        if (result == null)
            throw new Exception("Callback can not be null.");
        for (DFile entry : source) {
            if (entry.isDirectory()) {
                copyDir(entry, targetDir, result);
            } else {
                copyFile(entry, targetDir, result);
            }
        }
    }

    private void copyFile(DFile sourceFile, DFile targetDir, ActionCallback<MoveResult> result) throws Exception {

        DFile existingFile = isEntryExists(targetDir.getFileId(), sourceFile.getName());
        String fileName = sourceFile.getName();
        // Passing the whole name with an empty extension puts the suffix after the extension, so
        // a.jpg becomes a.jpg_1. In this case no callback is asked.
        if ((existingFile != null) &&
                (existingFile.getFileId() == sourceFile.getFileId())
        ) {
            // target dir is the source file's own dir
            // add postfix to the file name
            fileName = getSafeFileName(sourceFile.getParentFileId(), fileName, "");
        } else {
            MoveResult data = new MoveResult(existingFile, sourceFile, true);
            result.actionPerformed(data);
            if (!data.override) {
                return;
            }
        }
        // The copy always gets a fresh uuid, so its encrypted file is a separate copy of the
        // source's bytes.
        DFile targetFile = createFile(targetDir.getFileId(), fileName);

        File uuidSourceFile = getFile(sourceFile);
        File uuidTargetFile = getFile(targetFile);
        // Logs whether the source's encrypted file exists before copying.
        L.d(TAG, XFile.exists(uuidSourceFile) ? "exists" : "not exists");
        XFile.copy(uuidSourceFile, uuidTargetFile, true);
        // [delete existing] if target dir is not the source file's own dir
        if ((existingFile != null) && (existingFile.getFileId() != sourceFile.getFileId())) {
            // The clashing entry is removed only after the copy exists.
            remove(existingFile);
        }
    }

    private void copyDir(DFile sourceDir, DFile targetDir, ActionCallback<MoveResult> result) throws Exception {

        // check whether the source dir is the target dir itself
        if (sourceDir.getFileId() == targetDir.getFileId()) {
            // prevent to create one copy in one copy in one copy ...
            MoveResult data = new MoveResult(null, sourceDir, true);
            data.movingDirToTheSameDir = true;
            result.actionPerformed(data);
            return;
        }
        DFile existingDir = isEntryExists(targetDir.getFileId(), sourceDir.getName());
        String dirName = sourceDir.getName();
        // For a directory in its own parent the same suffixing applies: docs becomes docs_1, or
        // docs_2 if docs_1 is taken.
        if ((existingDir != null) &&
                (existingDir.getFileId() == sourceDir.getFileId())
        ) {
            // target dir is the source dir's own parent
            // add postfix to the dir name
            dirName = getSafeFileName(sourceDir.getParentFileId(), dirName, "");
        } else {
            MoveResult data = new MoveResult(existingDir, sourceDir, true);
            result.actionPerformed(data);
            if (!data.override) {
                return;
            }
        }

        // When a different directory of that name exists, the children are merged into it, and
        // each clash inside goes through the callback again. Otherwise a new directory, possibly
        // with a suffixed name, receives the copies.
        if ((existingDir != null ) && (existingDir.getFileId() != sourceDir.getFileId())){
            // copy inside
            copy(list(sourceDir), existingDir, result);
        } else {
            // copy as new dir
            copy(list(sourceDir), createDir(dirName, targetDir), result);
        }
    }

    public DFile getParentDir(DFile file) {
        return dao().find(file.getParentFileId());
    }


    /**
     * Carries one clash to the callback. existing is the entry already holding the name at the
     * target, or null; new_ is the entry being moved or copied; override says whether to go ahead.
     * movingDirToTheSameDir is set when a directory is moved or copied onto itself.
     */
    public static class MoveResult {
        public boolean override;
        boolean movingDirToTheSameDir;
        DFile existing;
        DFile new_;

        MoveResult(DFile existing, DFile new_, boolean override) {
            this.existing = existing;
            this.new_ = new_;
            this.override = override;
        }
    }

    /**
     * Sums the lengths of the encrypted disk files under the given entries, recursing through
     * directories. A missing file adds 0, since File.length returns 0 for it.
     */
    public long getMemorySize_Entries(List<DFile> list) throws Exception {
        long size = 0;
        for (DFile dFile : list) {
            if (dFile.isDirectory()) {
                List<DFile> childs = dao().list(DFileScheme.COLUMN_PARENTFILEID, dFile.getFileId());
                size += getMemorySize_Entries(childs);
            } else {
                File file = getFile(dFile);
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Returns a safe for {@link DFile} name.
     *
     * @param parentFileId Parent folder.
     * @param desiredName  Desired file name including extension.
     * @return Unique file name.
     */
    public String getSafeFileName(long parentFileId, String desiredName) {
        return getSafeFileName(
                parentFileId,
                XFile.getFileNameWithoutExtension(desiredName),
                XFile.getExtension(desiredName));
    }

    /**
     * Tries the name as it is, then appends _1, _2 and so on before the extension until no sibling
     * under the parent has that name. For example, photo.jpg with photo.jpg and photo_1.jpg
     * present gives photo_2.jpg; an empty extension adds no dot.
     */
    private String getSafeFileName(long parentFileId, String desiredNameWithoutExtension, String desiredExtension) {
        int count = 0;
        String extensionPart = (desiredExtension.equalsIgnoreCase("")) ? "" : "." + desiredExtension;
        String name = desiredNameWithoutExtension + extensionPart;
        while (isEntryExists(parentFileId, name) != null) {
            ++count;
            name = desiredNameWithoutExtension + "_" + count + extensionPart;
        }
        return name;
    }

    /**
     * Returns a Dao for {@link DFile}.
     */
    public Dao<DFile> dao() {
        // Looked up on each call, so it follows the DAO that reOpenDatabase replaces; getInstance
        // builds the factory on first use.
        return DatabaseDaoFactory.getInstance(context).getDao(DFile.class);
    }


    /**
     * The root itself yields "\\". For any other entry, each ancestor's name is prepended through
     * File until find no longer returns a parent, and the result is an absolute path in the
     * platform's form.
     */
    public String getRelativePath(DFile dFile) {
        File res = new File(dFile.getName());
        if (dFile.getParentFileId() ==/* root */ -1) {
            return "\\";
        }
        DFile parent = dao().find(dFile.getParentFileId());
        while (parent != null) {
            res = new File(parent.getName(), res.getAbsolutePath());
            parent = dao().find(parent.getParentFileId());
        }
        return res.getAbsolutePath();
    }

}
