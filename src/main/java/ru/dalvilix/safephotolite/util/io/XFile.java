/*
 * Static helpers for single files: creating, naming, reading, writing, copying, moving, deleting
 * and classifying by extension. Copies use FileChannel.transferFrom, while the crypto-aware copy
 * and move hand the work to an XDir.ICrypto when one is given. Reads and writes close their
 * streams through close, which swallows IOException. The name helpers build collision-free names
 * by probing the target directory with this class's exists, which is case-insensitive and ignores
 * directories, and delete follows the same rule rather than File.exists.
 */
package ru.dalvilix.safephotolite.util.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.dalvilix.safephotolite.util.StringUtil;

public class XFile {
    /**
     * createNewFile leaves an existing file untouched, but the FileOutputStream opened next
     * truncates it.
     */
    public static FileOutputStream createFileForOutput(File file) throws IOException {
        create(file);
        return new FileOutputStream(file.getAbsolutePath());
    }

    public static FileInputStream createFileForInput(File file) throws IOException {
        create(file);
        return new FileInputStream(file.getAbsolutePath());
    }

    /**
     * Does nothing when the file already exists; the boolean result is discarded, and a missing
     * parent directory makes createNewFile throw IOException.
     */
    public static void create(File file) throws IOException {
        file.createNewFile();
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * Returns the text after the last dot, or empty when there is no dot or the dot is last.
     * Example: a.tar.gz gives gz, and notes. gives empty.
     */
    public static String getExtension(String filename) {
        int pos = filename.lastIndexOf(".");
        if (pos == -1) {
            return "";
        }
        if (pos == filename.length() - 1) {
            return "";
        }
        return filename.substring(pos + 1);
    }

    public static String getFileNameWithoutExtension(File file) {
        return getFileNameWithoutExtension(file.getName());
    }

    /**
     * Cuts at the last dot, and a name with no dot comes back whole. Example: a.tar.gz gives
     * a.tar, and .hidden gives empty.
     */
    public static String getFileNameWithoutExtension(String filename) {
        int pos = filename.lastIndexOf(".");
        if (pos == -1) {
            return filename;
        }
        return filename.substring(0, pos);
    }

    /**
     * Probes dir with the case-insensitive exists and inserts _1, _2 and so on before the
     * extension until a free name is found. Example: with photo.jpg and PHOTO_1.jpg present, photo
     * and jpg give photo_2.jpg.
     */
    public static String getSafeFileName(File dir, String name_without_extension, String ext) {
        String ext2 = "";
        if (!ext.equalsIgnoreCase("")) {
            ext2 = "." + ext;
        }

        String name_ext = name_without_extension + ext2;

        int i = 0;
        while (true) {
            File file = new File(dir, name_ext);

            if (exists(file)) {
                i++;
                name_ext = name_without_extension + "_" + String.valueOf(i) + ext2;
            } else {
                break;
            }
        }

        return name_ext;
    }

    /**
     * Splits name at its last dot and delegates; a name such as notes. yields an empty extension,
     * so the result drops the dot.
     */
    public static String getSafeFileName(File dir, String name) throws Exception {
        String name_wo_ext = getFileNameWithoutExtension(name);
        String ext = getExtension(name);
        return getSafeFileName(dir,name_wo_ext,ext);
    }

    /**
     * A rename only; replace just decides whether an existing target stops the call early, and a
     * false from renameTo raises an Exception.
     */
    public static void move(File from, File move_to, boolean replace) throws Exception {
        if (move_to.exists()) {
            if (!replace) {
                return;
            }
        }

        boolean result=from.renameTo(move_to);

        if (!result) {
            throw new Exception("Cant move file " + from.getAbsolutePath());
        }
    }

    /**
     * With crypto set, to_bytes stays null, so this method writes and deletes nothing and only
     * cryptoRun acts. Without crypto, the whole file is read into memory, written to to, and only
     * then is from deleted.
     */
    public static void move(File from, File to, boolean replace, XDir.ICrypto crypto) throws Exception {
        // Past this check an existing target is overwritten, since write truncates it.
        if (!replace && to.exists()) {
            return;
        }

        byte[] to_bytes=null;

        if (crypto != null) {
            crypto.cryptoRun(from,to);
        } else {
            to_bytes=readAllBytes(from);
        }

        if (to_bytes != null) {
            create(to);
            write(to,to_bytes);
            delete(from);
        }
    }

    /**
     * The format yyMMdd-hhmmss-SSS uses a 12-hour clock plus milliseconds. Example: prefix img and
     * ext jpg at 3:04:05.123 PM give img-YYMMDD-030405-123.jpg. A null or empty ext adds no dot,
     * and prefix must not be null because equals is called on it.
     */
    public static String getUniqueName(String prefix, String ext) {
        String name = "";

        if (!prefix.equals("")) {
            name += prefix + "-";
        } else {
            name += prefix;
        }

        name += new SimpleDateFormat("yyMMdd-hhmmss-SSS", Locale.US).format(new Date());

        String ext2="";

        if (!StringUtil.isNullOrEmpty(ext)) {
            ext2 += "." + ext;
        }

        name += ext2;

        return name;
    }

    /**
     * Copies into dir_out under the same name, and replace false leaves an existing file
     * untouched. The output stream truncates the target before transferFrom writes
     * inChannel.size() bytes starting at position 0.
     */
    public static void copyFileToDir(File file_in, File dir_out, boolean replace) throws Exception {
        File out = new File(dir_out, file_in.getName());

        if (!out.exists()) {
            out.createNewFile();
        } else {
            if (!replace) {
                return;
            }
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(file_in).getChannel();
            outChannel = new FileOutputStream(out).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            XFile.close(inChannel);
            XFile.close(outChannel);
        }
    }

    /**
     * Works like copyFileToDir but takes the full target path.
     */
    public static void copy(File file_in, File file_out, boolean replace) throws Exception {
        if (!file_out.exists()) {
            file_out.createNewFile();
        } else {
            if (!replace) {
                return;
            }
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(file_in).getChannel();
            outChannel = new FileOutputStream(file_out).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            XFile.close(inChannel);
            XFile.close(outChannel);
        }
    }


    /**
     * replace false with an existing target copies nothing.
     */
    public static void copy(File from, File to, boolean replace, XDir.ICrypto crypto) throws Exception {
        if (!replace && to.exists()) {
            return;
        }

        // With crypto set, cryptoRun alone produces the target; otherwise the channel copy runs,
        // and because the replace check above already passed, the inner copy never returns early
        // on an existing target.
        if (crypto != null) {
            crypto.cryptoRun(from,to);
        }else{
            copy(from,to,replace);
        }
    }

    /**
     * Tolerates null and stays silent, so it can sit in finally blocks without masking the
     * exception that is already propagating.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {

            }
        }

    }

    /**
     * Closes in argument order; callers pass the wrapping stream before the stream it wraps, so
     * buffered data reaches the file before the inner stream closes.
     */
    public static void close(Closeable... list) {
        for (Closeable item : list) {
            close(item);
        }
    }

    /**
     * Scans the parent's listing for a non-directory entry whose name matches ignoring case, so a
     * differently cased file counts as present and a same-named directory does not. An unreadable
     * parent gives false.
     */
    public static boolean exists(File file) {
        File dir = file.getParentFile();
        boolean result = false;

        String[] files = dir.list();
        if (files == null) {
            return false;
        }

        for (int i = 0; i < files.length; i++) {
            String file_entry = files[i];
            File file2 = new File(dir, file_entry);

            if (file2.isDirectory()) {
                continue;
            }

            if (file_entry.equalsIgnoreCase(file.getName())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean isFile(File file) {
        return file.isFile();
    }

    /**
     * Null and missing files, judged by the case-insensitive exists, return quietly; only a
     * deletion that File.delete refuses throws DeleteFileException.
     */
    public static void delete(File file) throws Exception {
        if (file == null) {
            return;
        }
        if (!exists(file)) {
            return;
        }
        boolean result=file.delete();

        if (!result) {
            throw new DeleteFileException("Can not delete file \"" + file.getName() + "\"");
        }
    }

    /**
     * Sizes the buffer from available(), fills it with a single read call, and decodes with the
     * platform default charset.
     */
    public static String readAllText(File infile) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(infile);
            byte[] data = new byte[fis.available()];
            fis.read(data);

            return new String(data);
        } finally {
            XFile.close(fis);
        }
    }

    public static byte[] readAllBytes(File infile) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(infile);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            return data;
        } finally {
            XFile.close(fis);
        }
    }

