package com.soltevo.aghany_husa;

final class ShowTrackRunnable implements Runnable {
	final Audio565262 outer;
	final AudioItem item;

	ShowTrackRunnable(Audio565262 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Same display as TrackInfoCallback, but only title and description are filled. Here the
	 * pending item is cleared before the fields are set.
	 */
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
