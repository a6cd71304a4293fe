/*
 * Takes the result of a tag read for one item and shows it: it removes dialog 3, clears the
 * activity's pending task and item, copies artist, album and year from the TrackInfo, and opens
 * dialog 2 with the filled fields.
 */
package com.soltevo.aghany_husa;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio565272 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio565272 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // Display the track info; without info, artist, album and year are blank.
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        // Title and description always come from the item, never from the read tags.
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;

        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";

        }
        // Shoutcast text is left blank on every path here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
