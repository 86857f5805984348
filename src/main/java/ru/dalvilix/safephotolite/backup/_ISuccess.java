/*
 * passChanged is true when a restore replaced the app password with a different one.
 */
package ru.dalvilix.safephotolite.backup;

public interface _ISuccess {
	void success(boolean passChanged);
}
