/*
 * Static helpers that turn an HTML string into styled text on any Android version and open a URL
 * or Uri with an ACTION_VIEW intent.
 */
package com.vs.dialog.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class WebLink
{
	public static Spanned fromHtml(String html)
	{
		Spanned result;
		// From N on, the flag form is called in legacy mode, which keeps the older behavior.
		// Earlier versions only have the deprecated one-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else
			{
			//noinspection deprecation
			result = Html.fromHtml(html);
		}

		return result;
	}

	public static void goToLink(Context p_con, String p_url)
	{
		Uri uri = Uri.parse(p_url);
		goToLink(p_con, uri);
	}

	public static void goToLink(Context p_context, Uri p_uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, p_uri);
		// Throws ActivityNotFoundException if no installed app handles the Uri.
		p_context.startActivity(intent);
	}
}
