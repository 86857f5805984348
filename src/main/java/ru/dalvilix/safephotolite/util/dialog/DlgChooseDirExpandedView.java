/*
 * Shows the app's own DFile directory tree as a flat, indented list in an AlertDialog. The list is
 * built from DFileUtil's root plus the directories it returns for that root and the selected
 * files. The constructor lists the entries, builds the dialog and shows it. The row for the caller
 * directory is marked. Tapping any other row reports it through IResult, and every tap closes the
 * dialog.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileInfo;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class DlgChooseDirExpandedView {
	private static final String TAG = DlgChooseDirExpandedView.class.getSimpleName();

	private Activity m_context;
	private List<DFileInfo> m_entries = new ArrayList<DFileInfo>();
	private AlertDialog m_alertDialog;
	private DFileUtil m_dFileUtil;
	private ListView m_list;
	private DFile m_currentDir;
	private IResult m_result;
	/**
	 * These are passed to DFileUtil when listing, to decide which directories to return.
	 */
	private List<DFile> m_selectedFiles;
	private String m_root;
	private String m_title;

	public DlgChooseDirExpandedView(Activity context, IResult result, List<DFile> selectedFiles, String root,
	        String title, DFile caller) {
		try {
			m_context = context;
			m_result = result;
			m_root = root;
			m_title = title;

			m_dFileUtil = new DFileUtil(context);
			m_selectedFiles = selectedFiles;
			// caller is treated as the current directory. Its file id marks its row and suppresses
			// a result when that row is tapped.
			m_currentDir = caller;

			// listDirs replaces the m_entries object, so the adapter must be created after it to
			// wrap the new list.
			listDirs();

			DirAdapter adapter = new DirAdapter();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			// The list view is created here and attached with setView after create(), rather than
			// being supplied through the builder.
			m_list = new ListView(context);
			m_list.setAdapter(adapter);

			m_alertDialog = builder.create();
			m_alertDialog.setView(m_list);
			m_alertDialog.show();

		} catch (Throwable ex) {
			L.e(TAG, ex);
		}
	}

	private void setSelectedDir() {
	}

	public interface IResult {
		void onDirSelected(DFile sDir);
	}

	/**
	 * Row layout with an indent label, a name, a folder icon and a current-folder marker.
	 */
	public class DirAdapter extends ArrayAdapter<DFileInfo> {

		public DirAdapter() {
			super(m_context, R.layout.row_dlg_choose_dir, m_entries);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = convertView;
			try {
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(R.layout.row_dlg_choose_dir, null);
				}

				AQuery aq = new AQuery(view);

				DFileInfo dfile = m_entries.get(position);

				// Indentation is eight spaces per level, so level 2 gives sixteen spaces.
				String level = "";
				int level1 = dfile.level;
				while (level1-- > 0) {
					level += "        ";
				}

				aq.id(R.id.level).text(level);

				// The level 0 row is the root, shown with a string resource instead of its file
				// name.
				aq.id(R.id.text1).text(dfile.level == 0 ? m_context.getString(R.string.root_dir) : dfile.dFile.getName());

				Drawable d = ThemeUtil.getDrawable(m_context, R.drawable.folder_filled);
				aq.id(R.id.image).image(d).getImageView().setAlpha(0.6f);
				ThemeUtil.setImageViewColor(m_context, aq.id(R.id.image).getImageView(), ThemeUtil.getTextColor(m_context));

				// Rows are recycled, so the marker is shown or hidden on every bind.
				if (m_currentDir.getFileId() == m_entries.get(position).dFile.getFileId()) {
					aq.id(R.id.currentFolder).visible();
					ThemeUtil.setImageViewColor(m_context, aq.id(R.id.currentFolder).getImageView(), Color.BLUE);
				} else {
					aq.id(R.id.currentFolder).invisible();
				}
				// A new listener is attached on each bind so that it captures this row's position.
				view.setOnClickListener(new OCL() {
					@Override
					public void onC(View v) {
						try {
							// Tapping the current directory closes the dialog without calling
							// back.
							if (m_entries.get(position).dFile.getFileId() != m_currentDir.getFileId())
								m_result.onDirSelected(m_entries.get(position).dFile);
							m_alertDialog.dismiss();

						} catch (Throwable ex) {
							L.e(TAG, ex);
						}
					}
				});
			} catch (Throwable e) {
				L.e(TAG, e);
			}
			return view;
		}
	}

	private void listDirs() {
		try {
			m_entries.clear();

			DFile root = m_dFileUtil.getRoot();
			DFileInfo rootInfo = new DFileInfo(root, 0);
			// The result list replaces m_entries. The root info is then put at index 0 so the root
			// is always the first row.
			m_entries = m_dFileUtil.listDirs_IncludingSubDirs_ExcludingDirAndSubDirs(rootInfo, m_selectedFiles);
			m_entries.add(0, rootInfo);
		} catch (Throwable e) {
			L.e(TAG, e);
		}
	}

}
