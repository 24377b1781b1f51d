package com.garsazo.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

/** Builds the About dialog: app name, version and OK. */
public final class DialogFactory {

	private DialogFactory() {
	}

	public static AlertDialog createDialog(Activity activity) {
		String version = "";
		try {
			// The package looked up is the app's own; if it is not found, the version stays "" and
			// is still formatted into the message.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// leave the version empty
		}
		// A new dialog on each call; the positive button has no listener, so pressing OK just
		// closes it.
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.about_version, version))
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
