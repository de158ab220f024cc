/*
 * Describes a track and how to reach it: type and uri together decide whether it is played from
 * the app's assets, fetched from the web or cached. matches compares tracks by uri and title only,
 * and the Parcelable members carry all seven fields between components.
 */
package com.elmemex.lagupapualengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, an audio file on the web, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {
	/** The one-word track types of the *_track_types arrays. */
	public enum Type {
		FILE, STREAM, PODCAST;

		public boolean isStream() {
			return this == STREAM;
		}

		static Type fromName(String name) {
			// Trims and upper-cases with Locale.US, so " stream " gives STREAM whatever the device
			// locale; an unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** True for an http or https address. */
	public boolean hasWebUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A file on the web can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == Type.FILE && hasWebUrl();
	}

	/** A file that is not an address is an asset of the app. */
	public boolean isAsset() {
		// A uri with no scheme separator, such as "music/a.mp3", counts as an asset; a cacheable
		// item needs "://" in its uri, so no item is both.
		return type == Type.FILE && uri != null && !uri.contains("://");
	}

	/** The same track: same address and title. */
	public boolean matches(AudioItem other) {
		// Description, type and tags are ignored, so items with the same uri and title match even
		// when their types differ.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		// Two nulls are equal; a null and a non-null item are not, in either order.
		return a == b || (a != null && a.matches(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in CREATOR, or fields land in the wrong
		// place.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
