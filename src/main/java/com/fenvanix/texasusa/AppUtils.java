/*
 * Static helpers that read the app's accent colour and name from resources.
 */
package com.fenvanix.texasusa;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/** The app's name and colour. */
public class AppUtils {
	public static int getAccentColor(Context context) {
		return ContextCompat.getColor(context, R.color.accent);
	}

	/** The name a share text uses; the colour is the screen's accent. */
	public static String getAppName(Context context, int accentColor) {
		// The accent colour argument is not read; the result is always the app_name string.
		return context.getString(R.string.app_name);
	}
}
