/*
 * Base for progress-less AsyncTasks that gather track info. readTags turns the artist, album and
 * year of a MediaMetadataRetriever into a TrackInfo.
 */
package com.elmemex.lagupapualengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that get the info of a track for the track info dialog.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The artist, album and year tags, or null when there are none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// If only some tags are missing, the result is a TrackInfo with null in those fields. Only
		// when all three are missing is the result null, which MetadataCallback shows as empty
		// strings.
		if (artist == null && album == null && year == null) {
			return null;
		}
		return new TrackInfo(artist, album, year);
	}
}
