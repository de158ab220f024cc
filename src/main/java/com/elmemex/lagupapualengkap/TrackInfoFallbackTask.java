/*
 * Resets and refreshes the owner's track info state before filling the fields, so the item's
 * values are not overwritten.
 */
package com.elmemex.lagupapualengkap;

/**
 * Shows the track info dialog with only the item's own title and description.
 */

final class TrackInfoFallbackTask implements Runnable {
  private final Audio200213 owner;
  private final AudioItem item;

  TrackInfoFallbackTask (Audio200213 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run () {
    owner.removeDialog (Audio200213.DIALOG_GET_TRACK_INFO);
    Audio200213.resetTrackInfoState (owner);
    Audio200213.refreshTrackInfo (owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The views are updated after every field is set and before showDialog, so the dialog opens
    // showing these values.
    Audio200213.updateTrackInfoViews (owner);
    owner.showingTrackInfo = true;
    owner.showDialog (Audio200213.DIALOG_TRACK_INFO);
  }
}
