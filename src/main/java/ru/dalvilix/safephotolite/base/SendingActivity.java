/*
 * Builds an intent for a target activity, collects extras into a bundle through chained put calls,
 * then launches the activity either plainly or for a result. The put methods return this so calls
 * chain before start or startForResult. Both start methods copy the bundle into the intent at the
 * moment they are called.
 */
package ru.dalvilix.safephotolite.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.petarmarijanovic.rxactivityresult.ActivityResult;
import com.petarmarijanovic.rxactivityresult.RxActivityResult;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public
class
SendingActivity
{
	private FragmentActivity activity;
	
	private Intent intent;
	private Bundle extras;
	
	public
	SendingActivity( FragmentActivity activity, Class classActivity )
	{
		this.activity = activity;
		
		this.intent = new Intent( this.activity, classActivity );
		this.extras = new Bundle();
	}
	
	public
	void
	start( )
	{
		// Extras must be put before this call; values added afterwards reach the intent only on a
		// later start.
		intent.putExtras( extras );
		activity.startActivity( this.intent );
	}
	
	public
	void
	startForResult(CompositeDisposable disposable, Consumer<Throwable> errorConsumer, Consumer<ActivityResult> successConsumer)
	{
		intent.putExtras( extras );
		
		// Adding the subscription to the caller's CompositeDisposable lets the caller cancel the
		// pending result by disposing the composite; the result goes to successConsumer and
		// failures go to errorConsumer.
		disposable.add(
		
				new RxActivityResult(activity).
						start(this.intent).
						subscribe(successConsumer, errorConsumer)
		
		);
	}
	
	public
	SendingActivity
	putLong( String name, long value )
	{
		this.extras.putLong(name, value);
		return this;
	}
	
	public
	SendingActivity
	putInt( String name, int value )
	{
		this.extras.putInt(name, value);
		return this;
	}
		
	public
	SendingActivity
	putBoolean( String name, boolean value )
	{
		extras.putBoolean(name, value);
		return this;
	}
}
