/*
 * Reads tag metadata from an asset-backed track on the task's background thread. The result goes
 * into trackInfo, or a description of the failure goes into errorMessage.
 */
package com.valsavel.umamkhoir;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from a bundled track's tags into trackInfo, then reports finished
 * with no station status. The descriptor is closed when the task is done with it.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastMetadata doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			trackInfo = readTrackInfo(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for data it
			// cannot read.
			errorMessage = describe(e);
		} finally {
			// Cleanup runs on success and failure alike: the retriever is released and the
			// descriptor is closed, because the task is the last user of both.
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
