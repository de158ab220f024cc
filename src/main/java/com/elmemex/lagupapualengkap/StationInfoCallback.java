/*
 * Relays the results of a StreamInfoTask to an Audio374172 screen for one item: loaded data goes
 * to showTrackInfo with the item the task was started for, and a failing page URL is recorded on
 * the screen.
 */
package com.elmemex.lagupapualengkap;

final class StationInfoCallback implements StreamInfoTask.Listener {
	final Audio374172 owner;
	final AudioItem item;
	
	StationInfoCallback(Audio374172 audio, AudioItem item) {
		owner = audio; this.item = item;
	}

	@Override
	public final void onInfoLoaded(AudioData trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onStatus(String url, int status) {
		// Only a bad format or an unreadable reply keeps the URL. Any other status leaves
		// lastTrackInfoUrl as it was.
		if (status == StreamInfoTask.STATUS_BAD_FORMAT || status == StreamInfoTask.STATUS_UNREADABLE) {
			owner.lastTrackInfoUrl = url;
		}
	}
}
