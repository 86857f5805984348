/*
 * Data holder carrying a taken video's path together with its galleryDirPathDFileId value.
 */
package net.sourceforge.ralsario.EventBus;

public class VideoTakenEvent {
    public String path;
    public long galleryDirPathDFileId;

    public VideoTakenEvent(String path, long galleryDirPathDFileId){
        this.path = path;
        this.galleryDirPathDFileId = galleryDirPathDFileId;
    }
}
