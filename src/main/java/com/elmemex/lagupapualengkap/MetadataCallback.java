/*
 * Runs when track info has loaded for an item. It closes the getting-info dialog, fills the track
 * fields of the Audio374172 owner from the item and the loaded tags, and opens the info dialog.
 */
package com.elmemex.lagupapualengkap;

final class MetadataCallback implements TrackInfoListener {
	final Audio374172 owner;
	final AudioItem item;
	
	MetadataCallback(Audio374172 audio, AudioItem item) {
		owner = audio; this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(Audio374172.GETTING_INFO_DIALOG);
		Audio374172.clearTrackInfo(owner);
		// Title and description always come from the playlist item, while artist, album and year
		// come from the tags.
		owner.trackTitle = item.title;
		// With no track info the dialog still opens, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Always empty for these tracks, because neither the item nor TrackInfo supplies it.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// All fields are assigned before applyTrackInfo and before the info dialog opens.
		Audio374172.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio374172.resetTrackInfoView(owner);
		owner.showDialog(Audio374172.INFO_DIALOG);
	}
}
