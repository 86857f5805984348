/*
 * Shared theme and text-size helpers backed by the PREFS preference file. The text-size choice is
 * an index cached in mTextSizeIndex and read lazily from preferences. It is applied as a pixel
 * offset from mDefaultTextSize, a baseline taken from the first TextView either setter receives.
 * The theme position is stored in the same file. The color helpers resolve attributes from the
 * context's theme, and the rest tint views, build a circle drawable and toggle the status bar.
 */
package ru.dalvilix.safephotolite.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

import ru.dalvilix.safephotolite.R;

public class ThemeUtil {
	private static final String TAG = "ThemeUtil";

	public final static String PREFS = "PrefsThemeUtil";
	public final static String PREFS_CURRENT_THEME = "prefs_current_theme";
	public final static String PREFS_TEXT_SIZE_INDEX = "prefs_text_size_index";

	public static boolean screenIsPortrait(Context context) {
		// True only when the screen_portrait resource is exactly "true".
		return context.getString(R.string.screen_portrait).equals("true");
	}

	public static int screenGetInch(Context context) {
		// Throws NumberFormatException if the screen_inch resource is not an integer.
		return Integer.valueOf(context.getString(R.string.screen_inch));
	}

	public static ShapeDrawable drawCircle(int width, int height, int color) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.setIntrinsicHeight(height);
		circle.setIntrinsicWidth(width);
		// defaults to black, use a particular color
		circle.getPaint().setColor(color);
		return circle;
	}

	public static String[] text_getTextSizeNames(Context context) {
		// Each position matches the index the setters read: 0 gives the smallest offset and 2 the
		// largest.
		return new String[]{ context.getString(R.string.small),
				context.getString(R.string.norm),
				context.getString(R.string.big) };
	}

	/**
	 * Baseline in pixels, where 0 means not yet captured. It stays fixed for the life of the
	 * process, so whichever view reaches a setter first sets the baseline for all later views.
	 */
	public static float mDefaultTextSize = 0;
	/**
	 * -1 means not yet read from preferences, where a missing value counts as 1.
	 */
	public static int mTextSizeIndex = -1;

	private static void text_forceInitTextSizeIndex(Context context) {
		if (mTextSizeIndex == -1) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
			mTextSizeIndex = prefs.getInt(PREFS_TEXT_SIZE_INDEX, 1);
		}
	}

	/**
	 * Offsets from the baseline are -1 px for index 0, +10 for 1, +20 for 2 and +10 for anything
	 * else. Example: a 40 px baseline with index 2 gives 60 px. Sizing from the baseline rather
	 * than the view's current size keeps repeated calls from growing the text.
	 */
	public static void text_setTextSize(Context context, TextView v) {
		if (mDefaultTextSize == 0)
			mDefaultTextSize = v.getTextSize();
		text_forceInitTextSizeIndex(context);

		float textSize = 0;
		if (mTextSizeIndex == 0)
			textSize = mDefaultTextSize - 1;
		else if (mTextSizeIndex == 1)
			textSize = mDefaultTextSize + 10;
		else if (mTextSizeIndex == 2)
			textSize = mDefaultTextSize + 20;
		else
			textSize = mDefaultTextSize + 10;

		if (textSize != v.getTextSize()) {
			// The size is set in pixels because getTextSize reports pixels; a scaled unit would
			// change the size again.
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	/**
	 * Offsets are -6, -1 and +1 px for indexes 0 to 2, and -1 for anything else. Example: a 40 px
	 * baseline with index 0 gives 34 px.
	 */
	public static void text_setTextSizeSmall(Context context, TextView v) {
		if (mDefaultTextSize == 0)
			mDefaultTextSize = v.getTextSize();
		text_forceInitTextSizeIndex(context);

		float textSize = 0;
		if (mTextSizeIndex == 0)
			textSize = mDefaultTextSize - 6;
		else if (mTextSizeIndex == 1)
			textSize = mDefaultTextSize - 1;
		else if (mTextSizeIndex == 2)
			textSize = mDefaultTextSize + 1;
		else
			textSize = mDefaultTextSize - 1;

		if (textSize != v.getTextSize()) {
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	public static void text_saveTextSizeIndex(Context context, int textSizeIndex) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		// apply writes in the background, but the cache is updated at once, so the next setter
		// call already uses the new index. Views that were already sized keep their size until a
		// setter runs on them again.
		prefs.edit().putInt(PREFS_TEXT_SIZE_INDEX, textSizeIndex).apply();
		mTextSizeIndex = textSizeIndex;
	}

	public static int text_getTextSizeIndex(Context context) {
		if (mTextSizeIndex == -1) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS,
					Context.MODE_PRIVATE);
			mTextSizeIndex = prefs.getInt(PREFS_TEXT_SIZE_INDEX, 1);
		}
		return mTextSizeIndex;
	}

	public ThemeUtil() {
	}

	public List<String> getThemeValues() {
		String[] s = {"Light", "Dark"};
		return Arrays.asList(s);

	}


	public static void setThemeToPref(Context context, int value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		// commit writes synchronously, unlike the apply used for the text-size index.
		prefs.edit().putInt(PREFS_CURRENT_THEME, value).commit();
	}

	public static int getCurrentThemePosition(Context activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		// Returns 0 when no theme has been saved.
		return prefs.getInt(PREFS_CURRENT_THEME, 0);
	}

	@ColorInt
	public static int getAttrColor(@NonNull Context context, @AttrRes int attr) {
		@SuppressLint("ResourceType") TypedArray arr = context.getTheme().obtainStyledAttributes(new int[]{attr});
		int color = arr.getColor(0, 0xFF00FF);// default
		// Returns the TypedArray to its pool, so it must not be read after this.
		arr.recycle();
		return color;
	}
	@ColorInt
	public static int getTextColor(@NonNull Context context){
		return getAttrColor(context, R.attr.myColorText);
	}

	@ColorInt
	public static int getBackgroundColor(@NonNull Context context){
		return getAttrColor(context, android.R.attr.colorBackground);
	}


	@ColorInt
	public static int getButtonTextColor(@NonNull Context context){
		return getAttrColor(context, R.attr.myColorButtonText);
	}


	/**
	 * Scales the color's own alpha rather than replacing it. alpha is expected in 0 to 1 so the
	 * result stays within 0 to 255. Example: an opaque color with 0.5 gives round(127.5) = 128.
	 */
	public static int setAlpha(int color, float alpha) {
		int a = Math.round(Color.alpha(color) * alpha);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb(a, r, g, b);
	}

	public static void setDefaultTextColor(@NonNull Context context, TextView v){
		v.setTextColor(getTextColor(context));
	}

	public static void setImageViewColor(@NonNull Context context, ImageView iv, int color){
		// SRC_ATOP paints the color over the image's opaque pixels and leaves transparent ones
		// clear.
		iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	public static Drawable getDrawable(@NonNull Context context,  @DrawableRes int resId){
		return ContextCompat.getDrawable(context,resId);
	}

	public static void setDrawableToTextView(@NonNull Context context, TextView tv, @DrawableRes int resId){
		Drawable d = ContextCompat.getDrawable(context,resId);
		// Places the drawable on the left at its intrinsic size and clears any top, right and
		// bottom drawables.
		tv.setCompoundDrawablesWithIntrinsicBounds(d,null,null,null);
	}

	public static void hideStatusBar(Activity a){
		// Below API 16 the window flag is used; from 16 on, the system UI visibility flag is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	public static void showStatusBar(Activity a){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// SYSTEM_UI_FLAG_VISIBLE is zero, so this also clears any other system UI flags set on
			// the decor view.
			a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

}
