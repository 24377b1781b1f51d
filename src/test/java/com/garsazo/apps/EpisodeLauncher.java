package com.garsazo.apps;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the episode screen: mvn -q test -Dtest=EpisodeLauncher -Dplaylist=FILE [-Dtrack=N].
 * FILE holds one episode a line, tab-separated: uri, title, date, duration in seconds, description.
 * It does the podcast list's part (the playlist) and, through Host, the host's; then prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeLauncher {
	@Test
	public void launch() throws Exception {
		final List<AudioItem> items = new ArrayList<AudioItem>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("playlist")), StandardCharsets.UTF_8)) {
			// Blank lines, such as a trailing one, are skipped rather than failing the parse.
			if (line.trim().length() == 0) continue;
			// The limit of 5 keeps any tabs inside the description; a line with fewer than four
			// fields throws at f[3] or f[2].
			final String[] f = line.split("\t", 5);
			// Arguments go uri, title, description, date, seconds; a line without a fifth field
			// gets a null description.
			items.add(new AudioItem(f[0], f[1], f.length > 4 ? f[4] : null, f[2], Integer.parseInt(f[3].trim()), "", "", false));
		}
		Podcast13876_PlaylistManager.setPlaylist(new Playlist(items));
		final Host host = new Host();
		final Podcast13876_Episode episode = host.open(Integer.parseInt(System.getProperty("track", "0")));
		System.out.println("Action bar: " + episode.getSupportActionBar().getTitle());
		System.out.println("Title:      " + host.text(R.id.title_text));
		System.out.println("Track:      " + host.text(R.id.track_text));
		System.out.println("Date:       " + host.text(R.id.date_text));
		System.out.println("Status:     " + host.text(R.id.status_text));
		System.out.println("Time:       " + host.text(R.id.time_current) + " / " + host.text(R.id.time_total));
		System.out.println("Description:\n" + host.text(R.id.description_text));
		final StringBuilder menu = new StringBuilder();
		final android.view.Menu options = host.menu();
		for (int i = 0; i < options.size(); i++) {
			final MenuItem item = options.getItem(i);
			// Hidden items are left out; the visible titles are joined by ", ".
			if (item.isVisible()) menu.append(menu.length() > 0 ? ", " : "").append(item.getTitle());
		}
		System.out.println("Menu:       " + menu);
	}
}
