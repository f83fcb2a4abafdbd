/*
 * A completed or cancelled MetadataTask reports here once, with its error text, its cancel flag,
 * and any station status.
 */
package com.valsavel.umamkhoir;

/**
 * Told once, on the main thread, when a MetadataTask ends. errorMessage is null unless the lookup
 * failed; cancelled is true after cancel(true), and then metadata is null. metadata is the
 * station status for a MetadataFetchTask and null for the file lookups.
 */
public interface MetadataCallback {
	void onMetadataFinished(MetadataTask task, String errorMessage, boolean cancelled,
			ShoutcastMetadata metadata);
}
