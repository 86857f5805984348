/*
 * Data holder carrying a taken picture's path together with its galleryDirPathDFileId value.
 */
package net.sourceforge.ralsario.EventBus;

public class PictureTakenEvent {
    public String path;
    public long galleryDirPathDFileId;

    public PictureTakenEvent(String path, long galleryDirPathDFileId){
        this.path = path;
        this.galleryDirPathDFileId = galleryDirPathDFileId;
    }
}
