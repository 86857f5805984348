/*
 * Contract for content that loads from a file, reports loaded state and releases.
 */
package ru.dalvilix.safephotolite.fragment.photo;

import java.io.File;

public interface IRelease {
    boolean isLoaded() throws Exception;
    void    load(File src) throws Exception;
    void    release() throws Exception;
}
