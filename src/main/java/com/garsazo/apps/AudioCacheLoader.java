/*
 * Runs each intent on the IntentService worker thread, one at a time, reading the saved cache
 * through AudioCacheMap.readFrom. It always ends with one broadcast: LOADED with the map, or ERROR
 * without it, and FILENAME in both.
 */
package com.garsazo.apps;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads the private file FILENAME back into an AudioCacheMap and broadcasts it. */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
		// The result is built before the try so both outcomes carry FILENAME; on failure only its
		// action is switched.
		final Intent result = new Intent("com.garsazo.apps.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.garsazo.apps.extra.FILENAME", filename);
		try {
			// openFileInput opens the name in the app's private files directory; a missing file
			// throws FileNotFoundException, an IOException.
			final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				result.putExtra("com.garsazo.apps.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
			} finally {
				in.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			// missing file, truncated data or an unknown status name
			result.setAction("com.garsazo.apps.AudioCacheLoader.broadcast.ERROR");
		}
		// Sent on success and failure alike, so a receiver always hears back for every load it
		// queued.
		sendBroadcast(result);
	}
}
