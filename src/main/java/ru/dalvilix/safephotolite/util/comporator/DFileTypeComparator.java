/*
 * Orders DFile entries only by kind: directories come before non-directories, and two entries of
 * the same kind compare equal, so a stable sort keeps their existing order.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.util.Comparator;

import ru.dalvilix.safephotolite.dao.DFile;

public class DFileTypeComparator implements Comparator<DFile> {
	public DFileTypeComparator() {

	}

	@Override
	public int compare(DFile o1, DFile o2) {
		int result = 0;
		if (o1.isDirectory() && !o2.isDirectory()) {
			result = -1;
		} else if (!o1.isDirectory() && o2.isDirectory()) {
			result = 1;
		}
		return result;
	}

}
