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
    // Only error codes -3 and -1 record the URL in lastTrackInfoUrl, and every other code is
    // dropped.
    if ((error_code == -3) || (error_code == -1))
      owner. lastTrackInfoUrl = url;
  }
}
