package com.soltevo.aghany_husa;

import android.app.Activity;
import android.widget.Toast;

/**
 * Used for reporting an error when loading track info, for every screen:
 * shown in place of the track info dialog.
 */
final class TrackInfoErrorRunnable implements
		Runnable {

	/** The screen that shows the track info. */
	final Activity owner;

	/**
	 *
	 * @param owner
	 *            the screen
	 */
	TrackInfoErrorRunnable(final Activity owner) {
		super();
		this.owner = owner;
	} // End of constructor TrackInfoErrorRunnable().

	@Override
	public final void run() {
		// Dialog 3 is removed here as on the success paths, so it does not stay open after a
		// failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	} // End of TrackInfoErrorRunnable.run().
} // End of class TrackInfoErrorRunnable.
