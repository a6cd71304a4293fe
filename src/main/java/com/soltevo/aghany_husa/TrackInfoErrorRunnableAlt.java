package com.soltevo.aghany_husa;

import android.widget.Toast;

/** Used for reporting an error when loading track info. */
final class TrackInfoErrorRunnableAlt implements
		Runnable {

	/** The outer audio565264. */
	final Audio565264 owner;

	/**
	 *
	 * @param a
	 *            the class instance
	 */
	TrackInfoErrorRunnableAlt(final Audio565264 a) {
		super();
		this.owner = a;
	} // End of constructor TrackInfoErrorRunnableAlt().

	@Override
	public final void run() {
		// Dialog 3 is removed here as on the success paths, so it does not stay open after a
		// failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	} // End of TrackInfoErrorRunnableAlt.run().
} // End of class TrackInfoErrorRunnableAlt.
