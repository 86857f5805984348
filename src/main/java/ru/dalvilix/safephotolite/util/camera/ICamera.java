/*
 * Camera abstraction: takePicture() launches a capture, and the host activity forwards its result
 * codes so the photo reaches a callback.
 */
package ru.dalvilix.safephotolite.util.camera;

import java.io.File;

public interface ICamera {

    public void takePicture();

    public File getPictureDirectory() throws Exception;

    public void onActivityResult(int requestCode, final int resultCode, ICameraCallback callback);

}
