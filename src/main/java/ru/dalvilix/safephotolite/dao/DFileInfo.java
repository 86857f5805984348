/*
 * Pairs a DFile with its depth in a directory listing.
 */
package ru.dalvilix.safephotolite.dao;

public class DFileInfo {

    public DFileInfo(DFile dFile, int level) {
        this.dFile = dFile;
        this.level = level;
    }

    public DFile dFile;
    public int level;

}
