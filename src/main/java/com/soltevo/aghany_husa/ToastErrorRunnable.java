package com.soltevo.aghany_husa;

import android.widget.Toast;

final class ToastErrorRunnable
    implements Runnable
{

    final Audio565269 owner;

    ToastErrorRunnable(Audio565269 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the error toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
