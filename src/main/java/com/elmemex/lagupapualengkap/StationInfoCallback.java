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
		// Only icy statuses -3 and -1 keep the HTML. Any other status leaves lastBadHtml as it
		// was.
		if (icyStatus == -3 || icyStatus == -1) {
			owner.lastBadHtml = html;
		}
	}
}
