package com.soltevo.aghany_husa;

import android.widget.Toast;

/** Used for reporting an error when loading track info. */
final class TrackInfoErrorRunnable implements
		Runnable {

	/** The outer audio565263. */
	final Audio565263 owner;

	/**
	 *
	 * @param a
	 *            the class instance
	 */
	TrackInfoErrorRunnable(final Audio565263 a) {
		super();
		this.owner = a;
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
