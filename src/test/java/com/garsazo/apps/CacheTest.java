package com.garsazo.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * B prefixes the cache service broadcast actions and X prefixes the extras.
	 */
	static final String B = "com.garsazo.apps.AudioCache.broadcast.", X = "com.garsazo.apps.extra.";
	/**
	 * Entries read "ACTION:name", with the action stripped of B.
	 */
	final List<String> seen = new ArrayList<String>();
	Host host;

	@Before
	public void setUp() {
		host = new Host();
		final IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) filter.addAction(B + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				final String f = i.getStringExtra(X + "FILENAME");
				// The FILENAME extra is used, or else FILE. When both are missing the entry ends
				// in "null".
				seen.add(i.getAction().substring(B.length()) + ":" + (f != null ? f : i.getStringExtra(X + "FILE")));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void put(String uri, String path, boolean cached, CacheStatus status, int position) {
		host.cache.setPath(uri, path);
		host.cache.setCached(uri, cached);
		// The position and the status are set together in one call.
		host.cache.setItemStatus(uri, position, status);
	}

	/** Makes uri the playlist's one episode and puts it in the cache as downloaded, with its file on disk. */
	private File putDownloaded(String uri) throws Exception {
		Podcast13876_PlaylistManager.setPlaylist(new Playlist(Arrays.asList(new AudioItem(uri, "T", "D", "2026-12-10T08:00:00Z", 60, "", "", false))));
		// createPath gives the path the cache would use. Its parent directories are made so that
		// createNewFile succeeds.
		final File file = new File(host.cache.createPath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		put(uri, file.getPath(), true, CacheStatus.DOWNLOADED, 0);
		return file;
	}

	private void check(String uri, String path, boolean cached, CacheStatus status, int position) {
		final CacheItem item = host.cache.getItem(uri);
		assertEquals(path, item.getPath());
		assertEquals(cached, item.isCached());
		assertEquals(status, item.getStatus());
		assertEquals(position, item.getPosition());
	}

	/** Sends the cache service a start intent for file and waits for the broadcast expected. */
	private void start(String action, String file, String expected) {
		seen.clear();
		host.app.startService(new Intent("com.garsazo.apps.AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(X + "FILENAME", file));
		// The list of broadcasts seen is the failure message, and the wait is limited to 10 s.
		assertTrue(seen.toString(), host.until(() -> seen.contains(expected), 10000));
	}

	/** SAVE_CACHE then LOAD_CACHE brings back every field of both entries, and the loaded map reports status changes. */
	@Test
	public void saveThenLoadRoundTrips() {
		put("u1", "/c/a.mp3", true, CacheStatus.DOWNLOADED, 1500);
		put("u2", "/c/b.ogg", false, CacheStatus.PAUSED, 42);
		start("SAVE_CACHE", "t.dat", "SAVED:t.dat");
		// The entries are overwritten with other values, so the checks below pass only if the load
		// restores them.
		put("u1", "", false, CacheStatus.READY, 7);
		put("u2", "", true, CacheStatus.READY, 7);
		start("LOAD_CACHE", "t.dat", "LOADED:t.dat");
		check("u1", "/c/a.mp3", true, CacheStatus.DOWNLOADED, 1500);
		check("u2", "/c/b.ogg", false, CacheStatus.PAUSED, 42);
		seen.clear();
		// A status change after the load must still be broadcast. This shows the loaded map got a
		// listener.
		host.cache.setStatus("u1", CacheStatus.QUEUED);
		assertTrue(host.until(() -> seen.contains("STATUS_CHANGE:u1"), 5000));
	}

	/** A load of a missing, then of an unreadable file ends in ERROR each time and keeps the map. */
	@Test
	public void failedLoadKeepsMap() throws Exception {
		put("u1", "/c/a.mp3", true, CacheStatus.DOWNLOADED, 5);
		// The file does not exist yet at this point.
		start("LOAD_CACHE", "x.dat", "ERROR:");
		try (OutputStream out = host.app.openFileOutput("x.dat", Context.MODE_PRIVATE)) {
			// A one-byte file that cannot be read as a map.
			out.write(1);
		}
		start("LOAD_CACHE", "x.dat", "ERROR:");
		assertFalse(seen.contains("LOADED:x.dat"));
		check("u1", "/c/a.mp3", true, CacheStatus.DOWNLOADED, 5);
	}

	/** queueFile saves the loaded file with its latest changes before it loads the queued one. */
	@Test
	public void queueFileSavesBeforeLoading() throws Exception {
		host.cache.setPosition("u", 1);
		// b.dat holds position 1.
		start("SAVE_CACHE", "b.dat", "SAVED:b.dat");
		host.cache.setPosition("u", 2);
		// a.dat holds position 2.
		start("SAVE_CACHE", "a.dat", "SAVED:a.dat");
		seen.clear();
		host.cache.queueFile("a.dat");
		assertTrue(host.until(() -> seen.contains("LOADED:a.dat"), 10000));
		// This change is made after a.dat is loaded. queueFile must write it into a.dat before
		// b.dat is loaded.
		host.cache.setPosition("u", 3);
		seen.clear();
		host.cache.queueFile("b.dat");
		assertTrue(seen.toString(), host.until(() -> seen.contains("LOADED:b.dat"), 10000));
		// There are exactly these two broadcasts, in this order.
		assertEquals(Arrays.asList("SAVED:a.dat", "LOADED:b.dat"), seen);
		// The position is the one from b.dat.
		assertEquals(1, host.cache.getPosition("u"));
		try (DataInputStream in = new DataInputStream(host.app.openFileInput("a.dat"))) {
			assertEquals(3, AudioCacheMap.readFrom(in).getPosition("u"));
		}
	}

	/** After a restart, the screen loads the saved cache file and its options menu offers Delete download for the downloaded episode, not Download. */
	@Test
	public void restartOffersDeleteForDownloadedEpisode() throws Exception {
		final String uri = "http://127.0.0.1:9/ep.mp3";
		putDownloaded(uri);
		// The cache is saved under the file name the screen loads on start.
		start("SAVE_CACHE", "Podcast13876_cache.dat", "SAVED:Podcast13876_cache.dat");
		host.cache.onDestroy();
		host.audio.onDestroy();
		// Both services are destroyed and a new Host is made, so the entry can only come from the
		// saved file.
		host = new Host();
		host.open(0);
		// The cache loads asynchronously, so the test waits for the entry.
		assertTrue(host.until(() -> host.cache.isCached(uri), 10000));
		assertTrue(host.shown(R.id.delete));
		assertFalse(host.shown(R.id.download));
	}

	/** Delete on the screen removes a downloaded episode's file, leaves it READY and uncached and shows Deleted for a while. */
	@Test
	public void deleteRemovesDownloadedFile() throws Exception {
		final String uri = "http://127.0.0.1:9/ep.mp3";
		final File file = putDownloaded(uri);
		host.open(0);
		assertTrue(host.shown(R.id.delete));
		shadowOf(host.episode).clickMenuItem(R.id.delete);
		final String deleted = host.app.getString(R.string.status_deleted);
		assertTrue(host.until(() -> deleted.equals(host.text(R.id.status_text)), 10000));
		assertFalse(file.exists());
		assertFalse(host.cache.isCached(uri));
		assertEquals(CacheStatus.READY, host.cache.getStatus(uri));
		// Deleted is shown for less than 4.5 s. After that the line shows the READY status, which
		// is empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("", host.text(R.id.status_text));
	}
}
