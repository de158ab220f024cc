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
	public final void onStatus(String html, int icyStatus) {
		// Only a bad format or an unreadable reply keeps the HTML. Any other status leaves
		// lastBadHtml as it was.
		if (icyStatus == StreamInfoTask.STATUS_BAD_FORMAT || icyStatus == StreamInfoTask.STATUS_UNREADABLE) {
			owner.lastBadHtml = html;
		}
	}
}
