/*
 * Menu action that takes a photo with the camera implementation chosen by the app's camera mode
 * preference. performAction calls takePicture and logs any exception under the class tag instead
 * of passing it on.
 */
package ru.dalvilix.safephotolite.action;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.TotalActivity;
import ru.dalvilix.safephotolite.util.L;
import ru.dalvilix.safephotolite.util.action.Action;
import ru.dalvilix.safephotolite.util.camera.CameraFactory;

public class TakePictureAction implements Action<Object> {
    private static final String TAG = TakePictureAction.class.getSimpleName();
    private TotalActivity activity;

    private TotalActivity getActivity() {
        return activity;
    }

    @Override
    public CharSequence getName() {
        return getActivity().getString(R.string.take_photo);
    }

    @Override
    public int getIcon() {
        // 0 is never a valid Android resource id, so this action supplies no icon.
        return 0;
    }

    @Override
    public void performAction(Object... iParams) {
        try {
            takePicture();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    public TakePictureAction(TotalActivity activity) {
        this.activity = activity;
    }

    /**
     * The mode is read from the activity's prefs on each call, so a changed setting applies on the
     * next shot. CameraFactory picks the camera object for that mode, and any exception it throws
     * reaches performAction's catch.
     */
    public void takePicture() throws Exception {
        L.d(TAG, "takePicture: ");
        CameraFactory.getCamera(getActivity(), getActivity().prefs.get_camera_mode()).takePicture();
    }
}
