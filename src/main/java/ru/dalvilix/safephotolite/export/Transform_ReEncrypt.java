/*
 * Transform that exports files re-encrypted under a password the user selected. Each file is
 * converted from the saved password to selectedPass into an internal temp file. iterate steps
 * through a directory's children with the pos cursor, and file names can be replaced by random
 * disk names.
 */
package ru.dalvilix.safephotolite.export;

import com.vs.crypt.CryptoSwitcher;
import com.vs.io.saf.v1.ITransform;
import com.vs.lock.SavePass;

import java.io.File;
import java.util.List;

import ru.dalvilix.safephotolite.FileUtil;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.io.XFile;

public class Transform_ReEncrypt implements ITransform<DFile> {
	private final TotalActivity activity;
	private final DFileUtil df;
	private final String selectedPass;
	private final boolean saveFileNames;
	private Integer pos;

	public Transform_ReEncrypt(String selectedPass, TotalActivity activity, boolean saveFileNames) throws Exception {
		this.selectedPass = selectedPass;
		this.activity = activity;
		df = new DFileUtil(activity);
		this.saveFileNames = saveFileNames;
		pos = 0;
	}

	@Override
	public DFile iterate(DFile f) throws Exception {
		if (!f.isDirectory())
			throw new Exception("Not directory: " + f.getName());
		// The directory is listed again on each call. The item at pos is returned, or null when
		// pos is past the end, and pos is incremented either way.
		List<DFile> list_source = df.list(f);
		DFile f_source = list_source.size() > pos ? list_source.get(pos) : null;

		pos++;
		return f_source;
	}

	@Override
	public File file(DFile dFile) throws Exception {
		File o_source = df.getFile(dFile);
		File temp = XFile.combine(FileUtil.getInternalTempDir(activity), o_source.getName());
		// The saved password decrypts the source and selectedPass encrypts the output. The temp
		// directory is passed both as the output location's parent and as a working directory for
		// the conversion.
		String pass = SavePass.get_pass(activity);
		CryptoSwitcher.reEncryptF2F(pass, selectedPass, o_source, temp, FileUtil.getInternalTempDir(activity));
		// The temp file is named after the source, so entries with equal names reuse the same temp
		// path.
		return temp;
	}

	@Override
	public String name(DFile dFile) {
		// Directories keep their names. Files get "<uuid>.<ext>.splc" unless saveFileNames asks to
		// keep the originals.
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
