/*
 * Runs when an asset's tags could not be read: it swaps the progress dialog for the info dialog,
 * filled only from the item.
 */
package com.elmemex.lagupapualengkap;

final class AssetErrorRunnable implements Runnable {
	final Audio374172 owner;
	final AudioItem item;
	
	AssetErrorRunnable(Audio374172 audio, AudioItem item) {
		owner = audio; this.item = item;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and opens the info dialog showing only the item's title and
		// description. Every other field is empty.
		owner.removeDialog(Audio374172.GETTING_INFO_DIALOG);
		// Clearing and resetting first keeps no field of an earlier track in the view.
		Audio374172.clearTrackInfo(owner);
		Audio374172.resetTrackInfoView(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio374172.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio374172.INFO_DIALOG);
	}
}
