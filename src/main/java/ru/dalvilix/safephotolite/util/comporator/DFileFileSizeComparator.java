/*
 * Orders DFile entries with directories first and files by their size on disk, largest first. Each
 * DFile is resolved to a File through the injected DFileUtil before its length is read.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.util.Comparator;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.dao.DFileUtil;
import ru.dalvilix.safephotolite.util.L;

public class DFileFileSizeComparator implements Comparator<DFile> {
	private static final String TAG = DFileFileSizeComparator.class
			.getSimpleName();
	private DFileUtil util;
	public DFileFileSizeComparator(DFileUtil util) {
		this.util = util;
	}

	@Override
	public int compare(DFile o1, DFile o2) {
		int result = 0;
		try {
			if (o1.isDirectory()) {
				if (o2.isDirectory()) {
					result = 0;
				} else {
					result = -1;
				}

			} else {
				if (o2.isDirectory()) {
					result = 1;
				} else {
					long l1 = util.getFile(o1).length();
					long l2 = util.getFile(o2).length();
					// Sizes sort in descending order: comparing 500 bytes with 200 bytes gives -1,
					// so the larger file comes first.
					if (l1 == l2) {
						result = 0;
					} else if (l1 > l2) {
						result = -1;
					} else {
						result = 1;
					}
				}
			}
		} catch (Exception e) {
			// Any exception during the comparison is logged, and the pair is treated as equal (0).
			L.e(TAG, e);
		}

		return result;
	}

}
