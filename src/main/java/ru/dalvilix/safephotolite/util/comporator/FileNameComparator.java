/*
 * Orders java.io.File objects by name alone, case-insensitively, ignoring the parent path and the
 * file type.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {


	public FileNameComparator() {

	}

	@Override
	public int compare(File o1, File o2) {
		return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(),
				o2.getName());
	}

}
