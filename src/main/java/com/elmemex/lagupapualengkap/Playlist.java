/*
 * Keeps tracks as AudioItems in list order, with a current index (-1 for none) and repeat, shuffle
 * and advance modes. moveToNext and moveToPrevious walk either the list order or a shuffled
 * permutation that is redrawn whenever its size no longer matches the tracks. Builder fills a
 * playlist from string-array resources. Expander fills one from the same arrays, fetching each
 * podcast feed over HTTP and adding its episodes. FileTask saves a playlist to, or loads one from,
 * JSON in the files dir. The Task subclasses share a volatile state that goes from PENDING to
 * RUNNING and then to DONE, FAILED or CANCELLED.
 */
package com.elmemex.lagupapualengkap;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the position of the current one, and how playback moves on.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceMode { AUTOMATIC }

	public enum SkipSource { MANUAL, AUTOMATIC }

	private static final String TAG = "Playlist";

	public String id;
	public String name;
	public String description;
	public String author;
	public String category;
	public String artwork;
	/** Asset folder of the tracks; assets are at the root when it is null or empty. */
	public String folder;
	/**
	 * PlaylistAdapter bolds the current row only while this is not Stopped.
	 */
	public AudioService.State state = AudioService.State.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	public String activityClassName;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order while shuffling: a permutation of the track indexes. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means no current track; setCurrentIndex keeps this either -1 or within range.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index, such as size() or -5, clears the current track instead of
		// failing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// Without the -1 check, isCurrentIndex(-1) would be true whenever no track is current.
		return index != -1 && index == currentIndex;
	}

	/** The same playlist, perhaps in another state: the ids are equal. */
	public boolean isSamePlaylist(Playlist other) {
		// Two null ids never compare equal, so a playlist without an id is not the same as any
		// playlist, itself included.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks. */
	public boolean isIdentical(Playlist other) {
		return isSamePlaylist(other) && hasSameTracks(other);
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		// Tracks are compared pairwise by position using AudioItem.matches.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first track whose uri equals the given string exactly, or -1 when there
			// is none.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Draws a new play order for shuffle mode; the current track stays current. */
	public void shuffle() {
		// Rebuilt from scratch: the indexes 0 to n-1 are added and then shuffled, so each index
		// appears exactly once.
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
	}

	/** The play order; a playlist that was never shuffled draws one first. */
	private List<Integer> getOrder() {
		// A size mismatch means no order has been drawn yet or the tracks have changed, for
		// example in a playlist loaded by FileTask in SHUFFLE mode. A new order is then drawn
		// before use.
		if (order.size() != items.size()) {
			shuffle();
		}
		return order;
	}

	/** The position in the play order of a track index. */
	private int orderOf(int index) {
		// Maps a track index to its play position. In SEQUENTIAL mode the two are equal; in
		// SHUFFLE with the order [2,0,1], track 0 is at position 1.
		return shuffleMode == ShuffleMode.SHUFFLE ? getOrder().indexOf(index) : index;
	}

	private int indexAt(int position) {
		// The inverse of orderOf: with the order [2,0,1], position 1 gives track 0.
		return shuffleMode == ShuffleMode.SHUFFLE ? getOrder().get(position) : position;
	}

	/**
	 * Moves to the next track in play order. At the end it wraps when all tracks repeat or the
	 * user skips; a track that ends by itself stays on itself when one track repeats, and at the
	 * end of the list with repeat off nothing follows.
	 *
	 * @return false when there is no next track
	 */
	public boolean moveToNext(SkipSource source) {
		if (items.isEmpty()) {
			return false;
		}
		// Repeating one track applies only to automatic advances; a manual skip moves on as usual.
		if (source == SkipSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With no current track the position starts at -1, so the move lands on position 0.
		int position = currentIndex == -1 ? -1 : orderOf(currentIndex);
		position++;
		// Example with 3 tracks: from position 2 the next is 3. An automatic advance with repeat
		// OFF then stops and leaves the current index as it was. Every other case wraps to
		// position 0.
		if (position >= items.size()) {
			if (source == SkipSource.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track the position counts as 0, so the move lands on the last position.
		int position = currentIndex == -1 ? 0 : orderOf(currentIndex);
		// Example with 3 tracks: position 0 goes to 2 and position 2 goes to 1. Neither the repeat
		// mode nor the source is consulted.
		position = position <= 0 ? items.size() - 1 : position - 1;
		currentIndex = indexAt(position);
		return true;
	}

	/** True when the track types hold a podcast feed, which is expanded into its episodes. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// Only the types array is read, and a single PODCAST entry anywhere is enough.
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDebugEnabled() {
		return false;
	}

	private void addTrack(String file, String title, String description, String type) {
		items.add(new AudioItem(title, description, file, AudioItem.Type.fromName(type)));
	}

	/**
	 * Builds a playlist from the four track arrays of a screen.
	 */
	public static class Builder {
		public String id;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		private final Playlist playlist = new Playlist();

		public Builder(Context context) {
		}

		/**
		 * The arrays are read in parallel by index, for as many entries as the files array has.
		 * The titles, descriptions and types arrays need at least that many entries, or an
		 * ArrayIndexOutOfBoundsException follows. Repeated calls append to the same playlist.
		 */
		public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				playlist.addTrack(files[i], titles[i], descriptions[i], types[i]);
			}
			return this;
		}

		/**
		 * The settings are copied at build time, so it does not matter whether fields were set
		 * before or after addTracks. The shuffle is drawn after all tracks are in, so the order
		 * covers every one of them.
		 */
		public Playlist build() {
			playlist.id = id;
			playlist.advanceMode = advanceMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * The state of a background job on a playlist, which another thread may cancel.
	 */
	public static class Task {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a CANCELLED set on one thread is seen by a loop polling isCancelled on
		 * another.
		 */
		public volatile State state = State.PENDING;

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Only RUNNING becomes DONE, so a cancel or failure recorded during the work is not
		 * overwritten.
		 */
		void finish() {
			if (state == State.RUNNING) {
				state = State.DONE;
			}
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files dir.
	 */
	public static class FileTask extends Task {
		/** When the file was written. */
		public long timestampMillis;
		private final Playlist playlist;
		private JSONObject json;

		public FileTask() {
			this(null);
		}

		public FileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/** @throws FileNotFoundException when there is no such file */
		public void read(Context context, String name) throws IOException {
			state = State.RUNNING;
			File file = new File(context.getFilesDir(), name);
			// The file is opened outside the try, so a missing file throws FileNotFoundException
			// straight to the caller while state stays RUNNING and hasFailed() stays false.
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				int n;
				// Reads in chunks of 4096 chars and stops early when another thread sets
				// CANCELLED. A cancelled read returns without parsing, leaving json as it was.
				while ((n = reader.read(buffer)) > 0 && !isCancelled()) {
					text.append(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				// Only the timestamp is taken here; createPlaylist parses the rest later from this
				// json. A missing "timestamp" is a JSONException, which sets FAILED.
				json = new JSONObject(text.toString());
				timestampMillis = json.getLong("timestamp");
				finish();
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Bad playlist file " + name, e);
			} finally {
				reader.close();
			}
		}

		public void write(Context context, String name) throws IOException {
			state = State.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				// Needs a FileTask constructed with a playlist; the no-argument constructor is
				// meant for read.
				for (AudioItem item : playlist.items) {
					// With org.json, putting a null value leaves the key out. createPlaylist's
					// optString with a null default then restores such fields as null.
					tracks.put(new JSONObject()
						.put("title", item.title)
						.put("description", item.description)
						.put("uri", item.uri)
						.put("type", item.type.name())
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year));
				}
				// The same value is stored in the file and in timestampMillis, so a later read of
				// this file yields it again.
				timestampMillis = System.currentTimeMillis();
				JSONObject object = new JSONObject()
					.put("timestamp", timestampMillis)
					.put("id", playlist.id)
					.put("name", playlist.name)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("category", playlist.category)
					.put("artwork", playlist.artwork)
					.put("folder", playlist.folder)
					.put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("advanceMode", playlist.advanceMode.name())
					.put("activityClassName", playlist.activityClassName)
					.put("currentIndex", playlist.currentIndex)
					.put("tracks", tracks);
				// Written in one piece as UTF-8, replacing any existing file of that name.
				OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
				try {
					out.write(object.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish();
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		/** The playlist of the file that read() took in. */
		public Playlist createPlaylist(Context context) throws IOException {
			try {
				Playlist result = new Playlist();
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.category = json.optString("category", null);
				result.artwork = json.optString("artwork", null);
				result.folder = json.optString("folder", null);
				// The three modes are required and must match enum names. An unknown name throws
				// IllegalArgumentException, which is caught below as a bad playlist.
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
				result.activityClassName = json.optString("activityClassName", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
						track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				// A saved index outside the loaded tracks becomes -1. The shuffle order is not
				// saved, so in SHUFFLE mode a new one is drawn on the first move.
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist", e);
			}
		}
	}

	/**
	 * Builds a playlist from the track arrays with each podcast feed replaced by its episodes:
	 * the RSS items that have an enclosure become file tracks.
	 */
	public static class Expander extends Task {
		public String description;
		public String author;
		public String category;
		public String artwork;
		private final Playlist playlist = new Playlist();

		public Expander(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		public void cancel() {
			// Only sets the flag; addTracks and addEpisodes stop at their next loop check, so this
			// may be called from another thread.
			state = State.CANCELLED;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A later call keeps the state it finds, so an earlier FAILED or CANCELLED carries
			// over.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// Stops between tracks once cancelled; the tracks added so far stay in the playlist.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST) {
					try {
						// The feed's episodes are added where the podcast entry stood, keeping the
						// list order.
						addEpisodes(files[i]);
					} catch (IOException | XmlPullParserException e) {
						Log.w(TAG, "Unable to read the feed " + files[i], e);
						// A failure caused by a cancel stays CANCELLED rather than FAILED. The
						// remaining tracks are still processed after a failed feed, but build()
						// then returns null.
						if (!isCancelled()) {
							state = State.FAILED;
						}
					}
				} else {
					playlist.addTrack(files[i], titles[i], descriptions[i], types[i]);
				}
			}
			return this;
		}

		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				// With HttpURLConnection, an error status such as 404 makes this throw
				// IOException, which addTracks records as FAILED.
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect the encoding from the XML itself.
				parser.setInput(in, null);
				String title = null, summary = null, url = null, text = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
						event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// Text is cleared at every start tag, so an element's value is the last
						// TEXT event before its end tag. For <title>A</title>, the start clears
						// text, TEXT sets "A", and the end tag stores "A".
						text = null;
						if ("item".equals(tag)) {
							inItem = true;
							// Cleared for each item, so one episode's values never carry into the
							// next.
							title = summary = url = null;
						} else if (inItem && "enclosure".equals(tag)) {
							url = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.TEXT) {
						text = parser.getText();
					} else if (event == XmlPullParser.END_TAG && inItem) {
						// Only end tags inside an item count, so the channel's own title and
						// description are skipped.
						if ("title".equals(tag)) {
							title = text;
						} else if ("description".equals(tag)) {
							summary = text;
						} else if ("item".equals(tag)) {
							inItem = false;
							// Items without an enclosure URL are dropped. Each kept episode
							// becomes a FILE track whose uri is the enclosure URL.
							if (url != null) {
								playlist.addTrack(url, title, summary, AudioItem.Type.FILE.name());
							}
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** @return null when a feed could not be read */
		public Playlist build() {
			// Any failed feed discards everything read and returns null.
			if (state == State.FAILED) {
				return null;
			}
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			// A cancelled expander is not turned into DONE, but it still returns the partial
			// playlist.
			finish();
			return playlist;
		}
	}
}
