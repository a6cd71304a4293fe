package com.soltevo.aghany_husa;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track details.
 */
final class TrackInfoErrorReporter implements Runnable {

	TrackInfoErrorReporter(Audio565267 activity) {
		outer = activity;
	}

	final Audio565267 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
