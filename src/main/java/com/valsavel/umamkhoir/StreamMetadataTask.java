/*
 * Opens one track with MediaMetadataRetriever and leaves either its tags in trackInfo or a text in
 * errorMessage, always releasing the retriever.
 */
package com.valsavel.umamkhoir;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads artist, album and year from the tags of a track given by URL (http or https) or by file
 * path or file: URI into trackInfo, then reports finished with no station status.
 */
public class StreamMetadataTask extends MetadataTask<String> {

	public StreamMetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		String url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// http and https go through the overload that takes request headers, here an empty
				// map; other strings are read as local paths.
				retriever.setDataSource(url, new HashMap<String, String>());
			} else if (url.startsWith("file:")) {
				retriever.setDataSource(Uri.parse(url).getPath());
			} else {
				retriever.setDataSource(url);
			}
			trackInfo = readTrackInfo(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for a source it
			// cannot open or read.
			errorMessage = describe(e);
		} finally {
			release(retriever);
		}
		// Always null, whether or not the read worked; the outcome is in trackInfo or
		// errorMessage.
		return null;
	}
}
