package com.soltevo.aghany_husa;

final class TrackInfoLoadListener implements HtmlFetchTask.Listener {
    final Audio565272 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio565272 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        Audio565272.access$3300(activity, item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -1 and -3 keep the returned HTML on the activity; any other error status
        // is ignored.
        switch (status) {
            case -1:
            case -3:
                activity.lastBadHtml = html;
        }
    }
}