    /**
     * Closes the passed stream, so the caller must not use it afterwards.
     */
    public static byte[] readAllBytes(FileInputStream inputStream) throws IOException {
        try {
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            return data;
        } finally {
            XFile.close(inputStream);
        }
    }

    /**
     * Reads in 2048-byte chunks until end of stream, so the size does not come from available();
     * the stream is closed in every case.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int length;
            while ((length = inputStream.read(buf)) != -1) {
                data.write(buf, 0, length);
            }
            return data.toByteArray();
        } finally {
            XFile.close(inputStream);
        }
    }

    /**
     * The text of from is appended to to, and either file is created empty first if it is missing.
     */
    public static void append(File from, File to) throws IOException {
        if (!to.exists()) {
            to.createNewFile();
        }
        if (!from.exists()) {
            from.createNewFile();
        }

        String text = readAllText(from);
        append(to,text);
    }

    /**
     * Encodes with the platform default charset and overwrites any existing content.
     */
    public static void writeString(File outfile, String data) throws IOException {
        FileOutputStream fos = null;
        try {
            create(outfile);
            fos = new FileOutputStream(outfile.getAbsolutePath());
            fos.write(data.getBytes());
            fos.flush();
        } finally {
            XFile.close(fos);
        }
    }

    public static void write(File outfile, byte[] data) throws IOException {
        FileOutputStream fos = null;
        try {
            create(outfile);
            fos = new FileOutputStream(outfile.getAbsolutePath());
            fos.write(data);
            fos.flush();
        } finally {
            XFile.close(fos);
        }
    }

