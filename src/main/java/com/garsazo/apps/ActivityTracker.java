/*
 * Static helpers that each write one debug log line for an activity lifecycle event or a back
 * press, naming the activity by its class. No state is kept, so the calls can come in any order
 * and from any number of screens.
 */
package com.garsazo.apps;

import android.app.Activity;
import android.util.Log;

/**
 * Logs screen lifecycle events. It stands in for an analytics tracker, which is not rebuilt.
 */
public final class ActivityTracker {
	/**
	 * Every line shares this tag, so filtering logcat on it shows the whole sequence of events.
	 */
	private static final String TAG = "ActivityTracker";

	/**
	 * Private so the class cannot be created; all members are static.
	 */
	private ActivityTracker() {
	}

	public static void activityCreated(Activity activity) {
		// getSimpleName drops the package, so an activity of class com.example.Foo logs "created
		// Foo"; a null activity throws NullPointerException.
		Log.d(TAG, "created " + activity.getClass().getSimpleName());
	}

	public static void activityStarted(Activity activity) {
		Log.d(TAG, "started " + activity.getClass().getSimpleName());
	}

	public static void activityResumed(Activity activity) {
		Log.d(TAG, "resumed " + activity.getClass().getSimpleName());
	}

	public static void activityPaused(Activity activity) {
		Log.d(TAG, "paused " + activity.getClass().getSimpleName());
	}

	public static void activityStopped(Activity activity) {
		Log.d(TAG, "stopped " + activity.getClass().getSimpleName());
	}

	public static void activityDestroyed(Activity activity) {
		Log.d(TAG, "destroyed " + activity.getClass().getSimpleName());
	}

	public static void backPressed(Activity activity) {
		Log.d(TAG, "back pressed " + activity.getClass().getSimpleName());
	}
}
