package com.soltevo.aghany_husa;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio565262 outer;

	TrackInfoFailedRunnable(Audio565262 outer) {
		this.outer = outer;
	}

	/**
	 * Closes dialog 3 and shows a long toast in place of the track info dialog.
	 */
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
