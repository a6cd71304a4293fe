/*
 * Closes dialog 3, clears the pending track-info task and item, fills the activity's track-info
 * fields from the item alone with artist, album, year and Shoutcast text left empty, then shows
 * dialog 2.
 */
package com.soltevo.aghany_husa;

final class ResetTrackInfoTask implements Runnable {

	ResetTrackInfoTask(Audio565267 activity, AudioItem current) {
		owner = activity;
		item = current;
	}

	final Audio565267 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
