/*
 * Callback that fills the owner's track fields once track info arrives, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item. A null TrackInfo leaves artist, album
 * and year empty, the same as FallbackInfoRunnable. The fields are set before showDialog runs,
 * since it is the final step.
 */
package com.soltevo.aghany_husa;

final class TrackInfoLoadedCallback
		implements TrackInfoListener
{
    final Audio565269 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio565269 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
