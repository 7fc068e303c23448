package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the screen's layout with its toolbar as the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen of another flavour can be reached; there is no ad network here, so
	 * none is.
	 */
	public static class AdHelper {
		public boolean isReachable(Context context, String flavour) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity()
						|| (isParentReachable() && getParentClassNamesArray().length > 0));
			}
		}
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	/**
	 * Completes a screen's options menu, which the screen has inflated itself.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
		return true;
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
