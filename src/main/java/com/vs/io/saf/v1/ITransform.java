package com.vs.io.saf.v1;

import java.io.File;

/**
 * ------------------------- for the method: SAF_copyEntryToDir
 * It helps create the iterator of the file list
 * - Its pretty straight forward
 * - Need to start from 0
 */
public interface ITransform<T>
{
	/**
	 * pos is the cursor over a directory's children; the copy sets it to 0 before entering a child
	 * directory.
	 */
	void    pos(int                                p_new);

	int     pos();

	/**
	 * Returns the child at the current pos and advances it; null ends the loop.
	 */
	T       iterate(T                              p_entry) throws Exception;

	String  name(T                                 p_entry) throws Exception;

	File    file(T                                 p_entry) throws Exception;

	boolean isDirectory(T                          p_entry);
}
