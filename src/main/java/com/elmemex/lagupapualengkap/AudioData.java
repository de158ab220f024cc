/*
 * Holds one status reading of a Shoutcast station: only the song title is fixed at construction,
 * and the counts are set afterwards.
 */
package com.elmemex.lagupapualengkap;

/**
 * The state of a Shoutcast station as its 7.html page gives it.
 */
public class AudioData {
	private static final AudioData EMPTY = new AudioData("");

	private final String songTitle;
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public AudioData(String songTitle) {
		this.songTitle = songTitle;
	}

	/** The one instance that stands for no data. */
	public static AudioData empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