    /**
     * FileWriter in append mode creates the file if it is missing and writes with the default
     * charset.
     */
    public static void append(File outfile, String data) throws IOException {
        FileWriter fos = null;
        try {
            fos = new FileWriter(outfile, true);
            fos.write(data);
            fos.flush();
        } finally {
            XFile.close(fos);
        }
    }

    /**
     * Copies the stream into outfile in 2048-byte chunks and returns the number of bytes written;
     * only the output stream is closed here, and the input stream stays open.
     */
    public static int write(InputStream inputStream, File outfile) throws IOException {
        FileOutputStream outputStream = null;

        byte[] buf = new byte[2048];
        try {
            int length = 0;
            int summ_length = 0;

            outfile.createNewFile();
            outputStream = new FileOutputStream(outfile.getAbsolutePath());

            while (true) {
                length = inputStream.read(buf);

                if (length == -1) {
                    break;
                }
                outputStream.write(buf, 0, length);
                outputStream.flush();
                summ_length += length;
            }

            return summ_length;

        } finally {
            XFile.close(outputStream);
        }
    }

    /**
     * Java serialization: object must be Serializable.
     */
    public static void write(Object object, String outfile) throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(outfile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
        } finally {
            XFile.close(oos, fos);
        }
    }

    /**
     * Counterpart of the serializing write; the caller casts the result, and readObject fails with
     * ClassNotFoundException when the stored class can't be loaded.
     */
    public static Object read(String infile) throws Exception {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(infile);
            ois = new ObjectInputStream(fis);
            return ois.readObject();
        } finally {
            XFile.close(ois, fis);
        }
    }

    public static File combine(File dir, String file_name) {
        return new File(dir,file_name);
    }

    /**
     * Returns the renamed File so the caller can keep working with the new path.
     */
    public static File rename(File file, String new_name) throws Exception {
        File file_out = combine(file.getParentFile(),new_name);
        boolean result=file.renameTo(file_out);

        if (result) {
            return file_out;
        }

        throw new Exception("Cant rename file " + file.getAbsolutePath());
    }

    /**
     * Case-sensitive: JPG does not match here, unlike isStaticImage, which lowercases the
     * extension first.
     */
    public static boolean isStaticImageFile(File src){
        String ext=XFile.getExtension(src);

        return ext.equals("jpg")||ext.equals("jpeg")||ext.equals("png");
    }
    public static boolean isGifFile(File src){
        String ext=XFile.getExtension(src);

        return ext.equals("gif");
    }

    public static boolean isHtmlFile(File src){
        String ext=XFile.getExtension(src);

        return ext.equals("html")||ext.equals("htm");
    }

    // Matching to file names
    public static boolean isGif(String src) {
        String ext = XFile.getExtension(src).toLowerCase();

        return ext.equals("gif");
    }

    public static boolean isVideo(String src) {
        String ext = XFile.getExtension(src).toLowerCase();

        return ext.equals("mp4") || ext.equals("avi") ||
                ext.equals("mov") || ext.equals("3gpp") ||
                ext.equals("3gp") || ext.equals("flv") ||
                ext.equals("webm") || ext.equals("mkv") || ext.equals("ogg");
    }

    public static boolean isStaticImage(String src) {
        String ext = XFile.getExtension(src).toLowerCase();

        return ext.equals("jpg") || ext.equals("jpeg") ||
                ext.equals("png");
    }

    public static boolean isAudio(String src) {
        String ext = XFile.getExtension(src).toLowerCase();

        return ext.equals("mp3") || ext.equals("wav") ||
                ext.equals("aac") || ext.equals("flac");
    }

    /**
     * Delegates to XIO.getFileSize, as XDir.getFileSize does.
     */
    public static long getFileSize(File file) {
        return XIO.getFileSize(file);
    }
}
