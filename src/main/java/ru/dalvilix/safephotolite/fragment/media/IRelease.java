/*
 * Media page contract: load a file, release it, report loaded state.
 */
package ru.dalvilix.safephotolite.fragment.media;

import java.io.File;

public interface IRelease {

  void load(File f) throws Exception;
  void release() throws Exception;

  boolean isLoaded() throws Exception;
}
