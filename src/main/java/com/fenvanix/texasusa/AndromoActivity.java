/*
 * Base activity for the app's screens. onCreate runs the setContentView hook, then either hides
 * the support action bar or enables its up arrow when the screen reports a reachable parent.
 * onPostCreate hands the primary colour to the toolbar hook and queues the ad load.
 * onOptionsItemSelected turns the up arrow into a jump to the first parent class name. Subclasses
 * steer all of this by overriding the hooks; the base versions report no parent and an enabled
 * toolbar.
 */
package com.fenvanix.texasusa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: content view, toolbar with its title and up navigation to the
 * parent that R.array.activity_000_classes names, and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Tells whether a screen's parent can be reached by up navigation. */
	public static class NavigationHelper {
		/** True when the screen names a parent class that exists; style is the toolbar's style. */
		public boolean isReachable(Context context, String style) {
			// Only screens of this hierarchy carry a parent list, so any other context is
			// unreachable.
			if (!(context instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
			try {
				// Class.forName throws rather than returning null, so reachable in effect means
				// the first name loads. A null or empty list is unreachable, and only the first
				// entry is ever checked.
				return parents != null && parents.length > 0 && Class.forName(parents[0]) != null;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (isToolbarEnabled()) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's colour is the theme's primary colour; the text colour comes from the theme.
		onToolbarSwatchReady(ContextCompat.getColor(this, R.color.primary), -1);
		// Posting defers the ad load until the message queue reaches it, after creation finishes;
		// a screen that starts finishing in the meantime skips it.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setContentView() {
	}

	public void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called once the toolbar colour and its text colour (-1 for none) are known. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called after the screen is shown, to load its ad. */
	public void onDelayedAdLoad() {
	}

	/** Called once the screen's delayed ad has loaded; the ad stand-in loads none. */
	public void onDelayedAdLoadComplete() {
	}

	/** The menu of a screen that inflated its own items. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		// The inflater and addDefaultItems are ignored, and the framework's answer for the plain
		// menu is returned.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Index 0 is read without a check, so a screen whose isParentReachable returns true
			// must also return a non-empty parent list.
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and drops the screens
			// above it instead of stacking a new copy.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
