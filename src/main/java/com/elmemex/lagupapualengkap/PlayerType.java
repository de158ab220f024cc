/*
 * STREAM is the only player type, and PodcastPreferences also uses it as the default.
 */
package com.elmemex.lagupapualengkap;

/**
 * How tracks are played.
 */
public enum PlayerType {
	STREAM
}
