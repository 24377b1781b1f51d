package com.garsazo.apps;

/**
 * Holds the podcast's playlist, shared by the episode screen and the audio service.
 */
public final class Podcast13876_PlaylistManager {
	/**
	 * There is one playlist per process. It is null until setPlaylist is first called.
	 */
	private static Playlist playlist;

	private Podcast13876_PlaylistManager() {
	}

	public static Playlist getPlaylist() {
		return playlist;
	}

	public static void setPlaylist(Playlist newPlaylist) {
		// The reference is stored as given, so holders of the old playlist keep it.
		playlist = newPlaylist;
	}
}
