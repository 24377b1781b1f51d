/*
 * Robolectric tests drive the episode screen through the Host helper: each test builds a playlist,
 * opens the screen at a track, clicks views or menu items, then waits for the player to reach a
 * state. The helpers all use the host and ep fields that open sets, so open must run before any of
 * them. Waits poll through host.until with a 5000 ms limit and are followed by host.settle. Time
 * only moves forward when the main looper is idled.
 */
package com.garsazo.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Each test gets fresh empty files, and their paths serve as local episode URIs; JUnit deletes
	 * them after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Host host;
	Podcast13876_Episode ep;

	private void open(int track, String... uris) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		// Titles follow position, so the item at index i is titled "Ep" + (i + 1); every other
		// argument is the same for all items.
		for (int i = 0; i < uris.length; i++) items.add(new AudioItem(uris[i], "Ep" + (i + 1), "d", "2026-12-10T08:00:00Z", 60, "", "", false));
		// The playlist is installed statically before the Host is built, so the screen opened next
		// sees these items.
		Podcast13876_PlaylistManager.setPlaylist(new Playlist(items));
		host = new Host();
		ep = host.open(track);
	}

	private String file(String name) throws Exception {
		return tmp.newFile(name).getPath();
	}

	private void idle(long ms) {
		// Advancing the paused main looper's clock by ms runs every task that falls due in that
		// window, such as playback progress or track completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	private boolean shows(int id) {
		return ep.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		ep.findViewById(id).performClick();
	}

	private void menu(int id) {
		// clickMenuItem returns false when no handler takes the id, so an unhandled menu item
		// fails the test here.
		assertTrue(shadowOf(ep).clickMenuItem(id));
		host.settle();
	}

	private void until(PlayerState s) {
		// The awaited state's name is the failure message, so a timeout reports which state never
		// came.
		assertTrue(s.name(), host.until(() -> host.audio.getState() == s, 5000));
		host.settle();
	}

	/** Play, pause (position stored, time blinking), resume at it, seek by dragging, rewind and stop a local episode. */
	@Test
	public void playPauseRewindStop() throws Exception {
		final String a = file("a.mp3");
		open(0, a);
		assertTrue(shows(R.id.play));
		click(R.id.play);
		until(PlayerState.Playing);
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		assertEquals(0, Podcast13876_PlaylistManager.getPlaylist().getCurrentIndex());
		assertEquals(a, host.audio.getCurrentItem().getUri());
		assertTrue(host.audio.isPlayingLocally());
		assertFalse(host.audio.isStreaming());
		assertEquals("Playing", host.text(R.id.status_text));
		// Five seconds of playback give the paused position checked below a floor of 5000 ms.
		idle(5000);
		click(R.id.pause);
		until(PlayerState.Paused);
		assertTrue(shows(R.id.play));
		assertEquals("Paused", host.text(R.id.status_text));
		// Half a second after pausing, time_current is expected to be hidden, which is one phase
		// of the blinking.
		idle(500);
		assertFalse(shows(R.id.time_current));
		assertTrue(host.cache.getPosition(a) >= 5000);
		assertTrue(ep.getSeekBar().getProgress() >= 5000);
		click(R.id.play);
		until(PlayerState.Playing);
		assertTrue(host.audio.getPosition() >= 5000);
		assertEquals("Playing", host.text(R.id.status_text));
		assertTrue(shows(R.id.time_current));
		final SeekBar bar = ep.getSeekBar();
		final SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// setProgress reports the change with fromUser false, so the listener is then called by
		// hand with true to act as a user drag.
		bar.setProgress(30000);
		drag.onProgressChanged(bar, 30000, true);
		// 30000 ms shows as minutes and seconds, 0:30, while the drag is still in progress.
		assertEquals("0:30", host.text(R.id.time_current));
		// Only releasing the drag seeks: after it, both the player and the cache hold 30000.
		drag.onStopTrackingTouch(bar);
		host.settle();
		assertTrue(host.audio.getPosition() >= 30000);
		assertEquals(30000, host.cache.getPosition(a));
		// Rewind puts the player, the cached position and the seek bar all back to 0.
		menu(R.id.rewind);
		assertTrue(host.audio.getPosition() < 1000);
		assertEquals(0, host.cache.getPosition(a));
		assertEquals(0, ep.getSeekBar().getProgress());
		menu(R.id.stop);
		until(PlayerState.Stopped);
		assertTrue(shows(R.id.play));
		assertEquals("", host.text(R.id.status_text));
		assertFalse(host.audio.isPrepared());
		assertEquals(0, host.audio.getDuration());
	}

	/** A local episode plays while the bind to the cache service is still pending. */
	@Test
	public void localPlaysBeforeCacheConnects() throws Exception {
		// Binding with this action then never connects, so audioCacheService stays null while the
		// local file plays.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.garsazo.apps.AudioCache.action.START");
		open(0, file("a.mp3"));
		assertNull(ep.audioCacheService);
		click(R.id.play);
		until(PlayerState.Playing);
		assertEquals("Playing", host.text(R.id.status_text));
	}

	/** A remote episode streams in STREAM mode, a cached one plays from its file, a failing one shows Error. */
	@Test
	public void remote() throws Exception {
		// Three remote items are used; only w is registered to throw IOException when the shadow
		// player loads it.
		final String u = "http://127.0.0.1:1/x.mp3", v = "http://127.0.0.1:1/y.mp3", w = "http://127.0.0.1:1/z.mp3";
		ShadowMediaPlayer.addException(DataSource.toDataSource(w), new IOException());
		open(0, u, v, w);
		click(R.id.play);
		// Streaming is shown straight after the click, before Playing is reached.
		assertEquals("Streaming", host.text(R.id.status_text));
		until(PlayerState.Playing);
		assertTrue(host.audio.isStreaming());
		assertFalse(host.audio.isPlayingLocally());
		// Marking v cached with a real file path makes track 1 play locally instead of streaming.
		host.cache.setCached(v, true);
		host.cache.setPath(v, file("y.mp3"));
		Podcast13876_Episode.changeTrack(ep, 1);
		click(R.id.play);
		// The wait is on track index and isPlaying rather than on state, because the state is
		// already Playing from track 0.
		assertTrue(host.until(() -> host.audio.getTrackIndex() == 1 && host.audio.isPlaying(), 5000));
		assertTrue(host.audio.isPlayingLocally());
		assertFalse(host.audio.isStreaming());
		Podcast13876_Episode.changeTrack(ep, 2);
		click(R.id.play);
		// A source that fails to load ends in Stopped with the Error status and the play button
		// back.
		until(PlayerState.Stopped);
		assertEquals("Error", host.text(R.id.status_text));
		assertTrue(shows(R.id.play));
	}

	/** A finished track moves on and the screen follows; a new screen shows it playing; goto brings it back; the last stops. */
	@Test
	public void nextTrackAndGoto() throws Exception {
		open(0, file("a.mp3"), file("b.mp3"));
		click(R.id.play);
		until(PlayerState.Playing);
		// The goto item stays hidden while the screen shows the track that is playing.
		assertFalse(host.shown(R.id.goto_current_track));
		// Idling a second past Host.DURATION lets the first track run to its end, so playback
		// moves to index 1.
		idle(Host.DURATION + 1000);
		assertTrue(host.until(() -> host.audio.getTrackIndex() == 1 && host.audio.isPlaying(), 5000));
		host.settle();
		assertEquals("Ep2", host.text(R.id.title_text));
		assertEquals("2 of 2", host.text(R.id.track_text));
		assertEquals(1, Podcast13876_PlaylistManager.getPlaylist().getCurrentIndex());
		assertTrue(shows(R.id.pause));
		// A newly opened screen for the playing track shows pause, not play.
		ep = host.open(1);
		assertTrue(shows(R.id.pause));
		assertEquals("Playing", host.text(R.id.status_text));
		// A new intent with TRACK_INDEX 0 changes the displayed track only; playback stays on
		// track 1, so play and the goto item appear.
		host.controller.newIntent(new android.content.Intent().putExtra("TRACK_INDEX", 0));
		host.settle();
		assertEquals("Ep1", host.text(R.id.title_text));
		assertTrue(shows(R.id.play));
		assertTrue(host.shown(R.id.goto_current_track));
		menu(R.id.goto_current_track);
		assertEquals("Ep2", host.text(R.id.title_text));
		assertEquals("2 of 2", host.text(R.id.track_text));
		assertTrue(shows(R.id.pause));
		assertFalse(host.shown(R.id.goto_current_track));
		// The last track ends with no next item, so the player stops and its index stays at 1.
		idle(Host.DURATION + 1000);
		until(PlayerState.Stopped);
		assertEquals(1, host.audio.getTrackIndex());
		assertTrue(shows(R.id.play));
	}
}
