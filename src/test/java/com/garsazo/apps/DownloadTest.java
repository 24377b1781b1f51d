/*
 * Robolectric tests that drive the episode screen's download menu against a local HTTP server and
 * check the cache entry, the stored file and the status line. setUp serves three paths: audio,
 * HTML, and an audio transfer that is held after its first chunk by a latch. download builds a
 * one-episode playlist for the served URI, opens the screen through Host, records each status-line
 * text and clicks Download. Host.until runs the services and the main looper until a condition
 * holds or its timeout passes.
 */
package com.garsazo.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * 200 × 1024 = 204800 bytes; the slow path sends 32 KiB of them first.
	 */
	static final byte[] BODY = new byte[200 * 1024];
	/**
	 * Holds the slow transfer after its first chunk; the cancel test and tearDown count it down,
	 * which lets a held server thread go.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	final List<String> statuses = new ArrayList<String>();
	HttpServer server;
	Host host;
	String uri;

	@Before
	public void setUp() throws Exception {
		// Seed 7 gives the same bytes on every run, so the stored file can be compared with BODY
		// byte for byte.
		new Random(7).nextBytes(BODY);
		// Port 0 makes the system pick a free port, which download reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ep.mp3", ex -> serve(ex, "audio/mpeg", false));
		server.createContext("/page.mp3", ex -> serve(ex, "text/html", false));
		server.createContext("/slow.mp3", ex -> serve(ex, "audio/mpeg", true));
		server.start();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Sends BODY; a slow transfer stops after the first chunk until release opens. */
	void serve(HttpExchange ex, String type, boolean slow) {
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, BODY.length);
			final OutputStream out = ex.getResponseBody();
			// A fast transfer writes all of BODY at once; a slow one writes only the first 32 KiB,
			// flushed so the client receives them.
			final int first = slow ? 32 * 1024 : BODY.length;
			out.write(BODY, 0, first);
			out.flush();
			// Waits at most 20 seconds; an exception from the remaining write is swallowed by the
			// catch below.
			if (slow) release.await(20, TimeUnit.SECONDS);
			out.write(BODY, first, BODY.length - first);
			out.close();
		} catch (Exception e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	/** Opens the screen on the served path, records the status line and clicks download. */
	void download(String path) throws Exception {
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		// Set before the screen opens, since Host.open starts it on the playlist that
		// Podcast13876_PlaylistManager holds.
		Podcast13876_PlaylistManager.setPlaylist(new Playlist(Arrays.asList(new AudioItem(uri, "Ep", "About", "2026-12-10T08:00:00Z", 90, "", "", false))));
		host = new Host();
		host.open(0);
		assertTrue(host.shown(R.id.download));
		((TextView) host.episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			// Keeps every text the status line takes, so that passing progress lines can still be
			// matched after the download ends.
			public void afterTextChanged(Editable s) {
				statuses.add(s.toString());
			}
		});
		shadowOf(host.episode).clickMenuItem(R.id.download);
	}

	CacheStatus status() {
		return host.cache.getStatus(uri);
	}

	boolean seen(String regex) {
		for (String s : statuses) if (s.matches(regex)) return true;
		return false;
	}

	/** The menu's download stores the served bytes, marks the entry cached and shows progress. */
	@Test
	public void menuDownloadStoresFileAndShowsProgress() throws Exception {
		download("/ep.mp3");
		assertTrue(host.until(() -> status() == CacheStatus.DOWNLOADED && "Downloaded".equals(host.text(R.id.status_text)), 20000));
		// Lets later broadcasts and posted work finish, so the asserts below see the screen's
		// final state.
		host.settle();
		assertTrue(statuses.toString(), seen("Downloading \\S.* of \\S.*"));
		assertTrue(host.cache.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, status());
		assertEquals("Downloaded", host.text(R.id.status_text));
		assertArrayEquals(BODY, Files.readAllBytes(new File(host.cache.getPath(uri)).toPath()));
		// Progress units are KiB, so 204800 bytes / 1024 = 200 is the bar's max.
		assertEquals(200, ((ProgressBar) host.episode.findViewById(R.id.download_progress)).getMax());
		assertFalse(host.shown(R.id.download));
	}

	/** An HTML response is refused: ERROR, no file, not cached, the message on the status line. */
	@Test
	public void htmlResponseEndsInError() throws Exception {
		download("/page.mp3");
		assertTrue(host.until(() -> status() == CacheStatus.ERROR, 20000));
		host.settle();
		assertEquals(CacheStatus.ERROR, status());
		assertFalse(host.cache.isCached(uri));
		assertFalse(new File(host.cache.getPath(uri)).exists());
		assertEquals("Error: Unacceptable content-type.", host.text(R.id.status_text));
	}

	/** Cancelling a slow transfer stops it, removes the part written and leaves CANCELLED. */
	@Test
	public void cancelDuringSlowTransferEndsCancelled() throws Exception {
		download("/slow.mp3");
		// The first chunk has arrived and a progress line was shown; the server is now holding the
		// rest.
		assertTrue(host.until(() -> status() == CacheStatus.DOWNLOADING && seen("Downloading .* of .*"), 20000));
		final File file = new File(host.cache.getPath(uri));
		assertTrue(file.exists());
		assertTrue(host.shown(R.id.cancel_download));
		shadowOf(host.episode).clickMenuItem(R.id.cancel_download);
		assertTrue(host.until(() -> status() == CacheStatus.CANCELLED, 20000));
		// Frees the held server thread; the partial file is expected to disappear only after this.
		release.countDown();
		assertTrue(host.until(() -> !file.exists(), 20000));
		host.settle();
		assertEquals(CacheStatus.CANCELLED, status());
		assertFalse(host.cache.isCached(uri));
		assertEquals("Cancelled", host.text(R.id.status_text));
	}
}
