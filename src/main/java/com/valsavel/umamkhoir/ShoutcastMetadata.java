/*
 * Holds one immutable snapshot of a SHOUTcast station's status, with a single shared empty
 * instance standing for no data.
 */
package com.valsavel.umamkhoir;

/**
 * A SHOUTcast station's status as its 7.html page gives it: listener counts, whether the source
 * is online, the bitrate and the song now playing. empty() is one shared sentinel that callers
 * compare by identity to mean "no station data".
 */
public class ShoutcastMetadata {
	/**
	 * All zeros and "". A separately built all-zero instance does not match it under the identity
	 * check, so callers use empty().
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	/**
	 * Non-zero when the station's source is connected.
	 */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/**
	 * In kbit/s.
	 */
	public final int bitrate;
	private final String nowPlaying;

	/**
	 * The argument order differs from the field order: currentListeners comes before online, and
	 * uniqueListeners comes after maxListeners.
	 */
	ShoutcastMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String nowPlaying) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.nowPlaying = (nowPlaying != null) ? nowPlaying : "";
	}

	/**
	 * The song title the station reports; "" when it reports none. Never null.
	 */
	public String getNowPlaying() {
		return nowPlaying;
	}

	public static ShoutcastMetadata empty() {
		return EMPTY;
	}
}
