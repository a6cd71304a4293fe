package com.soltevo.aghany_husa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens a playlist screen as the app does: tapped in the launcher, with the playback service
 * bound and the tracks' media known to the player (assets keyed "asset@" + offset). The intents
 * the screen starts go to the playback service through run(); the others wait in started.
 */
final class ScreenHarness<T extends Activity> {
    static final String P = "com.soltevo.aghany_husa.";
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    final List<Intent> started = new ArrayList<>();
    final ActivityController<T> controller;
    T screen;

    ScreenHarness(Class<T> type) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : app.getAssets().list("")) {
            if (asset.endsWith(".wav")) {
                AssetFileDescriptor file = app.getAssets().openFd(asset);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength()), new MediaInfo(1000, 0));
                file.close();
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/remote.wav"), new MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8000/stream"), new MediaInfo(Integer.MAX_VALUE, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<>(service));
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(type), 0);
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        run();
    }

    /** Hands what the screen started to the playback service, as Android would, and runs the main looper. */
    ScreenHarness<T> run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                started.add(intent);
            }
        }
        return this;
    }

    /** Turns the device: the screen is made anew from its saved state, then run(). */
    ScreenHarness<T> rotate() {
        screen = controller.recreate().get();
        return run();
    }

    /** Clicks the view with that id, then run(). */
    ScreenHarness<T> click(int id) {
        screen.findViewById(id).performClick();
        return run();
    }

    /** Picks the options menu's item with that id, then run(). */
    ScreenHarness<T> menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        return run();
    }

    /** Long-presses the row at position and picks the context menu's item of that label, then run(). */
    ScreenHarness<T> contextItem(int position, int label) {
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().equals(screen.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                return run();
            }
        }
        throw new AssertionError("no " + screen.getString(label) + " for row " + position);
    }

    /** Sends a local broadcast, as the services do, then run(). */
    ScreenHarness<T> broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        return run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The track list's row at position, laid out. */
    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
