/*
 * Shows track info for an item without reading its tags: it clears the activity's pending task and
 * item, fills the track-info fields from the item's title and description with the other tags
 * blank, removes dialog 3 and opens dialog 2.
 */
package com.soltevo.aghany_husa;

final class ShowTrackInfoTask implements Runnable {
    final Audio565272 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio565272 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // All fields are set before this call, so the dialog opens with the new values.
        activity.showDialog(2);
    }
}
