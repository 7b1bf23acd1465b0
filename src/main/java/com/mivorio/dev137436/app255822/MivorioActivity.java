/*
 * Shared base for the app's screens. onCreate calls the subclass's setContentView before looking
 * up R.id.toolbar, so the layout must hold that view for a toolbar to be used, and the Up arrow is
 * then turned on when isParentReachable says so. Pressing it runs navigateUp, which reads
 * getParentClassNamesArray, opens the first parent and finishes the screen.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, makes its Toolbar (R.id.toolbar) the
 * action bar and leads Up to the parent activity named in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Theme checks shared by the screens.
	 */
	public static class SharedHelper {

		/**
		 * True when the named feature is on for the context's theme. "material" (the Material
		 * toolbar and its Up arrow) is on for every AppCompat theme: the themes that define
		 * colorPrimary.
		 */
		public boolean isFeatureEnabled(Context context, String feature) {
			TypedValue value = new TypedValue();
			// Any feature name other than "material" is false without touching the theme; the
			// TypedValue is only filled because resolveAttribute requires one.
			return "material".equals(feature) && context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		}
	}

	/** Sets the screen's layout; called first in onCreate. */
	protected abstract void setContentView();

	/*
	 * The screens also answer these three; nothing in this app reads them (no window colouring,
	 * analytics or detail layouts).
	 */
	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	/** True when Up is shown and leads to the parent activity. */
	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar leaves toolbar null and keeps the theme's own action
			// bar, if it has one.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is null when no toolbar was set and the theme gives no action bar,
		// so Up is then skipped.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
		// Also sets the activity's own title, which holds the text even when there is no action
		// bar.
		setTitle(resId);
	}

	/**
	 * Called with the menu the subclass has inflated. The base adds no items of its own, so
	 * addSharedItems (false from every caller) changes nothing.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
		// Returns the platform's default, which shows the menu; the inflater is not used here.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hook for a toolbar colour taken from an image's palette: darkMutedColor is the swatch,
	 * assignedColor the colour given to the screen (Color.WHITE for the theme's). Nothing in this
	 * app extracts a palette, so the base never calls it.
	 */
	protected void onToolbarSwatchReady(int darkMutedColor, int assignedColor) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is taken only when Up is enabled; otherwise it falls through to the default
		// handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			navigateUp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns to the first parent class named; a screen that is its own parent is simply closed.
	 */
	private void navigateUp() {
		String[] parentClassNames = getParentClassNamesArray();
		if (parentClassNames != null && parentClassNames.length > 0) {
			String parentClassName = parentClassNames[0];
			// A bare name is prefixed with the app's package name, e.g. "MainActivity" in package
			// com.example becomes "com.example.MainActivity"; names with a dot are used as given.
			if (parentClassName.indexOf('.') < 0) {
				parentClassName = getPackageName() + "." + parentClassName;
			}
			if (!parentClassName.equals(getClass().getName())) {
				Intent intent = new Intent();
				intent.setClassName(this, parentClassName);
				// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance, closing the
				// screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
		// Runs in every case, so with no parent named Up simply closes the screen like Back.
		finish();
	}
}
