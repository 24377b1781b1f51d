/*
 * An in-memory CacheStore keyed by URI string. Setters create a missing entry through entry() and
 * change its CacheItem in place, while getters never add one and answer with a fresh empty item
 * instead. Only setStatus tells the listener, and only on a real change. writeTo and readFrom
 * define one binary format, used both for the private file that AudioCacheSaver writes and
 * AudioCacheLoader reads, and for the parcel.
 */
package com.garsazo.apps;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Cache entries by URI. Travels whole as a Parcelable (without its listener) and saves to a stream. */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	/**
	 * Values are the live entries; entry() and getItem return them, not copies.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/** The entry for fromUri, created when missing. */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public void setCached(String fromUri, boolean cached) {
		entry(fromUri).cached = cached;
	}

	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		final CacheItem item = entry(fromUri);
		// Setting the status an entry already has returns early, so the listener hears nothing.
		if (item.status == status) return;
		item.status = status;
		if (listener != null) listener.onStatusChanged(fromUri, status);
	}

	@Override
	public void setPath(String fromUri, String path) {
		entry(fromUri).path = path;
	}

	@Override
	public void setPosition(String fromUri, int position) {
		entry(fromUri).position = position;
	}

	@Override
	public void setItemStatus(String fromUri, int position, CacheStatus status) {
		// The position is stored silently, then setStatus decides whether the listener is called.
		entry(fromUri).position = position;
		setStatus(fromUri, status);
	}

	@Override
	public boolean contains(String fromUri) {
		// True for any URI a setter has touched, even if every field still holds its default.
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		// For an unknown URI getItem gives a new empty item, so this is false and the map stays
		// unchanged.
		return getItem(fromUri).isCached();
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).getPath();
	}

	@Override
	public int getPosition(String fromUri) {
		return getItem(fromUri).getPosition();
	}

	@Override
	public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).getStatus();
	}

	@Override
	public CacheItem getItem(String fromUri) {
		final CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String createPath(String fromUri) {
		// Only builds the string; no directory or file is created here.
		return getCacheDirPath() + getFileName(fromUri);
	}

	/** A name-based UUID of the URI plus the extension of its last path segment, e.g. ".mp3". */
	@Override
	public String getFileName(String fromUri) {
		final String segment = Uri.parse(fromUri).getLastPathSegment();
		final int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
		final String extension = (dot >= 0) ? segment.substring(dot) : "";
		// nameUUIDFromBytes is an MD5-based, name-based UUID, so the same URI always maps to the
		// same file name.
		return UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)) + extension;
	}

	@Override
	public String getCacheDirPath() {
		// The trailing slash lets createPath append the file name directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.garsazo.apps/cache/";
	}

	@Override
	public void setListener(CacheListener cacheListener) {
		this.listener = cacheListener;
	}

	/** Writes the entry count, then per entry: uri, path, cached, status name, position. */
	void writeTo(DataOutputStream out) throws IOException {
		// The count comes first so readFrom knows how many records follow; record order is HashMap
		// iteration order and carries no meaning.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			// writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue().path);
			out.writeBoolean(e.getValue().cached);
			out.writeUTF(e.getValue().status.name());
			out.writeInt(e.getValue().position);
		}
	}

	/** Reads what writeTo wrote. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less reads no records; a URI repeated in the stream reuses its entry,
		// so its last record wins.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			item.cached = in.readBoolean();
			// valueOf throws IllegalArgumentException for a name no constant has, which
			// AudioCacheLoader reports as ERROR.
			item.status = CacheStatus.valueOf(in.readUTF());
			item.position = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The parcel carries the map in the same format as the saved file. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			// writeToParcel cannot throw a checked exception, so any IOException is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		// writeByteArray stores the length before the bytes, which createByteArray reads back.
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				// A truncated array ends in EOFException, rethrown unchecked like the write side.
				return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
