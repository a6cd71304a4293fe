/*
 * Fills the owner's track fields from the item's own title and description, with artist, album,
 * year and shoutcast left blank and the scroll reset. It first removes dialog 3 and clears the
 * pending task, and then calls showDialog(2).
 */
package com.soltevo.aghany_husa;

final class FallbackInfoRunnable implements Runnable
{
    final Audio565269 owner;
    final AudioItem item;

    FallbackInfoRunnable(Audio565269 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void run()
    {    	
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Cleared before the fields are set, unlike TrackInfoLoadedCallback.
        owner.trackInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
