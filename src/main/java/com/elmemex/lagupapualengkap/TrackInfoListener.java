/*
 * Single-method callback that a tag-reading task reports to.
 */
package com.elmemex.lagupapualengkap;

/**
 * Gets the tags that a tag task read, or null when the file has none.
 */
public interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
