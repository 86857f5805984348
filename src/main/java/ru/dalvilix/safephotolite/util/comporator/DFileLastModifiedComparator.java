/*
 * Orders DFile entries by their last-modified value, newest first, and treats directories the same
 * as files.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.util.Comparator;

import ru.dalvilix.safephotolite.dao.DFile;

public class DFileLastModifiedComparator implements Comparator<DFile> {
	public DFileLastModifiedComparator() {

	}

	@Override
	public int compare(DFile o1, DFile o2) {
		int result = 0;
		if (o1.getLastModified() == o2.getLastModified()) {
			result = 0;
		} else {
			// A larger timestamp means a newer entry, so it returns -1 to sort that entry earlier.
			if (o1.getLastModified() > o2.getLastModified()) {
				result = -1;
			} else {
				result = 1;
			}
		}
		return result;
	}

}
