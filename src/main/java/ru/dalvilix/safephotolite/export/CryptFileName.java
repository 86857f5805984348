/*
 * Builds and strips on-disk names for encrypted files. Names are stored as a random UUID plus the
 * original extension plus the "splc" suffix, and the app side gets back the name without that
 * suffix.
 */
package ru.dalvilix.safephotolite.export;

import java.util.UUID;

import ru.dalvilix.safephotolite.util.io.XFile;

public class CryptFileName {
	public static final String CRYPT_FILE_EXTENSION = "splc";

	public static String cryptToDisk(String nameDecrypt) {
		return UUID.randomUUID().toString() + "."
				+ XFile.getExtension(nameDecrypt) + "." + CRYPT_FILE_EXTENSION;
	}

	public static String decryptToApp(String name) {
		if (!name.toLowerCase().endsWith("." + CRYPT_FILE_EXTENSION))
			return name;
		// A name that is only ".splc" would strip to an empty string, so a random UUID is returned
		// instead. Otherwise "x.jpg.splc" gives "x.jpg", and the suffix check ignores case.
		if (name.length() == CRYPT_FILE_EXTENSION.length() + 1)
			return UUID.randomUUID().toString();
		return name.substring(0, name.length() - (CRYPT_FILE_EXTENSION.length() + 1));
	}
}
