/*
 * Each intent is handled on the IntentService worker thread: the map from the extra is written
 * with writeTo into a private file, the format AudioCacheLoader reads back. One broadcast, SAVED
 * or ERROR, always follows, carrying FILENAME.
 */
package com.garsazo.apps;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map of the intent to the private file FILENAME and broadcasts the result. */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
		// The parcel is read back through CREATOR, so this is a separate map with no listener.
		final AudioCacheMap map = intent.getParcelableExtra("com.garsazo.apps.extra.AUDIO_CACHE");
		String action = "com.garsazo.apps.AudioCacheSaver.broadcast.SAVED";
		try {
			// MODE_PRIVATE replaces any earlier content of the file.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				map.writeTo(out);
			} finally {
				// Closing flushes the buffer; a failure there after a good write still makes the
				// result ERROR.
				out.close();
			}
		} catch (IOException e) {
			action = "com.garsazo.apps.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.garsazo.apps.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
