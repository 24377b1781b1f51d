/*
 * An immutable record of one playlist entry. The Parcel constructor and writeToParcel move the
 * fields in one fixed order, and the URI prefix checks sort the source into remote, asset or local
 * file, which AudioService uses to choose how to open it.
 */
package com.garsazo.apps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. It travels in the audio service broadcasts as the CURRENT_ITEM extra.
 */
public class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String description;
	private final String date;
	private final int duration;
	private final String artist;
	private final String album;
	private final boolean disabled;

	/**
	 * The duration is in seconds.
	 */
	public AudioItem(String uri, String title, String description, String date, int duration, String artist, String album, boolean disabled) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.date = date;
		this.duration = duration;
		this.artist = artist;
		this.album = album;
		this.disabled = disabled;
	}

	/**
	 * Reads must follow writeToParcel's order exactly; changing one side alone shifts every later
	 * field.
	 */
	AudioItem(Parcel in) {
		this.uri = in.readString();
		this.title = in.readString();
		this.description = in.readString();
		this.date = in.readString();
		this.duration = in.readInt();
		this.artist = in.readString();
		this.album = in.readString();
		// The flag travels as an int because it is written with writeInt; any nonzero value reads
		// as true.
		this.disabled = in.readInt() != 0;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public int getDuration() {
		return duration;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * A plain path or a file: URI. Assets are file: URIs too, but they are not local files.
	 */
	public boolean isLocalFile() {
		return uri != null && (uri.startsWith("/") || (uri.startsWith("file:") && !isAsset()));
	}

	public boolean isAsset() {
		return uri != null && uri.startsWith("file:///android_asset/");
	}

	public boolean isSameItem(AudioItem other) {
		// Items match by URI alone, so two items with one URI and different titles count as the
		// same; a null URI never matches.
		return other != null && uri != null && uri.equals(other.getUri());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(artist);
		out.writeString(album);
		// Written as 1 or 0 to match the int read in the Parcel constructor.
		out.writeInt(disabled ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
