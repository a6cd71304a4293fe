package com.soltevo.aghany_husa;

final class Audio565268$18 implements Runnable {

	/**
	 * Outer class.
	 */
	final Audio565268 owner;

	/**
	 * The current track.
	 */
	final AudioItem item;

	Audio565268$18(
		final Audio565268 owner,
		final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio565268.access$5300(owner);
		// Here access$5500 runs before the fields are set, the reverse of the TrackInfoListener
		// path.
		Audio565268.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio565268.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
