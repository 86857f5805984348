/*
 * Mixin that gives implementers error reporting. try_ runs a block and sends any Exception to e,
 * which logs it and shows it through _DlgError when _activity() returns an activity. Implementers
 * supply only _activity(); the log tag defaults to the runtime class's simple name.
 */
package ru.dalvilix.safephotolite.base;

import android.app.Activity;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import ru.dalvilix.safephotolite.R;
import ru.dalvilix.safephotolite.XBuildConfig;

public
interface
	_IError {

	
	default
	void
	try_( IThrowable throwable ) {
		try
		{
			throwable.run( );
		} catch( Exception e ) {
			// Only Exception is caught, so Errors thrown by the block propagate to the caller.
			e(e);
		}
	}
	
	default <T> T npe( T obj ) {
		return Objects.requireNonNull( obj );
	}
	
	Activity
	_activity( );
	
	default String _TAG( ) {
		return this.getClass( ).getSimpleName( );
	}
	
	default void
	l( Object message )
	{
		if (XBuildConfig.isLogInRelease()) {
			Log.i( _TAG(), message.toString( ) );
		}
	}
	
	default void
	e( Throwable ex ) {
		try {
			// The text is the message, three line breaks, the localized details label when an
			// activity exists, a colon and the stack trace. An Exception while reporting is only
			// printed.
			final String errorMessage = ex.getMessage( ) + "\n\n\n" +
					( _activity( ) != null ? _activity( ).getString(R.string.details) : "" ) + ":\n\n" +
					impl.getStackTrace( ex );
			
			Log.e( _TAG( ), errorMessage, ex );
			
			if( _activity( ) != null )
				_DlgError.show( _activity( ), errorMessage, null );
		} catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	class impl {
		static
		String
		getStackTrace( Throwable throwable )
		{
			PrintWriter writer = null;
			try
			{
				StringWriter  sw = new StringWriter();
				writer = new PrintWriter( sw );
				throwable.printStackTrace( writer );
				return sw.toString( );
			} finally
			{
				if( writer != null ) writer.close( );
			}
		}
	}
	
	interface
	IThrowable{
		void
		run( ) throws Exception;
	}
}
