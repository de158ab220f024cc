package com.elmemex.lagupapualengkap;

/**
 * Receives the result of a stream info request and hands it to the player activity.
 */

final class StreamInfoCallback implements StreamInfoTask.Listener {
  private final Audio200213 owner;
  private final AudioItem item;

  StreamInfoCallback (Audio200213 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded (AudioData data) {
    owner.showTrackInfo (item, data);
  }

  @Override
  public final void onStatus (String url, int error_code) {
    // Only a bad format or an unreadable reply records the URL in lastTrackInfoUrl, and every
    // other code is dropped.
    if ((error_code == StreamInfoTask.STATUS_BAD_FORMAT) || (error_code == StreamInfoTask.STATUS_UNREADABLE))
      owner. lastTrackInfoUrl = url;
  }
}
