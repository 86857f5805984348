/*
 * Data holder carrying only the path of an encrypted taken video.
 */
package net.sourceforge.ralsario.EventBus;

public class VideoTakenEncryptedEvent {
    public String path;

    public VideoTakenEncryptedEvent(String path){
        this.path = path;
    }
}
