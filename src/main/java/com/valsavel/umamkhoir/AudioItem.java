/*
 * A parcelable value object describing one playlist track. Equality and hashing use all seven
 * fields, so two items with the same texts, location and source count as the same track. Source
 * decides how the player opens the track, hasUrl and isDownloadable tell whether it can be fetched
 * over http, and normalizeUrl gives a comparable form of an address.
 */
package com.valsavel.umamkhoir;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: its texts, where it lives (url holds the asset or file name, or the
 * http address) and how it is played (source).
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The playlist's track types array names these in lower case.
	 */
	public enum Source {
		ASSET, FILE, URL, LIVE;

		/**
		 * A live stream has no end and no fixed file, so it is neither cached nor set as a sound.
		 */
		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * "asset", "file", "url" or "live", in any case and with surrounding blanks ignored. Any
		 * other value, null or "" gives URL.
		 */
		public static Source fromType(String trackType) {
			// Example: " LIVE " gives LIVE, while "stream" or "url" falls through to URL.
			if (trackType != null) {
				String type = trackType.trim();
				if ("asset".equalsIgnoreCase(type)) {
					return ASSET;
				} else if ("file".equalsIgnoreCase(type)) {
					return FILE;
				} else if ("live".equalsIgnoreCase(type)) {
					return LIVE;
				}
			}
			return URL;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Source.URL);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	public Source source;

	public AudioItem(String title, String artist, String album, String year, String url,
			String description, Source source) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.url = url;
		this.description = description;
		this.source = source;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		url = in.readString();
		description = in.readString();
		String sourceName = in.readString();
		// Read in exactly the order writeToParcel writes; a null name comes back as a null source.
		source = sourceName != null ? Source.valueOf(sourceName) : null;
	}

	/**
	 * The one shared item with empty texts, used where "no track" must still compare as an item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True for an http or https address.
	 */
	public boolean hasUrl() {
		if (url == null || url.length() == 0) {
			return false;
		}
		String lower = url.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isDownloadable() {
		// Only URL-source http tracks qualify; a LIVE stream with an http address is not
		// downloadable.
		return source == Source.URL && hasUrl();
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Handles nulls: two nulls are the same, and a null against an item is not.
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * Trimmed, without a trailing '/', and "" for null. Example: " http://a/b/ " gives
	 * "http://a/b".
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		String normalized = url.trim();
		if (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return same(title, other.title)
				&& same(artist, other.artist)
				&& same(album, other.album)
				&& same(year, other.year)
				&& same(url, other.url)
				&& same(description, other.description)
				&& source == other.source;
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals, which keeps the hash consistent with it.
		return Arrays.hashCode(new Object[] {title, artist, album, year, url, description, source});
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(url);
		dest.writeString(description);
		// Stored by enum name, which the Parcel constructor turns back into a Source with valueOf.
		dest.writeString(source != null ? source.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
