/*
 * Opens a MediaMetadataRetriever on an asset's descriptor, reads its tags with readTags in
 * doInBackground, and hands the result, or null on failure, to the listener in onPostExecute.
 */
package com.elmemex.lagupapualengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are needed because an asset descriptor can describe a region
			// inside a larger file rather than a whole file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			Log.w("AssetMetadataTask", "Unable to read the tags", e);
			return null;
		}
		finally {
			// Frees the retriever and then the descriptor whether or not the read succeeded.
			try {
				retriever.release();
				file.close();
			}
			catch (IOException e) {
				Log.w("AssetMetadataTask", "Unable to close the asset", e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoLoaded(trackInfo);
	}
}
