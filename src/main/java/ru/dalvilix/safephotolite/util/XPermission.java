/*
 * Runs caller code that needs WRITE_EXTERNAL_STORAGE and asks for the permission first when it is
 * missing. One shared instance, bound to the first Activity passed, stores the latest callback.
 * When a request is needed, the activity must forward its onRequestPermissionsResult here. That
 * method toasts the granted or not-granted message and runs the stored callback only on a grant.
 */
package ru.dalvilix.safephotolite.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.dalvilix.safephotolite.R;

public class XPermission {

    private static XPermission xPermission = null;

    /**
     * The Activity is used only when the instance is first built. Later calls get that same
     * instance, still bound to the first Activity.
     */
    public static XPermission getXPermission(Activity context) {
        if (xPermission == null) {
            xPermission = new XPermission(context);
        }
        return xPermission;
    }

    /**
     * onRequestPermissionsResult matches this request code; results with other codes are ignored.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;

    private static final String TAG = "XPermission";

    private ExecuteCode executeCode;
    private Activity context;

    private String onPermissionIsGrantedMessage;
    private String onPermissionIsNotGrantedMessage;

    private XPermission(Activity context) {
        this.context = context;
        this.setOnPermissionIsGrantedMessage(context.getString(R.string.permission_is_granted_default));
        this.setOnPermissionIsNotGrantedMessage(this.context.getString(R.string.permission_is_not_granted_default));
    }

    public interface ExecuteCode {
        void execute() throws Exception;
    }

    /**
     * The callback is stored before the check so that a later grant can run it. Code run at once
     * throws to the caller, while code run after a grant has its errors caught and passed to L.e.
     * A second call before the result arrives replaces the stored callback.
     */
    public void executeCodeUsingPermission_WRITE_EXTERNAL_STORAGE(ExecuteCode executeCode) throws Exception {
        this.executeCode = executeCode;
        if (hasPermission_WRITE_EXTERNAL_STORAGE()) {
            executeCode.execute();
        } else {
            requestPermission_WRITE_EXTERNAL_STORAGE();
        }
    }

    private void manage_WRITE_EXTERNAL_STORAGE() {
        if (!hasPermission_WRITE_EXTERNAL_STORAGE()) {
            requestPermission_WRITE_EXTERNAL_STORAGE();
        }
    }

    private boolean hasPermission_WRITE_EXTERNAL_STORAGE() {
        // Before API 23 this permission is granted at install time, so no check or request is
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission_WRITE_EXTERNAL_STORAGE() {
        ActivityCompat.requestPermissions(this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                try {
                    // An empty result array is treated as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this.context, this.onPermissionIsGrantedMessage, Toast.LENGTH_LONG).show();
                        this.executeCode.execute();
                    } else {
                        Toast.makeText(this.context, this.onPermissionIsNotGrantedMessage, Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
        }
    }

    /**
     * These setters change the shared instance, so a message set here applies to every later
     * caller.
     */
    public void setOnPermissionIsGrantedMessage(String onPermissionIsGrantedMessage) {
        this.onPermissionIsGrantedMessage = onPermissionIsGrantedMessage;
    }

    public void setOnPermissionIsNotGrantedMessage(String onPermissionIsNotGrantedMessage) {
        this.onPermissionIsNotGrantedMessage = onPermissionIsNotGrantedMessage;
    }

}
