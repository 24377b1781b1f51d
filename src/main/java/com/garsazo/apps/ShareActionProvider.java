package com.garsazo.apps;

import android.content.Context;
import android.content.Intent;

/** The share item's action provider: ActionBarSherlock's, with short setters the screen calls. */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	/** Sets the share history file. */
	public void a(String historyFile) {
		setShareHistoryFileName(historyFile);
	}

	/** Sets the share intent. */
	public void a(Intent intent) {
		setShareIntent(intent);
	}
}
