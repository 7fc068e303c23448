package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
	/**
	 * The resource id that the theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context themedContext) {
		TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/**
	 * The colour with the alpha of the theme's secondary text colour, for less prominent text.
	 */
	public static int getAdjustedColor(Context themedContext, int color) {
		TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		int secondary = a.getColor(0, color);
		a.recycle();
		return (color & 0x00FFFFFF) | (secondary & 0xFF000000);
	}
}
