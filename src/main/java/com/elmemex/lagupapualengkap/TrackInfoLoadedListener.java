package com.elmemex.lagupapualengkap;

/**
 * Fills the track info fields from the loaded metadata, or with blanks when
 * none was found, and shows the track info dialog.
 */

final class TrackInfoLoadedListener implements TrackInfoListener {
  private final Audio200213 owner;
  private final AudioItem item;

  TrackInfoLoadedListener (Audio200213 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded (TrackInfo track_info) {
    // The progress dialog is removed first, whether or not metadata was found.
    owner.removeDialog (Audio200213.DIALOG_GET_TRACK_INFO);

    // State is reset before any field below is assigned.
    Audio200213.resetTrackInfoState (owner);
    owner.trackInfoTitle = item.title;

    if (track_info != null) {
      owner.trackInfoArtist = track_info.artist;
      owner.trackInfoAlbum = track_info.album;
      owner.trackInfoYear = track_info.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio200213.updateTrackInfoViews (owner);
    // The flag is set before refreshTrackInfo and showDialog run.
    owner.showingTrackInfo = true;
    Audio200213.refreshTrackInfo (owner);
    owner.showDialog (Audio200213.DIALOG_TRACK_INFO);
  }
}
