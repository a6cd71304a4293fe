package com.soltevo.aghany_husa;

/** Used for resetting the track metadata to the item's own data. */
final class ResetTrackRunnable implements
		Runnable {

	/** The outer audio565263. */
	final Audio565263 owner;
	/** The item. */
	final AudioItem item;

	/**
	 *
	 * @param a
	 *            the class instance
	 * @param i
	 *            the audio item
	 */
	ResetTrackRunnable(final Audio565263 a,
			final AudioItem i) {
		super();
		this.owner = a;
		this.item = i;
	} // End of constructor ResetTrackRunnable().

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		// Only the item's own title and description remain; every loaded metadata field is
		// cleared.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} // End of Runnable.run().
} // End of class ResetTrackRunnable.
