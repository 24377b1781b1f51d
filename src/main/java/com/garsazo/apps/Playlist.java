package com.garsazo.apps;

import java.util.List;

/**
 * The items of a podcast in order, plus the index of the track the audio service has (-1 before
 * any).
 */
public class Playlist {
	private final List<AudioItem> items;
	private int currentIndex = -1;

	public Playlist(List<AudioItem> items) {
		// The list is kept as given, not copied, so later changes to it show through every getter.
		this.items = items;
	}

	/**
	 * Returns null for an index off the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// No range check is done here. An index off the list makes getCurrentItem return null.
		this.currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The same object, or the same URIs in the same order.
	 */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null) return false;
		if (other == this) return true;
		if (other.getCount() != getCount()) return false;
		for (int i = 0; i < getCount(); i++) {
			// getItem cannot return null here, because i is in range for both lists when the
			// counts are equal.
			if (!getItem(i).isSameItem(other.getItem(i))) return false;
		}
		return true;
	}
}
