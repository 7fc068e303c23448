package com.mivorio.dev137436.app216467;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad and keeps the ad's place
 * hidden.
 */
public final class AdManager {
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}
