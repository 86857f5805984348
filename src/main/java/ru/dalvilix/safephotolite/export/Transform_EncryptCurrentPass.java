/*
 * Transform that exports stored files byte for byte, without decrypting them. iterate walks a
 * directory's children through the shared pos cursor. Unless saveFileNames is set, each file gets
 * a random UUID disk name from CryptFileName.
 */
package ru.dalvilix.safephotolite.export;

import android.app.Activity;

import com.vs.io.saf.v1.ITransform;

import java.io.File;
import java.util.List;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;

public class Transform_EncryptCurrentPass implements ITransform<DFile> {
	private final String pass;
	private final DFileUtil df;
	private boolean saveFileNames;
	public Integer pos;

	public Transform_EncryptCurrentPass(Activity activity, String pass, boolean saveFileNames) throws Exception {
		df = new DFileUtil(activity);
		this.pass = pass;
		this.saveFileNames = saveFileNames;
		pos = 0;
	}

	@Override
	public DFile iterate(DFile f) throws Exception {
		if (!f.isDirectory())
			throw new Exception("Not directory: " + f.getName());
		// Listed afresh on each call. Returns null once pos reaches the list size, e.g. pos 3 on a
		// three-item listing.
		List<DFile> list_source = df.list(f);
		DFile f_source = list_source.size() > pos ? list_source.get(pos) : null;
		pos++;
		return f_source;
	}

	@Override
	public File file(DFile dFile) throws Exception {
		// The stored file is returned directly, so the copy keeps its existing encryption. The
		// pass field is not used here.
		return df.getFile(dFile);
	}

	@Override
	public String name(DFile dFile) {
		// Directories always keep their names, and files are renamed only when saveFileNames is
		// false.
		return saveFileNames || isDirectory(dFile) ? dFile.getName() : CryptFileName.cryptToDisk(dFile.getName());
	}

	@Override
	public boolean isDirectory(DFile dFile) {
		return dFile.isDirectory();
	}
	
	@Override
	public int pos() {
		return pos;
	}

	@Override
	public void pos(int pos) {
		this.pos = pos;
	}
}
