package com.garsazo.apps;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/** Podcast lookups, action bar setup and the menu items every screen shares. */
public final class AppUtils {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private AppUtils() {
	}

	/** Index of className in R.array.podcast_class_names, or -1. */
	public static int findPodcastIndex(Context context, String className) {
		// The first match wins, so a name listed twice always yields its lower index.
		String[] names = context.getResources().getStringArray(R.array.podcast_class_names);
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(className))
				return i;
		}
		return -1;
	}

	/** Title at index in R.array.podcast_titles, or "" when out of range. */
	public static String getPodcastTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.podcast_titles);
		// An index from findPodcastIndex gives the right title only while both arrays list
		// podcasts in the same order. The -1 for an unknown name gives "".
		return index >= 0 && index < titles.length ? titles[index] : "";
	}

	/** Sets home as up and the bar's background to the theme's colorPrimary. */
	public static void setupActionBar(ActionBar bar, boolean homeAsUp, int themeId) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		// Without colorPrimary in the theme the default 0 is used, a fully transparent background.
		TypedArray a = bar.getThemedContext().obtainStyledAttributes(themeId, new int[] {android.R.attr.colorPrimary});
		bar.setBackgroundDrawable(new ColorDrawable(a.getColor(0, 0)));
		// The color is already copied into the drawable, so the array can be recycled here.
		a.recycle();
	}

	public static void setActionBarTitle(ActionBar bar, String title) {
		bar.setTitle(title);
	}

	/** Inflates the common menu (the About item) when showAbout is set. */
	public static void addCommonMenuItems(MenuInflater inflater, Menu menu, boolean showAbout) {
		if (showAbout)
			inflater.inflate(R.menu.common_menu, menu);
	}

	/** Home finishes the activity and About shows dialog 0; returns false for other items. */
	public static boolean handleCommonMenuItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			activity.finish();
			return true;
		}
		// Returning true tells the caller the item is consumed and needs no further handling.
		if (id == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
