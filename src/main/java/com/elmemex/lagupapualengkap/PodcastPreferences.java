/*
 * Reads the player type from a private SharedPreferences file, falling back to STREAM when nothing
 * is stored.
 */
package com.elmemex.lagupapualengkap;

import android.content.Context;

/**
 * The stored playback preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.elmemex.lagupapualengkap.PodcastPreferences", Context.MODE_PRIVATE)
			.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// A stored name that is not a PlayerType makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
