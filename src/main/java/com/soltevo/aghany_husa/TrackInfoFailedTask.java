package com.soltevo.aghany_husa;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio565272 activity;

    TrackInfoFailedTask(Audio565272 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the success paths.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
