package com.mivorio.dev137436.app216467;

import android.content.Context;

public final class AppLabel {
	/**
	 * The string resource of the application's label.
	 */
	public static int getLabelResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The label's text; the package's own label when the resource id is not set.
	 */
	public static String getLabel(Context context, int labelResId) {
		if (labelResId > 0) {
			return context.getString(labelResId);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
