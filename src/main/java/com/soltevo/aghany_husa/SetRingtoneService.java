/*
 * onHandleIntent reads the extras and calls setRingtone, which opens the source through open and
 * copies it with copy into a new media file. setRingtone then registers that file and makes it the
 * default. Any IOException or RuntimeException along the way ends as ERROR. Requests run one at a
 * time on the IntentService's worker thread.
 */
package com.soltevo.aghany_husa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound, on a worker thread: copies it to
 * shared storage (Ringtones, Notifications or Alarms) registered with MediaStore, makes it the
 * default of its type, then broadcasts RINGTONE_SET or ERROR. The screens check the
 * storage, the permissions and that the track is no live stream before they start it.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.soltevo.aghany_husa.SetRingtoneService.ERROR";
    /**
     * Applied to connect and to each read separately, so a stalled download fails after 15 s
     * without data rather than holding the worker.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // With no RINGTONE_TYPE extra the track becomes the phone ringtone; a missing
            // AUDIO_ITEM fails inside setRingtone and yields ERROR.
            setRingtone(item, intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            set = true;
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        // The intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? RINGTONE_SET : ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types pick their own folders; every other type falls back to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment, e.g. "tones/bell.mp3" gives "bell.mp3"; with no
        // slash lastIndexOf gives -1 and the whole uri is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the extension alone; an unknown extension puts null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags matches type, and IS_MUSIC false keeps the copy out of
        // music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // The source closes after either branch, also when the copy or the registration throws.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the directory and hands it out to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(table, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    // A failed copy drops the row MediaStore already made, so no empty entry stays
                    // behind, then the error is rethrown.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                } catch (IOException e) {
                    // A partial file is removed before rethrowing, so a later try starts from
                    // nothing.
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A copy set before is registered under the same path: its row goes first.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = getContentResolver().insert(table, values);
            }
        }
        // The pre-Q insert can answer null; that ends here as an IOException, so no default is
        // set.
        if (uri == null) {
            throw new IOException("MediaStore did not register " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB blocks until read gives -1; it closes neither stream, and the callers'
        // try-with-resources close both.
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
    }

    /** An asset through its file descriptor, else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths join folder and uri with a slash, e.g. "tones" and "bell.mp3" give
            // "tones/bell.mp3", and an empty folder means the asset root. openFd needs the asset
            // stored uncompressed, else it throws and the request ends in ERROR.
            return getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri).createInputStream();
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }
}
