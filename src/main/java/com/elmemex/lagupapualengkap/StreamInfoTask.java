/*
 * Fetches and parses a station's 7.html status page for one Listener. doInBackground builds the
 * page URL, reads it through fetch, strips tags and splits the text into seven fields; any failure
 * stores a negative code in status and returns null. onPostExecute then reports the failing URL
 * and code before passing empty data on, so onInfoLoaded is called exactly once per run whether or
 * not the page was good.
 */
package com.elmemex.lagupapualengkap;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets the state of a Shoutcast station from the 7.html page beside its stream: the body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends MetadataTask<String, AudioData> {
	public interface Listener {
		void onInfoLoaded(AudioData data);

		/** A bad page: status -1 when it could not be read, -3 when it lacks the seven fields. */
		void onStatus(String url, int status);
	}

	static final int STATUS_UNREADABLE = -1;
	static final int STATUS_BAD_FORMAT = -3;
	private static final String USER_AGENT =
		"Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	private final Listener listener;
	/**
	 * Both are set by doInBackground and read by onPostExecute, which relies on them describing
	 * the same run.
	 */
	private String url;
	private int status;

	public StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioData doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			page = fetch(url.endsWith("/") ? url + "7.html" : url + "/7.html");
		}
		catch (IOException e) {
			Log.w("StreamInfoTask", "Unable to read the station page of " + url, e);
			status = STATUS_UNREADABLE;
			return null;
		}
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,Artist, Song" yields
		// a last field of "Artist, Song". Fewer than six commas means fewer than seven fields.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			status = STATUS_BAD_FORMAT;
			return null;
		}
		try {
			// Any non-number among the first six fields, an empty one included, rejects the whole
			// page as badly formatted.
			AudioData data = new AudioData(fields[6].trim());
			data.currentListeners = Integer.parseInt(fields[0].trim());
			data.streamStatus = Integer.parseInt(fields[1].trim());
			data.peakListeners = Integer.parseInt(fields[2].trim());
			data.maxListeners = Integer.parseInt(fields[3].trim());
			data.uniqueListeners = Integer.parseInt(fields[4].trim());
			data.bitrate = Integer.parseInt(fields[5].trim());
			return data;
		}
		catch (NumberFormatException e) {
			status = STATUS_BAD_FORMAT;
			return null;
		}
	}

	private static String fetch(String pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
		try {
			// Shoutcast servers give the page only to browsers.
			connection.setRequestProperty("User-Agent", USER_AGENT);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// ISO-8859-1 maps every byte to one character, so decoding cannot fail on unexpected
			// bytes.
			return out.toString("ISO-8859-1");
		}
		finally {
			connection.disconnect();
		}
	}

	/** A bad page is reported, then the track is shown without station data. */
	@Override
	protected void onPostExecute(AudioData data) {
		if (data == null) {
			listener.onStatus(url, status);
			data = AudioData.empty();
		}
		listener.onInfoLoaded(data);
	}
}
