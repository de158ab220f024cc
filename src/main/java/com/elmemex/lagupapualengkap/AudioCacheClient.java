package com.elmemex.lagupapualengkap;

/**
 * A screen's pending use of the audio cache service.
 */
public interface AudioCacheClient {
}
