/*
 * Orders java.io.File objects by their file-name extension, lower-cased in the default locale.
 * Directories get no special treatment and are compared the same way.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import ru.dalvilix.safephotolite.util.io.XFile;

public class FileExtensionComparator implements Comparator<File> {


	public FileExtensionComparator() {

	}

	@Override
	public int compare(File o1, File o2) {
		String e1 = XFile.getExtension(o1.getName()).toLowerCase(
				Locale.getDefault());
		String e2 = XFile.getExtension(o2.getName()).toLowerCase(
				Locale.getDefault());
		return e1.compareTo(e2);
	}

}
