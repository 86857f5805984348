/*
 * Lets the user browse real filesystem directories in an AlertDialog, starting at startDir or at
 * external storage, and reports the directory being shown when Ok is pressed. The constructor
 * lists entries, builds the dialog and shows it straight away. Tapping a row moves into that
 * directory, or up for the ".." row, and then refreshes the title, the entries and the adapter.
 * m_entries is shared between listDirs, which refills it, and DirAdapter, which displays it.
 * Exceptions are logged and swallowed, so a failure leaves the dialog partly built or not shown.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;

public class DlgChooseDir implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    private static final String TAG = DlgChooseDir.class.getSimpleName();
    /**
     * The backing list of every DirAdapter, cleared and refilled in place by listDirs.
     */
    List<File> m_entries = new ArrayList<File>();
    Activity m_context;
    AlertDialog m_alertDialog;
    File m_currentDir;
    ListView m_list;
    IResult m_result;
    /**
     * When set, the ".." row is left out at this path, and this prefix is cut from the path shown
     * in the title.
     */
    String m_root;
    String m_title;

    public DlgChooseDir(Activity context, IResult result, String startDir, String root, String title) {
	try {
	    m_context = context;
	    m_result = result;
	    m_root = root;
	    m_title = title;
	    if (startDir != null)
		m_currentDir = new File(startDir);
	    else
		m_currentDir = Environment.getExternalStorageDirectory();
	    // Entries must exist before the adapter is created, because the adapter wraps m_entries.
	    listDirs();

	    DirAdapter adapter = new DirAdapter(R.layout.list_item_textview_row);

	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    // The listener passed here has an empty onClick; row taps are handled by onItemClick,
	    // which is set on the list view further down.
	    builder.setAdapter(adapter, this);

	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    if (m_result != null)
			m_result.onDirSelected(m_currentDir.getAbsolutePath());
		    dialog.dismiss();
		}
	    });

	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    dialog.cancel();
		}
	    });

	    m_alertDialog = builder.create();
	    // setSelectedDir writes to m_alertDialog, so it can only run after create().
	    setSelectedDir();
	    m_list = m_alertDialog.getListView();
	    m_list.setOnItemClickListener(this);
	    m_alertDialog.show();
	    // The buttons exist only once the dialog is shown, so the colours are set after show().
	    m_alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
		    ThemeUtil.getButtonTextColor(m_alertDialog.getContext()));
	    m_alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
		    ThemeUtil.getButtonTextColor(m_alertDialog.getContext()));
	} catch (Exception ex) {
	    L.e(TAG, ex);
	}
    }

    private void listDirs() {
	try {
	    m_entries.clear();
	    // listFiles returns null if the directory cannot be read, and then the list holds at most
	    // the ".." row.
	    File[] dirs = m_currentDir.listFiles();

	    // The ".." placeholder is added unless the directory has no parent or is the root itself.
	    // Only its name is used later, as a marker.
	    if (m_currentDir.getParent() != null && !m_currentDir.getAbsolutePath().equals(m_root))
		m_entries.add(new File(".."));

	    if (dirs != null)
		for (File file : dirs)
		    if (file.isDirectory())
			m_entries.add(file);

	    // The sort is by lowercase name. ".." usually comes first because '.' sorts before letters
	    // and digits.
	    Collections.sort(m_entries, new Comparator<File>() {
		@Override
		public int compare(File object1, File object2) {

		    return object1.getName().toLowerCase(Locale.getDefault())
			    .compareTo(object2.getName().toLowerCase(Locale.getDefault()));
		}
	    });
	} catch (Exception e) {
	    L.e(TAG, e);
	}
    }

    /**
     * This is left empty because row clicks go through onItemClick instead.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
	try {
	    if (which >= 0 && which < m_entries.size()) {
		// For the ".." row, the new directory is the real parent of the current one, not the
		// placeholder File.
		if (m_entries.get(which).getName().equals("..")) {
		    m_currentDir = m_currentDir.getParentFile();
		} else {
		    m_currentDir = m_entries.get(which);
		}
		// The title is updated first. Then the entries are relisted, and a fresh adapter is set so
		// the list redraws with the new contents.
		setSelectedDir();
		listDirs();
		DirAdapter adapter = new DirAdapter(R.layout.list_item_textview_row);
		m_list.setAdapter(adapter);
	    }
	} catch (Exception ex) {
	    L.e(TAG, ex);
	}
    }

    /**
     * The title is m_title, then a line break, then the path below the root. For example, with
     * root "/storage/emulated/0" and current directory "/storage/emulated/0/DCIM", it shows
     * "/DCIM". If the path is not longer than the root, it shows "/".
     */
    private void setSelectedDir() {
	String title = m_title + ":\n";
	if (m_root != null) {
	    m_alertDialog.setTitle(title + (m_root.length() < m_currentDir.getAbsolutePath().length() ? m_currentDir

	    .getAbsolutePath().substring(m_root.length()) : "/"));
	} else {
	    m_alertDialog.setTitle(title + m_currentDir.getAbsolutePath());
	}
    }

    public interface IResult {
	void onDirSelected(String sDir);
    }

    public class DirAdapter extends ArrayAdapter<File> {

	public DirAdapter(int resource) {
	    super(m_context, resource, m_entries);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    TextView tv = null;
	    try {

		// ArrayAdapter inflates the row layout given without a text view id, so this cast needs
		// that layout's root to be a TextView.
		tv = (TextView) super.getView(position, convertView, parent);

		// The ".." row gets the upload icon, and every real directory gets the folder icon.
		if (m_entries.get(position).getName().equals("..")) {

		    tv.setText("..");
		    Drawable uploaddrawable = m_context.getResources().getDrawable(R.drawable.upload);
		    tv.setCompoundDrawablesWithIntrinsicBounds(uploaddrawable, null, null, null);

		} else {
		    tv.setText(m_entries.get(position).getName());
		    Drawable folder_filled_drawable = m_context.getResources().getDrawable(R.drawable.folder_filled);
		    tv.setCompoundDrawablesWithIntrinsicBounds(folder_filled_drawable, null, null, null);
		}
	    } catch (Exception e) {
		L.e(TAG, e);
	    }
	    // If binding threw before super.getView returned, null is returned.
	    return tv;
	}

    }

}
