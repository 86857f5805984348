/*
 * Orders DFile entries so directories come before files, two directories tie, and two files are
 * compared by their extension strings lower-cased in the default locale.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.util.Comparator;
import java.util.Locale;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.util.io.XFile;

public class DFileExtensionComparator implements Comparator<DFile> {


	public DFileExtensionComparator() {

	}

	@Override
	public int compare(DFile o1, DFile o2) {
		int result = 0;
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
				String e1 = XFile.getExtension(o1.getName()).toLowerCase(
						Locale.getDefault());
				String e2 = XFile.getExtension(o2.getName()).toLowerCase(
						Locale.getDefault());
				// Plain lexicographic order of the lower-cased extensions, so "jpg" sorts before
				// "png".
				result = e1.compareTo(e2);
			}
		}
		return result;
	}

}
