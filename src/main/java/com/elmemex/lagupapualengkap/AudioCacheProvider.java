package com.elmemex.lagupapualengkap;

/**
 * What a cache of audio files offers its clients.
 */
public interface AudioCacheProvider {
}
