/*
 * Removes the owner's track-info progress dialog, then shows the unable_to_get_track_info string
 * in a long toast.
 */
package com.elmemex.lagupapualengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  private final Audio200213 owner;

  TrackInfoErrorTask (Audio200213 owner) {
    this.owner = owner;
  }

  @Override
  public final void run () {
    owner.removeDialog (Audio200213.DIALOG_GET_TRACK_INFO);
    Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
  }
}
