/*
 * Starts an export of the selected files. It turns on the fragment's progress indicator, then
 * hands the files, the per-file transform and both callbacks to SAF_pickDir_and_copyTo.start,
 * which picks the target directory.
 */
package ru.dalvilix.safephotolite.export;

import com.vs.io.saf.v1.ITransform;
import com.vs.io.saf.v2.SAF_pickDir_and_copyTo;

import io.reactivex.functions.Consumer;

import java.util.List;

import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;

public class Export {
	public static void export(List<DFile> listSelected, TotalActivity activity, IOFragment fragment, Consumer<String> onSuccess, Consumer<Throwable> onError, ITransform<DFile> transform) {
		// Progress is shown before the picker starts. Hiding it is left to the onSuccess and
		// onError callbacks.
		fragment.showProgress(true);
		SAF_pickDir_and_copyTo.start(activity, fragment, false, listSelected, transform, onSuccess, onError);
	}
}
