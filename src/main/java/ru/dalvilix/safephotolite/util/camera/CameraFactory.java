package ru.dalvilix.safephotolite.util.camera;

import android.app.Activity;

public class CameraFactory {
    public static  final int EXTERNAL_CAMERA_MODE = 0;
    public static  final int INTERNAL_CAMERA_MODE = 1;
    /**
     * One shared instance, so the object that took the picture also handles its result; changing
     * mode or activity replaces it.
     */
    private static ICamera camera;
    private static Activity owner;

    public static ICamera getCamera(Activity activity,int mode) throws Exception {

        if(mode==EXTERNAL_CAMERA_MODE){
            if(!(camera instanceof Camera) || owner!=activity){
                camera=new Camera(activity);
            }
        }else if(mode==INTERNAL_CAMERA_MODE){
            if(!(camera instanceof SafeInternalCamera) || owner!=activity){
                camera=new SafeInternalCamera(activity);
            }
        }else{
            // Only modes 0 and 1 are supported.
            throw new Exception("Unimplemented camera mode");
        }
        owner=activity;
        return camera;
    }

}
