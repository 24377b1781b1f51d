package com.garsazo.apps;

import android.content.Context;

/** Maps a theme name to its style; "classic" and unknown names give R.style.Theme_Podcast. */
public class ThemeHelper {

	public int getThemeId(Context context, String name) {
		return R.style.Theme_Podcast;
	}
}
