package com.soltevo.aghany_husa;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other field empty.
 */
final class EmptyTrackInfoTask implements Runnable {

	/**
	 * For inner use of this task only.
	 */
	final private Audio565266 audio;
	/**
	 * For inner use of this task only.
	 */
	final private AudioItem item;
	EmptyTrackInfoTask(Audio565266 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	public void run() {
	             audio.removeDialog(3);

	                 audio.trackInfoTask = null;

	                     // Cleared before the fields are filled, unlike TrackInfoHandler, which clears
	                     // it after the fields.
	                     audio.pendingTrackInfoItem = null;
	                     
	                     audio.trackInfoTitle = item.title;
	                     audio.trackInfoArtist = "";
	                     audio.trackInfoAlbum = "";
	                     audio.trackInfoYear = "";
	                     audio.trackInfoShoutcast = "";
	                     audio.trackInfoDescription = item.description;

	                     audio.trackInfoScrollY = 0;
	                     
	                     audio.showingTrackInfo = true;
	                     audio.showDialog(2);
	}
}
