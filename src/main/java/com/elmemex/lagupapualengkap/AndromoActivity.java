/*
 * Builds each screen of the app in onCreate: the subclass sets the layout, then the view with id
 * toolbar becomes the action bar, or is hidden when the subclass turns it off. In onPostCreate,
 * once the views exist, the colours of the theme named by the toolbar_theme attribute are read and
 * passed to onToolbarSwatchReady, an empty hook for subclasses. ParentChecker is a separate helper
 * that tells whether a parent screen is present by trying to load each parent class name.
 */
package com.elmemex.lagupapualengkap;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of the app's screens: it sets the screen's layout and its toolbar, shows the Up arrow
 * only when a parent screen is part of the app, and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** The class names of the screens that can be this screen's parent. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the toolbar is looked up, or findViewById finds
		// nothing.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) {
			return;
		}
		if (!isToolbarEnabled()) {
			// A disabled toolbar is hidden and never made the action bar, so onPostCreate skips
			// the colours when the window has no action bar of its own.
			toolbar.setVisibility(View.GONE);
			return;
		}
		// setActionBar must run first so that getActionBar on the next line returns this toolbar's
		// bar.
		setActionBar(toolbar);
		getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
	}

	/** Once the screen has made its views, it gets the colours of the toolbar theme. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (getActionBar() == null) {
			return;
		}
		// -1 marks an unknown colour and stays when getResourceId gives 0, the case with no
		// toolbar theme.
		int background = -1;
		int titleText = -1;
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			background = ThemeAttributes.getThemeColor(this, toolbarTheme);
			// The title colour comes from a context themed with the toolbar theme, not from the
			// screen's own theme.
			titleText = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
		}
		onToolbarSwatchReady(background, titleText);
	}

	/**
	 * Without an action bar the title goes to the activity's own title instead of being lost.
	 */
	protected void setToolbarTitle(int titleRes) {
		if (getActionBar() != null) {
			getActionBar().setTitle(titleRes);
		}
		else {
			setTitle(titleRes);
		}
	}

	/**
	 * Called once the toolbar is set up, with its background and title text colours, -1 where
	 * there is none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
	}

	/** Loads the ads that wait for the screen; the ad service here shows none. */
	public void onDelayedAdLoad() {
	}

	/** Ends the screen's own options menu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Tells whether a screen's parent is part of the app: a class named by its parent class names
	 * exists.
	 */
	public static class ParentChecker {
		/**
		 * Returns true at the first class name that loads; an empty array, or names that all fail
		 * to load, give false. Class.forName also initializes the class it finds.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					Class.forName(className);
					return true;
				}
				catch (ClassNotFoundException e) {
					// not part of this program
				}
			}
			return false;
		}
	}
}
