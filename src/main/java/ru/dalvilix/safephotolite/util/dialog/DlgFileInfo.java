/*
 * Builds a multi-line text about a file or folder and shows it in a DlgOkW with one callback. One
 * overload reads a plain File directly. The other takes a DFile, resolves it through DFileUtil for
 * the path, size and permissions, and can hide the permission line. Each section is a localised
 * label and its value, and sections are separated by blank lines.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.DateUtil;
import ru.dalvilix.safephotolite.util.io.XDir;
import ru.dalvilix.safephotolite.util.io.XFile;
import ru.dalvilix.safephotolite.util.io.XIO;

public class DlgFileInfo {

    /**
     * Folder or file is decided by XDir.exists, and the size branch by XFile.exists.
     */
    public static void show(Activity context, File file, boolean show_path, DlgOkW.ICallback callback) throws Exception {

        // is dir
        boolean isDir = XDir.exists(file);

        // text
        String text = "";

        // is dir
        text = text + context.getString(isDir ? R.string.folder : R.string.file) + "\n" + "\n";

        // name
        text = text
                + context.getString(R.string.name)
                + ":\n"
                + file.getName();


        // path
        if (show_path)
            text = text + "\n"
                    + "\n"
                    + context.getString(R.string.file_path)
                    + ":\n"
                    + file.getAbsolutePath();


        // lastModified
        text = text + "\n"
                + "\n"
                + context.getString(R.string.file_lastModified)
                + ":\n"
                + DateUtil.format(file.lastModified(), DateUtil.getShortFormat());


        // length
        if (XFile.exists(file)) {
            // is file
            text = text + "\n" + "\n"
                    + context.getString(R.string.file_size)
                    + ":\n"
                    + XIO.formatSize(file.length());
        } else {
            // is dir
            text = text + "\n" + "\n"
                    + context.getString(R.string.file_size)
                    + ":\n"
                    + XIO.getMemorySize_Entry_Formated(file);
        }


        // permission
        text = text + "\n" + "\n"
                + context.getString(R.string.file_permission)
                + ":\n"
                + "-"
                + (file.canRead() ? "R" : "-")
                + (file.canWrite() ? "W" : "-");


        new DlgOkW(context)
                .title(context.getString(R.string.file_info))
                .message(text)
                .ok(callback)
                .show();
    }

    /**
     * Name, date and folder flag come from the DFile, while the path, file size and permissions
     * come from the resolved OS file.
     */
    public static void show(Activity context, DFile file, boolean show_path, boolean show_permission, DlgOkW.ICallback callback) throws Exception {
        DFileUtil util = new DFileUtil(context);
        File file_os = util.getFile(file);

        // is dir
        boolean isDir = file.isDirectory();

        // text
        String text = "";

        // is dir
        text = text + context.getString(isDir ? R.string.folder : R.string.file) + "\n" + "\n";

        // name
        text = text
                + context.getString(R.string.name)
                + ":\n"
                + file.getName();


        // path
        if (show_path)
            text = text + "\n"
                    + "\n"
                    + context.getString(R.string.file_path)
                    + ":\n"
                    + file_os.getAbsolutePath();


        // lastModified
        text = text + "\n"
                + "\n"
                + context.getString(R.string.file_lastModified)
                + ":\n"
                + DateUtil.format(file.getLastModified(), DateUtil.getShortFormat());


        // length
        if (!file.isDirectory()) {
            // is file
            text = text + "\n" + "\n"
                    + context.getString(R.string.file_size)
                    + ":\n"
                    + XIO.formatSize(file_os.length());
        } else {
            // is dir
            text = text + "\n" + "\n"
                    + context.getString(R.string.file_size)
                    + ":\n"
                    + XIO.formatSize(util.getMemorySize_Entries(new ArrayList<DFile>() {{
                // The one-element list means the size helper measures just this folder.
                add(file);
            }}));
        }


        // permission
        if (show_permission)
            text = text + "\n" + "\n"
                    + context.getString(R.string.file_permission)
                    + ":\n"
                    + "-"
                    + (file_os.canRead() ? "R" : "-")
                    + (file_os.canWrite() ? "W" : "-");

        new DlgOkW(context)
                .title(context.getString(R.string.file_info))
                .message(text)
                .ok(callback)
                .show();
    }

}
