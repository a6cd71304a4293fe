/*
 * A broadcast receiver whose onReceive ignores every intent delivered to it.
 */
package com.soltevo.aghany_husa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
