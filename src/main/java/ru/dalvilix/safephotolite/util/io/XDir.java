/*
 * Static helpers that walk, count, copy, move, create and delete directory trees through
 * java.io.File. The recursive walkers list names with File.list, rebuild children with combine,
 * and treat a null listing as an empty or unreadable directory rather than an error. Callbacks
 * come in through IAction, whose boolean result either gates descent into a subdirectory or stops
 * a walk. Copy and move hand each file to XFile together with an optional ICrypto that replaces
 * the byte copy. isFilesCountInEntryMoreThanOrEqualN keeps its count in a field that each check
 * consumes.
 */
package ru.dalvilix.safephotolite.util.io;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XDir {
    /**
     * Both read and write permission are needed; null yields false rather than throwing.
     */
    public static boolean hasRWAccess(File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.canRead()) {
            return false;
        }
        if (!dir.canWrite()) {
            return false;
        }

        return true;
    }

    public static boolean hasRAccess(File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.canRead()) {
            return false;
        }

        return true;
    }

    public static int countDirsInEntries(List<File> entries) {
        int i = 0;

        for (File entry : entries) {
            i += countDirsInEntry(entry);
        }
        return i;
    }

    /**
     * Counts the entry itself plus every directory beneath it, while a plain file counts 0.
     * Example: a directory holding one subdirectory and two files returns 2. A directory whose
     * listing is null still counts as 1.
     */
    public static int countDirsInEntry(File entry){
        if (entry.isFile()) {
            return 0;
        }

        int i=1;

        String[] files = entry.list();
        if (files == null) {
            return i;
        }

        for (String file_entry : files) {
            File file = combine(entry,file_entry);

            if (!file.isFile()) {
                i += countDirsInEntry(file);
            }
        }

        return i;
    }

    public static int countFilesInEntries(List<File> entries) {
        int i = 0;

        for (File entry : entries) {
            i += countFilesInEntry(entry);
        }

        return i;
    }

    /**
     * Counts plain files under entry recursively; an entry that is itself a file counts 1, a null
     * listing counts 0, and directories add nothing themselves.
     */
    public static int countFilesInEntry(File entry){
        if (entry.isFile()) {
            return 1;
        }

        int i=0;

        String[] files = entry.list();
        if (files == null) {
            return i;
        }
        for (String file_entry : files) {
            File file = combine(entry,file_entry);

            if (file.isFile()) {
                i++;
            } else {
                i += countFilesInEntry(file);
            }
        }

        return i;
    }

    /**
     * Files are passed to the action and their return value ignored, while a directory is passed
     * first and walked into only if the action returns true. The entry itself is never passed to
     * the action, and order follows File.list, which defines no order.
     */
    public static void forEach(File entry, IAction action) throws Exception {
        if (!entry.exists()) {
            return;
        }

        String[] files = entry.list();
        if (files == null) {
            return;
        }

        for (String file_entry : files) {
            File file = XIO.combine(entry,file_entry);

            if (file.isFile()) {
                action.process(file);
            } else {
                boolean allow_recursive=action.process(file);

                if (allow_recursive) {
                    forEach(file,action);
                }
            }
        }
    }

    /**
     * Checks whether a tree holds at least n files by counting down from n and stopping once n
     * drops below 1. Example: with n=3, a directory of five files reaches 0 on the third file and
     * result gives true, while two files leave n at 1 and result gives false. Because n is
     * consumed, each instance serves one check with n of at least 1.
     */
    public static class isFilesCountInEntryMoreThanOrEqualN{
        long n;
        public isFilesCountInEntryMoreThanOrEqualN(long n){
            this.n=n;
        }

        public boolean result(File entry) {
            countTillN(entry);
            return n==0;
        }

        public void countTillN(File entry){
            if (entry.isFile()) {
                n--;
                return;
            }

            File[] files = entry.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file.isFile()) {
                    n--;
                } else {
                    // The n<1 check after each child, including after this recursive call, lets an
                    // early stop deep in the tree unwind through every level without listing
                    // further entries.
                    countTillN(file);
                }
                if (n<1) {
                    return;
                }
            }
        }
    }

    /**
     * Depth-first over files only; an entry that is a file is itself given to the action. Returns
     * false when entry is missing or when the action returns false, and in that case stops the
     * whole walk.
     */
    public static boolean forEachFile(File entry, IAction action) throws Exception {
        if (!entry.exists()) {
            return false;
        }

        if (entry.isFile()) {
            return action.process(entry);
        }

        String[] files = entry.list();
        // A directory that can't be listed counts as walked, not as a failure.
        if (files == null) {
            return true;
        }

        for (String file_entry : files) {
            File file = XIO.combine(entry,file_entry);

            if (file.isFile()) {
                boolean result=action.process(file);

                if (!result) {
                    return false;
                }
            } else {
                boolean result=forEachFile(file,action);

                if (!result) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * entryAction filters: each child, file or directory, is offered to it first, and a false
     * skips that child without ending the walk. Accepted files go to fileAction, whose false stops
     * the whole walk, as does a false from a recursive call. An entry that is itself a file
     * returns true without calling either action.
     */
    public static boolean forEachFile(File entry, IAction fileAction, IAction entryAction) throws Exception {
        if (!entry.exists()) {
            return false;
        }

        if (entry.isFile()) {
            return true;
        }

        String[] files = entry.list();
        if (files == null) {
            return true;
        }

        for (String file_entry : files) {
            File file = XIO.combine(entry,file_entry);

            if (file.isFile()) {
                boolean allow_entry_action=entryAction.process(file);

                if (allow_entry_action) {
                    boolean result=fileAction.process(file);

                    if (!result) {
                        return false;
                    }
                }
            } else {
                boolean allow_entry_action=entryAction.process(file);
                if (allow_entry_action) {
                    boolean result=forEachFile(file,fileAction,entryAction);

                    if (!result) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * A null or empty list counts as success; otherwise each root goes through the single-action
     * forEachFile in order, and the first false, including a missing root, ends the loop.
     */
    public static boolean forEachFile(List<File> entries, IAction fileAction) throws Exception {
        if (entries == null) {
            return true;
        }

        if (entries.size() == 0) {
            return true;
        }

        for (File e : entries) {
            boolean result=forEachFile(e,fileAction);

            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recreates the tree of from under to, creating directories with create and passing each file
     * to XFile.copy, with replace forced true below the top. replace only matters for the top
     * target: an existing to with replace false copies nothing.
     */
    public static void copy(File from, File to, boolean replace, ICrypto crypto) throws Exception {
        if (to.exists()) {
            if (!replace) {
                return;
            }
        } else {
            create(to);
        }

        String[] files=from.list();

        for (int i=0; i < files.length; i++) {
            File from2=combine(from,files[i]);
            File to2=combine(to,files[i]);

            if (from2.isDirectory()) {
                copy(from2,to2,true,crypto);
            } else {
                XFile.copy(from2,to2,true,crypto);
            }
        }

    }

    /**
     * Same walk as copy, but each file goes through XFile.move, and each subdirectory and then
     * from itself are removed with delete after their contents have moved. Because delete is
     * recursive, it also removes whatever the file moves left behind in those directories.
     */
    public static void move(File from, File to, boolean replace, ICrypto crypto) throws Exception {
        if (to.exists()) {
            if (!replace) {
                return;
            }

        } else {
            create(to);
        }

        String[] files=from.list();

        for (int i=0; i < files.length; i++) {
            File from2=combine(from,files[i]);
            File to2=combine(to,files[i]);

            if (from2.isDirectory()) {
                move(from2,to2,true,crypto);
                delete(from2);
            } else {
                XFile.move(from2,to2,true,crypto);
            }
        }

        delete(from);
    }

    /**
     * A single rename of the whole directory; replace only decides whether an existing target
     * stops the call early, and a failed renameTo raises an Exception.
     */
    public static void move(File from, File to, boolean replace) throws Exception {
        if (to.exists()) {
            if (!replace) {
                return;
            }
        }

        boolean result=from.renameTo(to);

        if (!result) {
            throw new Exception("Cant move directory " + from.getAbsolutePath());
        }
    }

    /**
     * Builds prefix-yyyyMMdd-HHmmss from the current time, or just the timestamp when prefix is
     * empty. Example: prefix photos at 14:05:09 gives photos-YYYYMMDD-140509. Two calls within the
     * same second return the same name.
     */
    public static String getUniqueName(String prefix) {
        String name = "";

        if (!prefix.equals("")) {
            name += prefix + "-";
        } else {
            name += prefix;
        }

        name += new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        return name;
    }

    /**
     * Appends _1, _2 and so on until no entry of that name exists in dir; with name and name_1
     * present it returns name_2. Any existing entry, file or directory, counts as taken.
     */
    public static String getSafeDirName(File dir, String name) {
        String suffix = "";
        int i = 0;
        while (true) {
            File file = new File(dir, name + suffix);

            if (file.exists()) {
                i++;
                suffix = "_" + String.valueOf(i);
            } else {
                break;
            }
        }

        return name + suffix;
    }

    public static String getUniqueName(long time) {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(time);
    }

    /**
     * mkdirs also creates missing parents; an existing directory is left alone, and a failed
     * mkdirs, including when a plain file already sits at that path, raises an Exception.
     */
    public static void create(File dir) throws Exception {
        if (!exists(dir)) {
            boolean result=dir.mkdirs();

            if (!result) {
                throw new Exception("Can't create directory \"" + dir.getAbsolutePath() + "\"");
            }
        }
    }

    /**
     * True only for an existing directory; a plain file at the path gives false.
     */
    public static boolean exists(File dir) {
        return dir.isDirectory() && dir.exists();
    }

    public static boolean isDirectory(File dir) {
        return dir.isDirectory();
    }

    /**
     * Depth-first, because File.delete on a non-empty directory fails, so contents must go before
     * their directory. Individual delete results are not checked, so a partly deleted tree can
     * remain with no error.
     */
    public static void delete(File dir) {
        if (!exists(dir)) {
            return;
        }

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    delete(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Empties dir but keeps it, using the recursive delete for subdirectories.
     */
    public static void clean(File dir) {
        if (!exists(dir)) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delete(file);
            } else {
                file.delete();
            }
        }
    }

    public static File combine(File dir, String dir_name) {
        return new File(dir,dir_name);
    }

    /**
     * Renames within the same parent directory, so new_name is a bare name, not a path.
     */
    public static void rename(File dir, String new_name) throws Exception {
        File to = combine(dir.getParentFile(),new_name);
        boolean result=dir.renameTo(to);

        if (result) {
            return;
        }

        throw new Exception("Cant rename directory " + dir.getAbsolutePath());
    }

    public static long getFileSize(File file_dir) {
        return XIO.getFileSize(file_dir);
    }
    /**
     * Whenever a non-null instance is passed, it replaces the plain byte copy or move of a single
     * file in XDir and XFile.
     */
    public interface ICrypto {
        void cryptoRun(File from, File to) throws Exception;

        int getCryptedFilesCount();

        List<File> getNotCryptedFiles();
    }

    /**
     * In forEach a true return on a directory permits descent; in forEachFile a false return stops
     * the walk.
     */
    public interface IAction {
        boolean process(File file) throws Exception;
    }

    public interface IAction_string {
        boolean process(String file) throws Exception;
    }

}
