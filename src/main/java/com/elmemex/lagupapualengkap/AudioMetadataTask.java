/*
 * Points a MediaMetadataRetriever at the address, reads the tags with readTags in doInBackground
 * and gives the listener the result, or null when the source or its tags cannot be read.
 */
package com.elmemex.lagupapualengkap;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at an address.
 */
public class AudioMetadataTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public AudioMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map sends the request with no extra headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			Log.w("AudioMetadataTask", "Unable to read the tags of " + urls[0], e);
			return null;
		}
		finally {
			// Releases the retriever on success and failure alike.
			try {
				retriever.release();
			}
			catch (IOException e) {
				Log.w("AudioMetadataTask", "Unable to release the reader", e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoLoaded(trackInfo);
	}
}
