/*
 * Mixin of view shortcuts for classes that supply a root view, an activity and an _IError. The v
 * methods look views up under _view(). click attaches a debounced listener whose failures are
 * reported through _IError().e, and color resolves a color resource against _activity().
 */
package ru.dalvilix.safephotolite.base;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public
interface
_IRes
{
	
	/**
	 * T is inferred from the assignment target, so a view of another type fails with
	 * ClassCastException at the caller. An id not found under _view() yields null.
	 */
	default <T extends View> T v( int id ) {
		return _view().findViewById(id);
	}
	default <T extends TextView> T v_tv( int id ) {
		return _view( ).findViewById(id);
	}
	default <T extends ImageView> T v_iv( int id ) {
		return _view( ).findViewById(id);
	}
	
	default <T extends ListView> T v_lv( int id ) {
		return _view( ).findViewById(id);
	}

	default <T extends SeekBar> T v_sb( int id ) {
		return _view( ).findViewById(id);
	}

	default <T extends ProgressBar> T v_pb( int id ) {
		return _view( ).findViewById(id);
	}

	default <T extends HorizontalScrollView> T v_hsv( int id ) {
		return _view( ).findViewById(id);
	}
	
	default <T extends LinearLayout> T v_ll( int id ) {
		return _view( ).findViewById(id);
	}

	default <T extends GridView> T v_gv( int id ) {
		return _view( ).findViewById(id);
	}
	
	default <T extends Button> T v_bn( int id ) {
		return _view( ).findViewById(id);
	}

	View _view( );
	
	default
	void
	click( int id, _OCL3.IOnClick callback )
	{
		// An id that is not found gives null here, and click(View, ...) then throws
		// NullPointerException on setOnClickListener.
		View v = v(id);
		click(v, callback);
	}

	default
	void
	click( View view, _OCL3.IOnClick callback )
	{
		// Wrapping the callback in _OCL3 drops clicks within 300 ms of the last accepted one and
		// routes any Throwable from the callback to _IError().e, which shows the error dialog.
		view.setOnClickListener(
				new _OCL3(
						throwable -> _IError().e(throwable),
						callback
				)
		);
	}
	
	default
	int
	color( int id )
	{
		return ContextCompat.getColor( _activity(), id );
	}
	 Activity _activity( );

	_IError _IError();
}
