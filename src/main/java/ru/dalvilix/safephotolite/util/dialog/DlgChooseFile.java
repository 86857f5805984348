/*
 * Shows a dialog that lets the user browse folders and pick one file. The constructor sets the
 * start folder, fills the list through update() and builds the dialog; show() then opens it.
 * update() rebuilds the entries from currentDir with updateEntries() and puts a new DirAdapter on
 * the shared ListView. Row clicks in the adapter change currentDir and call update() again, so the
 * same dialog moves between folders. Choosing a plain file closes the dialog and passes that file
 * to IResult.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.CollectionsUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.StringUtil;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class DlgChooseFile {

    private static final String TAG = "DlgChooseFile";

    /**
     * Receives the file the user picked, and is called only after the dialog has been cancelled.
     */
    public interface IResult {
        void onChooseFile(File item);
    }

    /**
     * A File with this name is added as the "level up" row, and rows are matched against it by
     * name only.
     */
    private final String parentEntryName = "<..>";

    private Activity context;
    /**
     * Folder now listed; the adapter's click handler changes it and then calls update().
     */
    private File currentDir;
    private AlertDialog dialog;
    private ListView listView;
    private IResult result;

    /**
     * Replaced by a new list on each updateEntries() call, so each update needs a new adapter over
     * it.
     */
    private List<File> entries = new ArrayList<>();

    /**
     * Any exception while building is logged and not thrown, which leaves dialog unset.
     */
    public DlgChooseFile(Activity context, String path, IResult result) {
        try {
            this.context = context;
            this.result = result;
            // A null or empty path starts at the external storage root.
            if (!StringUtil.isNullOrEmpty(path))
                currentDir = new File(path);
            else
                currentDir = Environment.getExternalStorageDirectory();
            this.listView = new ListView(this.context);

            // Runs before the dialog exists, so update() skips the title here and it is set on the
            // builder below.
            update();

            // dialog
            AlertDialog.Builder b = new AlertDialog.Builder(this.context);
            b.setView(this.listView);
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.setCancelable(true);
            b.setTitle(currentDir.getAbsolutePath());

            dialog = b.create();

        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Builds the rows: an optional level-up entry, then the folder contents with hidden folders
     * removed, directories first. If listing throws, the exception is logged and the list keeps
     * only what was added before.
     */
    private void updateEntries() {
        try {

            // files
            entries = new ArrayList<>();
            // The filesystem root has no parent, so it gets no level-up row.
            if (currentDir.getParent() != null)
                entries.add(0, new File(parentEntryName));

            // skip hidden dirs
            List<File> items = CollectionsUtil.filter(Arrays.asList(currentDir.listFiles()),
                    new CollectionsUtil.Predicate<File>() {
                        @Override
                        public boolean apply(File item) {
                            // Only directories whose name starts with a dot are dropped; dot-files
                            // stay, e.g. ".git/" is hidden but ".nomedia" is listed.
                            return item.isDirectory() ? !item.getName().startsWith(".") : true;
                        }
                    });

            // sort: directories on top, files - after
            Collections.sort(items, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Directories come before files, and names inside each group are compared in
                    // lower case with the default locale, e.g. "b.txt", "Photos/", "a.jpg" sorts
                    // as "Photos/", "a.jpg", "b.txt".
                    if (o1.isDirectory() && !o2.isDirectory())
                        // Directory before file
                        return -1;
                    if (!o1.isDirectory() && o2.isDirectory())
                        // File after directory
                        return 1;
                    if (o1.isFile() && o2.isFile())
                        // Both files - by name
                        return o1.getName().toLowerCase(Locale.getDefault()).compareTo(
                                o2.getName().toLowerCase(Locale.getDefault()));
                    // Sort by name
                    return o1.getName().toLowerCase(Locale.getDefault()).compareTo(
                            o2.getName().toLowerCase(Locale.getDefault()));
                }
            });

            // Appended after the level-up row, so that row stays at index 0.
            entries.addAll(items);

        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Draws each entry as a row with an optional icon and turns row taps into navigation or a file
     * choice.
     */
    public class DirAdapter extends ArrayAdapter<File> {

        private LayoutInflater inflater;

        public DirAdapter() {
            // Uses the entries list as it is when the adapter is made.
            super(context, R.layout.row_dlg_choose_dir, entries);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {

                // A recycled row is reused as it is, and all its fields are set again below.
                if (view == null) {
                    view = inflater.inflate(R.layout.row_dlg_choose_dir, parent, false);
                }

                final File entry = entries.get(position);

                AQuery aq = new AQuery(view);
                aq.id(R.id.text1).text((!entry.getName().equals(parentEntryName)) ? entry.getName() : parentEntryName);
                // parent directory entry
                if (entries.get(position).getName().equalsIgnoreCase(parentEntryName)) {
                    // text
                    aq.id(R.id.text1).text(context.getString(R.string.level_up));
                    // set icon
                    Drawable drawable = ThemeUtil.getDrawable(context, R.drawable.left);
                    aq.id(R.id.image).getImageView().setImageDrawable(drawable);
                    ThemeUtil.setImageViewColor(context, aq.id(R.id.image).getImageView(), ThemeUtil.getTextColor(context));
                    aq.id(R.id.image).visible();
                } else {
                    aq.id(R.id.text1).text(entries.get(position).getName());
                    if (entries.get(position).isDirectory()) {
                        // set icon
                        Drawable drawable = ThemeUtil.getDrawable(context, R.drawable.folder);
                        aq.id(R.id.image).getImageView().setImageDrawable(drawable);
                        ThemeUtil.setImageViewColor(context, aq.id(R.id.image).getImageView(), ThemeUtil.getTextColor(context));
                        aq.id(R.id.image).visible();
                    } else {
                        aq.id(R.id.image).gone();
                    }
                }

                // A new listener is set on every bind, so a recycled row always acts on the entry
                // it now shows.
                view.setOnClickListener(new OCL() {
                    @Override
                    public void onC(View v) {
                        try {
                            // The level-up row moves to the parent folder, a folder row enters
                            // that folder, and any other row is taken as the chosen file.
                            if (entry.getName().equals(parentEntryName)) {
                                if (currentDir.getParent() != null) {
                                    currentDir = currentDir.getParentFile();
                                    update();
                                }
                            } else if (entry.isDirectory()) {
                                currentDir = entry;
                                update();
                            } else {
                                // The dialog is closed before the callback runs, so the callback
                                // can open other dialogs.
                                dialog.cancel();
                                result.onChooseFile(entry);
                            }
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }
                    }
                });

            } catch (Exception e) {
                L.e(TAG, e);
            }

            return view;
        }

    }

    /**
     * Must follow the constructor, which creates the dialog.
     */
    public void show() {
        dialog.show();
        // Dialog buttons can be styled only after show(), because that is when they are created.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtil.getButtonTextColor(dialog.getContext()));
    }

    /**
     * Reloads entries for currentDir, swaps in a fresh adapter and keeps the title in step with
     * the path.
     */
    private void update() {
        // get files
        updateEntries();
        // show
        DirAdapter adapter = new DirAdapter();
        listView.setAdapter(adapter);
        // set title
        if (dialog != null)
            dialog.setTitle(currentDir.getAbsolutePath());
    }

}
