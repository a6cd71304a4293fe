package com.soltevo.aghany_husa;

/**
 * Shows dialog 2 for one item once its track info arrives.
 */
final class TrackInfoHandler implements TrackInfoListener {
	
	TrackInfoHandler(Audio565266 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	final Audio565266 audio;
	final AudioItem item;

    /**
     * Fills the track display fields from the retrieved track information (or with
     * empty values, if there is none) and shows the track info dialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
             audio.removeDialog(3);
                 audio.trackInfoTask = null;

                 // Title and description always come from the item, never from info.
                 audio.trackInfoTitle = item.title;
                 
                 if (info != null) {
                     audio.trackInfoArtist = info.artist;
                     audio.trackInfoAlbum = info.album;
                     audio.trackInfoYear = info.year;
                 } else {
                     audio.trackInfoArtist = "";
                     audio.trackInfoAlbum = "";
                     audio.trackInfoYear = "";
                 }
                 // Always cleared here, whatever info holds.
                 audio.trackInfoShoutcast = "";
                 audio.trackInfoDescription = item.description;

                 audio.trackInfoScrollY = 0;

                 audio.showingTrackInfo = true;
                 // Cleared after the fields are set; EmptyTrackInfoTask clears it before filling
                 // the fields.
                 audio.pendingTrackInfoItem = null;
                 audio.showDialog(2);
    }
}
