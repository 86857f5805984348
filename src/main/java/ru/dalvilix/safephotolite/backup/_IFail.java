/*
 * Receives the error when a backup or restore action fails.
 */
package ru.dalvilix.safephotolite.backup;

public interface _IFail {
	void fail(Throwable e);
}
