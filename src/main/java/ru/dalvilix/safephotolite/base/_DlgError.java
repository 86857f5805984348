/*
 * Shows a non-cancelable error dialog whose text is the exception message and stack trace. One
 * button closes the dialog, and the other sends the text by email together with app and device
 * details. The Throwable overload turns the exception into text and delegates to the String
 * overload, which builds the dialog. The optional callback runs on close and after a successful
 * email hand-off, and failures inside button handlers are logged rather than thrown.
 */
package ru.dalvilix.safephotolite.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.util.share.XShare;

@SuppressWarnings("SameParameterValue")
class
_DlgError
{
	private static final String TAG = _DlgError.class.getSimpleName( );
	
	public
	static
	void
	show( Activity activity, Throwable ex, ICallback onClick )
	{
		// With no activity there is no window for the dialog, so the call returns silently.
		if (activity == null) return;
		PrintWriter pw = null;
		String exstr;
		try {
			StringWriter sw = new StringWriter();
			pw = new PrintWriter(sw);
			ex.printStackTrace( pw );
			
			exstr = sw.toString();
			
			// The dialog text is the message, a blank line, then the full trace; a null message
			// appears as the word "null".
			show(activity, ex.getMessage( ) + "\n\n" + exstr, onClick );
		} catch ( Exception e ) {
			Log.e( TAG, "show: ", e );
			// If building the trace fails, the dialog still appears with just the message.
			show(activity, ex.getMessage( ), onClick );
		} finally {
			if( pw != null ) pw.close( );
		}
	}
	
	public static void show(Activity activity, String message, final ICallback callback ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( activity.getString(R.string.error) );
		builder.setMessage( message );
		// Back presses and outside taps cannot dismiss the dialog, so the user must pick one of
		// the two buttons.
		builder.setCancelable( false );

		// This button is labeled with the platform's cancel text; a failing callback is logged at
		// debug level and the dialog still closes.
		builder.setPositiveButton( android.R.string.cancel, (dialog, id) -> {
			if( callback != null )
				try {
					callback.exec();
				} catch( Exception e ) {
					Log.d( TAG, "", e);
				}
			
			dialog.cancel();
		} );
		builder.setNegativeButton( "Email разработчику", (dialog, id) -> {
			try {
				String appName = getApplicationName(activity);
				String deviceName = getDeviceName();
				PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				final long versionLong = PackageInfoCompat.getLongVersionCode(pInfo);
				String versionName = Build.VERSION.RELEASE;
				String versionSdk = String.valueOf(Build.VERSION.SDK_INT);
				// For example, app label MyApp, version code 42, device Acme One, Android release
				// 13 and SDK 33 give "MyApp - 42 - Acme One - 13 - 33".
				String subject = appName + " - " + versionLong + " - " + deviceName + " - " + versionName + " - " + versionSdk;

				XShare.email(activity, new String[]{"developer@mail.example"}, subject, message);
				
				// The callback runs only when every step above succeeded, since any exception
				// jumps to the catch.
				if (callback != null) callback.exec();
			} catch ( Exception e ) {
				Log.e( TAG, "", e );
			}
			dialog.cancel();
		} );

		builder.create().show();
	}

	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker: with manufacturer "Acme", model "Acme One" stays "Acme One"
		// while model "One" becomes "Acme One". The check is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}
	
	public interface
	ICallback
	{
		void
		exec( );
	}
	
	private static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// A labelRes of 0 means the label is not a resource, so the literal nonLocalizedLabel is
		// used instead.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}
}
