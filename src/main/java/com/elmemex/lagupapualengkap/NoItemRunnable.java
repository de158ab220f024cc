/*
 * Runs when track info cannot be got: it closes the Audio374172 progress dialog and shows a long
 * toast saying so.
 */
package com.elmemex.lagupapualengkap;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
	final Audio374172 owner;
	
	NoItemRunnable(Audio374172 audio) {
		this.owner = audio;
	}
	
	@Override
	public final void run() {
		// The progress dialog is closed first so the toast is not left behind it.
		owner.removeDialog(Audio374172.GETTING_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
