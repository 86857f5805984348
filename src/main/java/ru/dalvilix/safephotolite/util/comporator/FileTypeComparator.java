/*
 * Orders java.io.File objects so directories come before regular files. Every other pair,
 * including paths that do not exist, compares equal.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.io.File;
import java.util.Comparator;

public class FileTypeComparator implements Comparator<File> {
	public FileTypeComparator() {

	}

	@Override
	public int compare(File o1, File o2) {
		int result = 0;
		if (o1.isDirectory() && o2.isFile()) {
			result = -1;
		} else if (o1.isFile() && o2.isDirectory()) {
			result = 1;
		}
		return result;
	}

}
