/*
 * Copies four text tags out of a prepared MediaMetadataRetriever so they outlive it.
 */
package com.soltevo.aghany_husa;

import android.media.MediaMetadataRetriever;

/** A file's tags as MediaMetadataRetriever reads them; a tag the file lacks is null. */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the data source set on retriever. */
	TrackInfo(MediaMetadataRetriever retriever) {
		// Each tag keeps the retriever's raw text, year included; nothing is parsed, and releasing
		// the retriever stays with the caller.
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
