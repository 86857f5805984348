/*
 * Transform used during export to write decrypted copies of stored files. iterate walks a
 * directory's children one per call, using pos as a cursor. file decrypts each entry with the
 * saved password into the internal temp directory, and names pass through unchanged.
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

public class Transform_Decrypt implements ITransform<DFile> {
	private final TotalActivity activity;
	private final DFileUtil df;
	private Integer pos;

	public Transform_Decrypt(TotalActivity activity) throws Exception {
		this.activity = activity;
		df = new DFileUtil(activity);
		pos = 0;
	}

	/**
	 * The directory is listed again on every call. The child at index pos is returned, or null
	 * once pos passes the end, and pos then advances. Callers reset it through pos(int).
	 */
	@Override
	public DFile iterate(DFile f) throws Exception {
		if (!f.isDirectory())
			throw new Exception("Not directory: " + f.getName());
		List<DFile> list_source = df.list(f);
		DFile f_source = list_source.size() > pos ? list_source.get(pos) : null;

		pos++;
		return f_source;
	}

	@Override
	public File file(DFile dFile) throws Exception {
		// The temp file reuses the source's name, so a second decrypt of a same-named file
		// overwrites the earlier temp copy.
		File o_source = df.getFile(dFile);
		File temp = XFile.combine(FileUtil.getInternalTempDir(activity), o_source.getName());
		String pass = SavePass.get_pass(activity);
		CryptoSwitcher.decryptF2F(pass, o_source, temp);
		return temp;
	}

	@Override
	public String name(DFile dFile) {
		return dFile.getName();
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
