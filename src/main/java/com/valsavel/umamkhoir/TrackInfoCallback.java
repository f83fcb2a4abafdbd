/*
 * Declares the one callback that hands a finished tag lookup's TrackInfo back to its caller.
 */
package com.valsavel.umamkhoir;

/**
 * Receives the result of a track tag lookup; trackInfo is null when nothing could be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
