package com.garsazo.apps;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/** The preferences screen: play by streaming or by downloading first. */
public class PodcastPreferences extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	/** The chosen playback mode, STREAM by default. */
	public static PlaybackMode getPlaybackMode(Context context) {
		// A stored value that is neither STREAM nor DOWNLOAD makes valueOf throw
		// IllegalArgumentException.
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("playback_mode", "STREAM"));
	}
}
