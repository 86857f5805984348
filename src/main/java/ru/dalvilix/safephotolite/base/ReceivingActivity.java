/*
 * Reads typed values from the extras of the intent that started an activity, and finishes
 * activities with a result. Each instance captures the extras bundle once at construction; the
 * static finish helpers set RESULT_OK or RESULT_CANCELED before calling finish.
 */
package ru.dalvilix.safephotolite.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public
class
ReceivingActivity
{
	private Bundle extras;
	
	public
	ReceivingActivity( Activity activity )
	{
		extras = activity.getIntent().getExtras( );
	}
	
	public
	long
	getLong( String name, long defaultValue )
	{
		// getExtras returns null when the intent carries no extras, so each getter falls back to
		// the caller's default both in that case and for a missing key.
		return this.extras != null ? this.extras.getLong(name, defaultValue) : defaultValue;
	}
	
	public
	boolean
	getBoolean( String name, boolean defaultValue )
	{
		return this.extras != null ? this.extras.getBoolean(name, defaultValue) : defaultValue;
	}

	public
	int
	getInt( String name, int defaultValue )
	{
		return this.extras != null ? this.extras.getInt(name, defaultValue) : defaultValue;
	}
	
	public
	static
	void
	finishOk( Activity activity, String id, String idString )
	{
		Intent data = new Intent();
		// The string is stored under the key passed as id, so the receiver must read it back from
		// the result intent with that same key.
		data.putExtra( id, idString );
		activity.setResult( Activity.RESULT_OK, data);
		activity.finish( );
	}
	
	public static void finishOK(Activity activity) {
		activity.setResult( Activity.RESULT_OK );
		activity.finish( );
	}
	public static void finishCancel(Activity activity) {
		activity.setResult( Activity.RESULT_CANCELED );
		activity.finish( );
	}
	

}
