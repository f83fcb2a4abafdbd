/*
 * Base for asynchronous track lookups. Subclasses do the work in doInBackground and set
 * errorMessage or trackInfo on the worker thread. The two completion hooks hand the result, the
 * message and the cancel flag to the single MetadataCallback. It also offers helpers to read tags
 * from a MediaMetadataRetriever, release one, and turn an exception into a message.
 */
package com.valsavel.umamkhoir;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The lookup runs on a worker thread and the MetadataCallback is
 * told once on the main thread: finished, with the station status or an error message, or
 * cancelled after cancel(true).
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {
	private final MetadataCallback callback;
	/**
	 * Set by a failed lookup on the worker thread and reported from the main thread.
	 */
	protected volatile String errorMessage;
	/**
	 * Artist, album and year a file lookup read; null for a station lookup or when nothing was read.
	 */
	public volatile TrackInfo trackInfo;

	protected MetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		// errorMessage is still null when the subclass succeeded.
		callback.onMetadataFinished(this, errorMessage, false, metadata);
	}

	@Override
	protected void onCancelled(ShoutcastMetadata metadata) {
		// Reports null metadata whatever doInBackground returned. Any errorMessage set before the
		// cancel is passed on.
		callback.onMetadataFinished(this, errorMessage, true, null);
	}

	/**
	 * Reads artist, album and year from a retriever that has its data source set.
	 */
	protected static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a tag the file lacks, so any of the three TrackInfo
		// values may be null.
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * Frees the retriever's native resources.
	 */
	protected static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// A failed release is only logged, so a lookup that has its result is not turned into
			// an error.
			e.printStackTrace();
		}
	}

	/**
	 * The exception's message, or its class name when it has none.
	 */
	protected static String describe(Exception e) {
		String message = e.getMessage();
		// For example, an IOException with no message is described as "java.io.IOException".
		return (message != null && message.length() > 0) ? message : e.getClass().getName();
	}
}
