/*
 * Orders DFile entries alphabetically by name, ignoring case, and does not place directories apart
 * from files.
 */
package ru.dalvilix.safephotolite.util.comporator;

import java.util.Comparator;

import ru.dalvilix.safephotolite.dao.DFile;

public class DFileNameComparator implements Comparator<DFile> {


	public DFileNameComparator() {

	}

	@Override
	public int compare(DFile o1, DFile o2) {
		return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(),
				o2.getName());
	}

}
