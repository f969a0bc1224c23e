/*
 * Parcelable description of one playlist track with public, mutable fields. The type tells
 * playback and caching how to treat the uri, and areSame identifies a track by its type and uri
 * alone.
 */
package com.fenvanix.texasusa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what kind it is and what it is called.
 */
public class AudioItem implements Parcelable {
	/** The kind of a track, named in R.array.RadioNN_track_types. */
	public enum Type {
		LIVE_STREAM("stream"), REMOTE_FILE("remote"), ASSET_FILE("asset"), PLAYLIST_FILE("playlist");

		final String resourceName;

		Type(String resourceName) {
			this.resourceName = resourceName;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The kind a resource entry names; an unknown name is a remote file. */
		static Type fromName(String name) {
			// Matching ignores case, so "STREAM" gives LIVE_STREAM; a null or unknown name such as
			// "mp3" falls back to REMOTE_FILE.
			for (Type type : values()) {
				if (type.resourceName.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return REMOTE_FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE_FILE);

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	/** The track's address: a URL, or an asset path relative to the playlist folder. */
	public String uri;
	public Type type;
	/** The stream's own now-playing text, if any. */
	public String info;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		// Every call returns the same instance, so changes to its fields are seen by all callers.
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET_FILE;
	}

	/** Only remote files can be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == Type.REMOTE_FILE && hasLink();
	}

	/** Whether the address is a web URL that can be shared. */
	public boolean hasLink() {
		// Only http and https count; any other scheme is neither shareable nor downloadable.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		// Titles and tags are ignored. Two distinct items with null uris are never the same.
		return a != null && b != null && a.type == b.type && a.uri != null && a.uri.equals(b.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in createFromParcel. type must be
		// non-null, since its name is written.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(info);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.info = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
