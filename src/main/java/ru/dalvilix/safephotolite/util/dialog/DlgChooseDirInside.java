/*
 * A directory picker that is set up through setters and opened with show(), which builds a custom
 * title-less Dialog. startDir is both the directory being browsed and the value reported by Ok.
 * Every navigation step, by row tap or the level-up button, changes startDir and calls update().
 * update() relists subdirectories, swaps in a new adapter and refreshes the path text. The dialog
 * cannot be cancelled from outside, so only Ok or Cancel closes it.
 */
package ru.dalvilix.safephotolite.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.ThemeUtil;
import ru.dalvilix.safephotolite.util.listeners.OCL;

public class DlgChooseDirInside {
	private static final String TAG = DlgChooseDirInside.class.getSimpleName();

	private Activity activity;
	private Dialog dialog;
	/**
	 * Refilled in place by listDirs, and wrapped by each new DirAdapter.
	 */
	private List<File> m_entries = new ArrayList<File>();

	private IResult m_result;
	private File startDir;
	private String title;
	/**
	 * At this path the level-up button is disabled; the comparison ignores case. The same prefix
	 * is cut from the displayed path.
	 */
	private String root;
	private List<File> exclude;
	private TextView path;
	private ListView list;
	private DirAdapter adapter;

	private ImageView levelUp;

	public void setExclude(List<File> exclude) {
		this.exclude = exclude;
	}

	/**
	 * This creates the list on first use, so repeated calls append.
	 */
	public void setExclude(File exclude) {
		if (this.exclude == null)
			this.exclude = new ArrayList<File>();
		this.exclude.add(exclude);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public void setStartDir(File startDir) {
		this.startDir = startDir;
	}

	/**
	 * The constructor only stores its arguments. Setters and then show() do the rest.
	 */
	public DlgChooseDirInside(Activity context, IResult result) {
		try {
			activity = context;
			m_result = result;

			m_entries = new ArrayList<File>();

		} catch (Throwable ex) {
			L.e(TAG, ex);
		}
	}

	private void listDirs() {
		try {
			m_entries.clear();
			File[] dirs = startDir.listFiles();

			// Going up is allowed when a parent exists and startDir is not the root.
			boolean enabledButtonLevelUp = startDir.getParent() != null ? true : false;

			if (root != null && root.equalsIgnoreCase(startDir.getAbsolutePath())) {
				enabledButtonLevelUp = false;
			}

			// A disabled view receives no clicks, so the level-up handler never runs at the top,
			// and getParentFile cannot hand it null.
			levelUp.setEnabled(enabledButtonLevelUp);

			int color = enabledButtonLevelUp ? ThemeUtil.getButtonTextColor(activity) : ThemeUtil
			        .getTextColor(activity);
			ThemeUtil.setImageViewColor(activity, levelUp, color);

			// The disabled state is also shown by tint and by alpha 0.2 instead of 1.
			float alpha = enabledButtonLevelUp ? 1f : 0.2f;
			levelUp.setAlpha(alpha);

			// listFiles returns null for unreadable directories, which leaves the list empty.
			if (dirs != null)
				for (File dir : dirs) {
					if (dir.isDirectory()) {
						if (exclude != null) {
							for (File f : exclude) {
							}
						}
						m_entries.add(dir);

					}
				}

			// The sort is case-insensitive by name, using the default locale.
			Collections.sort(m_entries, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {

					return object1.getName().toLowerCase(Locale.getDefault())
					        .compareTo(object2.getName().toLowerCase(Locale.getDefault()));
				}
			});

		} catch (Throwable ex) {
			L.e(TAG, ex);
		}
	}

	public void show() {
		try {

			// With no start directory set, browsing begins at external storage.
			if (startDir == null) {
				setStartDir(Environment.getExternalStorageDirectory());
			}

			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The back key and outside taps do not close the dialog; only the Ok and Cancel
			// buttons do.
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.dlg_choose_dir_inside);
			// levelUp, path and list must all be found before update() runs, since listDirs and
			// setSelectedDir use them.
			levelUp = dialog.findViewById(R.id.levelUp);
			levelUp.setOnClickListener(new OCL() {

				@Override
				public void onC(View v) {
					// set start dir to upper dir
					setStartDir(startDir.getParentFile());
					// This redraws the list, the button state and the path for the parent
					// directory.
					update();
				}
			});
			TextView tvTitle = dialog.findViewById(R.id.title);
			if (title != null) {
				tvTitle.setText(title);
			}
			path = dialog.findViewById(R.id.path);

			list = dialog.findViewById(R.id.list);

			dialog.findViewById(R.id.ok).setOnClickListener(new OCL() {
				@Override
				public void onC(View v) {
					if (m_result != null) {
						m_result.onDirSelected(startDir);
					}
					dialog.dismiss();
				}
			});

			dialog.findViewById(R.id.cancel).setOnClickListener(new OCL() {
				@Override
				public void onC(View v) {
					dialog.cancel();
				}
			});
			// This first update fills the list before the dialog is shown.
			update();

			dialog.show();
		} catch (Exception ex) {
			L.e(TAG, ex);
		}
	}

	/**
	 * With no root, the full path is shown. Otherwise the root and the following separator are cut
	 * off. For example, with root "/storage/emulated/0" and startDir
	 * "/storage/emulated/0/DCIM/Camera", it shows "DCIM/Camera". At the root itself, the root_dir
	 * string is shown.
	 */
	private void setSelectedDir() {
		String path_ = "";
		// [root] path
		if (root == null)
			path_ += startDir.getAbsolutePath();
		else {
			path_ += root.length() < startDir.getAbsolutePath().length() ? startDir.getAbsolutePath().substring(
			        root.length() + 1) : activity.getString(R.string.root_dir);
		}
		path.setText(path_);
	}

	public interface IResult {
		void onDirSelected(File dir);
	}

	public class DirAdapter extends ArrayAdapter<File> {

		public DirAdapter(int resource) {
			super(activity, resource, m_entries);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row_dlg_choose_dir, null);
				}

				AQuery aq = new AQuery(v);

				// Views are recycled, so the current position is stored in the tag and read when
				// the row is clicked.
				v.setTag(position);
				v.setOnClickListener(new OCL() {

					@Override
					public void onC(View v) {
						try {
							int pos = (Integer) v.getTag();
							// Tapping a row opens that directory, and it becomes the selection.
							setStartDir(m_entries.get(pos));
							update();
						} catch (Throwable ex) {
							L.e(TAG, ex);
						}
					}
				});

				aq.id(R.id.text1).text(m_entries.get(position).getName());

				Drawable d = ThemeUtil.getDrawable(activity, R.drawable.folder);
				aq.id(R.id.image).getImageView().setImageDrawable(d);
				ThemeUtil.setImageViewColor(activity, aq.id(R.id.image).getImageView(), ThemeUtil.getTextColor(activity));

			} catch (Throwable e) {
				L.e(TAG, e);
			}
			return v;
		}
	}

	/**
	 * listDirs runs first so the new adapter wraps the fresh entries. A new adapter is set each
	 * time instead of notifying the old one.
	 */
	private void update() {
		listDirs();
		adapter = new DirAdapter(R.layout.row_dlg_choose_dir);
		list.setAdapter(adapter);
		setSelectedDir();
	}

}
