package com.vs.crypt;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class XFile {
    /**
     * Read all bytes from file stream.
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static byte[] readAllBytes(File file) throws IOException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            byte result[] = new byte[fin.available()];
            fin.read(result);
            return result;
        } finally {
            close(fin);
        }
    }

    /**
     * Close IO object, ignoring close errors.
     *
     * @param obj
     */
    public static void close(Closeable obj) {
        if (null != obj) {
            try {
                obj.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Write bytes to file.
     * Existing content of the file is replaced.
     *
     * @param file
     * @param data
     * @throws IOException
     */
    public static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = null;
        try {
            create(file);
            out = new FileOutputStream(file.getAbsolutePath());
            out.write(data);
            out.flush();
        } finally {
            close(out);
        }
    }

    /**
     * Create file.
     *
     * @param file
     * @throws IOException
     */
    public static void create(File file) throws IOException {
        file.createNewFile();
    }

    /**
     * Delete file.
     *
     * @param file
     */
    public static void delete(File file) throws Exception {
        if (null == file) {
            return;
        }
        if (!exists(file)) {
            return;
        }
        if (!file.delete()) {
            throw new Exception("Can not delete file \"" + file.getName() + "\"");
        }
    }

    /**
     * This method uses files list contains methods to determine is the file exist or no.
     *
     * @param file
     * @return is the file exist or no.
     */
    public static boolean exists(File file) {
        String[] fileNames = file.getParentFile().list();
        for (int i = 0; i < fileNames.length; i++) {
            if (new File(file.getParentFile(), fileNames[i]).isDirectory()) {
                // this is folder.
            } else {
                // this is file.
                if (fileNames[i].equalsIgnoreCase(file.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Read all text from file
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static String readAllText(File file) throws IOException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            byte[] data = new byte[fin.available()];
            fin.read(data);
            return new String(data);
        } finally {
            close(fin);
        }
    }

    /**
     * Write {@code text} to file.
     * <br/> In case the file existed the old data replaced by {@code text}.
     *
     * @param file
     * @param text
     * @throws IOException
     */
    public static void writeString(File file, String text) throws IOException {
        FileOutputStream out = null;
        try {
            create(file);
            out = new FileOutputStream(file.getAbsolutePath());
            out.write(text.getBytes());
            out.flush();
        } finally {
            close(out);
        }
    }
}
