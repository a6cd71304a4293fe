package com.soltevo.aghany_husa;

/** Used for resetting the track metadata to the item's own data. */
final class ResetTrackRunnableAlt implements
		Runnable {

	/** The screen that shows the track info. */
	final Audio565264 owner;
	/** The item. */
	final AudioItem item;

	/**
	 *
	 * @param owner
	 *            the screen
	 * @param item
	 *            the audio item
	 */
	ResetTrackRunnableAlt(final Audio565264 owner,
			final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	} // End of constructor ResetTrackRunnableAlt().

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Only the item's own title and description remain; every loaded metadata field is
		// cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} // End of Runnable.run().
} // End of class ResetTrackRunnableAlt.
