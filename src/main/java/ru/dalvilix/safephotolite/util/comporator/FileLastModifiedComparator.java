/*
 * Orders java.io.File objects newest first by lastModified(). A missing file reports 0 for that
 * value and therefore sorts last.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.io.File;
import java.util.Comparator;

public class FileLastModifiedComparator implements Comparator<File> {
	public FileLastModifiedComparator() {

	}

	@Override
	public int compare(File o1, File o2) {
		int result = 0;
		if (o1.lastModified() == o2.lastModified()) {
			result = 0;
		} else {
			if (o1.lastModified() > o2.lastModified()) {
				result = -1;
			} else {
				result = 1;
			}
		}
		return result;
	}

}
