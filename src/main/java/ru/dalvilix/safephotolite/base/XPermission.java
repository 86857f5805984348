/*
 * Runs a block of code that needs a runtime permission, asking the user first when the permission
 * is missing. executeCodeUsingPermission stores the request code and the block, then either runs
 * the block at once or starts a system request. The hosting activity must forward its
 * onRequestPermissionsResult here so the stored block can run after a grant. The outcome is shown
 * as a long toast using one of the two public message fields.
 */
package ru.dalvilix.safephotolite.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class XPermission {
	
	public String onPermissionIsNotGrantedMessage = "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission";
	public String onPermissionIsGrantedMessage = "Permission is granted. Now you can use the features that require the permission";
	private final Activity context;
	private int requestCode;
	/**
	 * Only the latest call's block and request code are kept, so a second call before the result
	 * arrives replaces the first.
	 */
	private ExecuteCode executeCode;
	
	public XPermission(Activity context) {
		this.context = context;
	}
	
	public void executeCodeUsingPermission(String manifestPermission, int requestCode, ExecuteCode executeCode) {
		this.requestCode = requestCode;
		this.executeCode = executeCode;
		if (has(manifestPermission))
			executeCode.execute();
		else
			request(manifestPermission);
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (this.requestCode == requestCode) {
			// Only the first grant result is checked, matching the single permission passed to
			// request; an empty array counts as a denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				Toast.makeText(context, onPermissionIsGrantedMessage, Toast.LENGTH_LONG).show();
				executeCode.execute();
			} else {
				Toast.makeText(context, onPermissionIsNotGrantedMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private boolean has(String manifestPermission) {
		boolean isPermissionGranted = true;
		// Below Android 6.0 (API 23), permissions are granted at install time, so the check is
		// skipped and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isPermissionGranted = ContextCompat.checkSelfPermission(context, manifestPermission) == PackageManager.PERMISSION_GRANTED;
		}
		return isPermissionGranted;
	}
	
	private void request(String manifestPermission) {
		ActivityCompat.requestPermissions(context, new String[]{manifestPermission}, requestCode);
	}
	
	public interface ExecuteCode {
		void execute();
	}
	
}
