/*
 * Works out colours for the playback controls from the current theme: it resolves a theme
 * attribute, reads its primary text colour and derives opaque and dimmed variants.
 */
package com.fenvanix.texasusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours of the toolbar theme, for the playback controls. */
public class ThemeUtils {
	/** The theme an attribute names, or 0. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Returns 0 when the attribute does not resolve in the context's theme.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The text colour of a theme. */
	public static int resolveColor(Context context, int themeRes) {
		TypedArray values = context.obtainStyledAttributes(themeRes, new int[] { android.R.attr.textColorPrimary });
		// Falls back to opaque white when the theme defines no textColorPrimary. The TypedArray is
		// recycled before returning, as the framework requires.
		int color = values.getColor(0, 0xFFFFFFFF);
		values.recycle();
		return color;
	}

	public static int getForegroundColor(int color) {
		// Forces full alpha; for example, 0x80336699 becomes 0xFF336699.
		return color | 0xFF000000;
	}

	/** The colour dimmed for secondary text, or the fallback when there is none. */
	public static int getSecondaryColor(int color, int fallbackColor) {
		// Keeps the RGB and sets the alpha byte to 0xB3; for example, 0xFF336699 becomes
		// 0xB3336699. A colour of exactly 0 counts as having no colour.
		return color == 0 ? fallbackColor : (color & 0x00FFFFFF) | 0xB3000000;
	}
}
