/*
 * Robolectric tests check the episode screen's texts, its About and home menu items,
 * download-first playback, and the TimeFormat and DateParser helpers. open installs a two-item
 * playlist in which only the first item's URI and date vary, then opens track 0. The server field
 * holds a local HTTP server that only the download test starts, and it is stopped after each test.
 */
package com.garsazo.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The pattern is always used with Locale.US, so day and month names stay in English whatever
	 * the default locale is.
	 */
	private static final String RFC = "EEE, dd MMM yyyy HH:mm:ss Z";
	private HttpServer server;

	@After
	public void stop() {
		// stop(0) closes the server at once, with no delay for open exchanges.
		if (server != null) server.stop(0);
	}

	private Host open(String uri, String date) {
		Podcast13876_PlaylistManager.setPlaylist(new Playlist(Arrays.asList(
				new AudioItem(uri, "First episode", "The first one.", date, 90, "", "", false),
				new AudioItem("/tmp/ep2.mp3", "Second episode", null, "2026-12-10T08:00:00Z", 120, "", "", false))));
		final Host host = new Host();
		host.open(0);
		return host;
	}

	/** The opened episode shows its texts, age and total time under the podcast's title. */
	@Test
	public void showsEpisode() {
		// A date three days before now, written in RFC form, is expected to show as "3 days ago".
		final long when = System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS;
		final Host host = open("/tmp/ep1.mp3", new SimpleDateFormat(RFC, Locale.US).format(new Date(when)));
		final Podcast13876_Episode episode = host.episode;
		assertEquals("First episode", host.text(R.id.title_text));
		assertEquals("1 of 2", host.text(R.id.track_text));
		assertEquals("3 days ago", host.text(R.id.date_text));
		assertEquals("The first one.", host.text(R.id.description_text));
		// The total of 90 is 1 minute and 30 seconds, so it shows as "1:30".
		assertEquals("1:30", host.text(R.id.time_total));
		assertEquals(episode.getResources().getStringArray(R.array.podcast_titles)[0], episode.getSupportActionBar().getTitle());
	}

	/** About shows the About dialog; home closes the screen. */
	@Test
	public void aboutAndHome() {
		// An empty date is passed because this test never looks at the date text.
		final Podcast13876_Episode episode = open("/tmp/ep1.mp3", "").episode;
		assertFalse(episode.isFinishing());
		assertTrue(shadowOf(episode).clickMenuItem(R.id.about));
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(0, (int) shadowOf(episode).getLastShownDialogId());
		assertEquals("Version 1.0", shadowOf(dialog).getMessage().toString());
		assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
		assertTrue(episode.isFinishing());
	}

	/** With "download first" chosen, Play downloads the remote episode, then plays it from the cache. */
	@Test
	public void downloadFirstPlaysFromCache() throws Exception {
		// The body is 3000 zero bytes; the cached file's size is compared with it at the end.
		final byte[] body = new byte[3000];
		// A one-element array lets the handler lambda count the requests it receives.
		final int[] requests = {0};
		// Port 0 lets the system pick a free port, which is read back when the URI is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ep.mp3", x -> {
			requests[0]++;
			x.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The length argument sets Content-Length to the body's exact size.
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		final PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// The mode is expected to be STREAM before the preference is changed.
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(prefs));
		final ListPreference mode = (ListPreference) prefs.findPreference("playback_mode");
		mode.setValue("DOWNLOAD");
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(prefs));

		final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.mp3";
		final Host host = open(uri, "");
		assertEquals(PlaybackMode.DOWNLOAD, host.episode.playbackMode);
		assertTrue(host.episode.findViewById(R.id.play).performClick());
		// The longer 20000 ms limit covers both the download and the start of playback.
		assertTrue(host.until(() -> host.audio.getState() == PlayerState.Playing && host.cache.isCached(uri), 20000));
		assertTrue(host.audio.isPlayingLocally());
		assertFalse(host.audio.isStreaming());
		// A single request shows that playing from the cache did not fetch the file again.
		assertEquals(1, requests[0]);
		assertEquals(body.length, new File(host.cache.getPath(uri)).length());
	}

	/** TimeFormat at zero and around an hour; DateParser's three forms and a date that does not parse. */
	@Test
	public void formatsAndParses() {
		assertEquals("0:00", TimeFormat.formatMillis(0));
		assertEquals("1:00:00", TimeFormat.formatMillis(3600000));
		// 3599999 ms is 59 min 59.999 s; the fraction is dropped, giving "59:59" rather than
		// "1:00:00".
		assertEquals("59:59", TimeFormat.formatMillis(3599999));
		assertEquals("0:00", TimeFormat.formatSeconds(0));
		assertEquals("1:00:00", TimeFormat.formatSeconds(3600));
		assertEquals("59:59", TimeFormat.formatSeconds(3599));
		// 3661 s is 3600 + 60 + 1, which gives "1:01:01".
		assertEquals("1:01:01", TimeFormat.formatSeconds(3661));
		final Date date = DateParser.parse("Mon, 07 Dec 2026 10:00:00 +0000");
		assertNotNull(date);
		assertEquals(1796637600000L, date.getTime());
		// Every accepted form must give the same instant: with or without a weekday, ISO with Z,
		// an offset of +01:00 one hour later, or zero milliseconds.
		assertEquals(date, DateParser.parse("07 Dec 2026 10:00:00 +0000"));
		assertEquals(date, DateParser.parse("2026-12-07T10:00:00Z"));
		assertEquals(date, DateParser.parse("2026-12-07T11:00:00+01:00"));
		assertEquals(date, DateParser.parse("2026-12-07T10:00:00.000Z"));
		// Text that does not parse gives null rather than an exception.
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse(""));
	}
}
