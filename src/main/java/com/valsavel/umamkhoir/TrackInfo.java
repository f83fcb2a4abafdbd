/*
 * Holds the artist, album and year tags of one track in three public, mutable string fields that
 * the constructor fills.
 */
package com.valsavel.umamkhoir;

/**
 * Artist, album and year read from a track's own tags. A field the track does not carry is null.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
