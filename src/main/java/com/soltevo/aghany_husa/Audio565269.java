/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService that plays
 * them, keeping the transport controls, seek bar and title in step through local broadcasts. The
 * playlist is built directly from resource arrays, or, when it is expandable, is loaded, expanded
 * and saved as a JSON file by Audio565269_PlaylistManager, whose results come back as broadcasts
 * to PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them, so service-dependent code must tolerate a null audioService. Row
 * context menus set tracks as ringtone, notification or alarm sound after a write-settings then
 * storage permission flow, share track text, or open a track info dialog filled by background
 * tasks that report back through showTrackInfo. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both this playlist and the service's.
 */
package com.soltevo.aghany_husa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons, for row clicks and row context menus from
 * PlaylistAdapter, and, as TrackInfoOwner, for the info-lookup tasks that call showTrackInfo,
 * showTrackTags and setLastBadHtml.
 */
public class Audio565269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, TrackInfoOwner {
   private static boolean enabledByDefault = true;

   /**
    * Static, so one helper serves every instance; isParentReachable asks it about the "material"
    * key.
    */
   private static AndromoActivity.NavigationHelper appHelper = new AndromoActivity.NavigationHelper();

   /**
    * Holds the last non -1 background colour from onToolbarSwatchReady, which is also painted onto
    * the music controls bar.
    */
   private int toolbarColor;

   /**
    * -1 until the app name string id is first resolved in onCreate.
    */
   int appNameResId = -1;

   /**
    * Mirrors whatever setTrackTitle last showed; it survives recreation through the saved state,
    * and several places compare it to the no_track string to decide whether the title may be
    * overwritten.
    */
   private String statusText;

   /**
    * Filled only by serviceConnection.onServiceConnected and cleared in onDestroy, so every use
    * outside the connection callback checks it for null first.
    */
   private AudioService audioService;

   /**
    * Set by cacheConnection; while it is null the download and delete actions fall back to
    * starting AudioCacheService with explicit intents instead of calling it directly.
    */
   private AudioCacheService cacheService;

   /**
    * Local broadcast manager obtained in onCreate; the three receivers below are registered with
    * it in onStart and removed in onStop, and each field is nulled on removal so onStart can tell
    * whether it must register again.
    */
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * serviceBound is true only after onServiceConnected; together with bindPending it keeps
    * onStart from binding twice and tells onStop whether unbindService must be called.
    */
   private boolean serviceBound;
   private boolean cacheBound;

   /**
    * Inflated once by onCreateDialog for dialog 2 and filled from the track fields below by
    * onPrepareDialog each time that dialog is shown.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
    * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new
    * track.
    */
   int trackInfoScrollY;
   /**
    * The track fields hold the text shown in the info dialog; showTrackInfo writes them and
    * onSaveInstanceState and onCreate carry them across recreation under the TrackInfo* keys.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   /**
    * Multi-line stream status (online state, listeners, bitrate) built by showTrackInfo; empty for
    * non-stream items.
    */
   String trackShoutcast;
   String trackDescription;
   /**
    * The item whose info lookup is in flight; it is saved as a parcelable, and finding it in the
    * restored state makes onCreate force a playlist reload with a max age of 0.
    */
   AudioItem trackInfoItem;
   /**
    * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
    * and cleared when showTrackInfo delivers a result.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URL of the last stream whose status page fetch was reported bad through setLastBadHtml;
    * isNewHtml compares against it so that stream is not fetched again. volatile makes a write
    * from another thread visible to later reads.
    */
   volatile String lastBadHtml;

   /**
    * True when the resource arrays describe a playlist that must be expanded by the playlist
    * manager; it decides whether onStop saves the playlist and whether onRestart reloads or
    * re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * Starts true only on a fresh launch that did not come from a notification, and is cleared once
    * autoplay has been attempted in refreshAdapter or after binding.
    */
   private boolean autoPlayOnStart;

   /**
    * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean configRetained;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Cancelled and dropped in onStop so the background pass stops touching cache records after the
    * screen is hidden.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * The refresh menu item, or null when the menu has not been created or needRefresh removed the
    * item.
    */
   private MenuItem refreshItem;
   /**
    * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
    * spinner when it sees it set, and it is saved across recreation.
    */
   private boolean refreshProgress;
   /**
    * Whether the refresh action stays in the options menu; set when the playlist is expandable.
    */
   private boolean needRefresh;
   /**
    * True while the info dialog is meant to be showing; the dialog's OK and cancel handlers clear
    * it, and a restored true value forces a reload with max age 0 in onCreate.
    */
   boolean showingTrackInfo;
   /**
    * The playlist on screen; onServiceConnected may replace it with the service's own instance
    * when both pass isSamePlaylist, so later changes are seen by both.
    */
   private Playlist playlist;
   private AudioCacheApi cacheApi;

   /**
    * View references are looked up lazily and onStop nulls seekBar and trackTitleView, so code
    * that uses them looks them up again when null.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Together with pendingTrackIndex this holds the sound type (1 ringtone, 2 notification, 3
    * alarm) and row index while a permission flow is under way; -1 in either means nothing is
    * pending, and every flow end resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One reused toast, so quick repeated mode changes replace the text on screen instead of
    * queueing several toasts.
    */
   private Toast toast = null;

   /**
    * Initial value only; applyToolbarColor, which onCreate calls, overwrites both colours before
    * any icon is tinted with them.
    */
   private int activeIndicatorColor = -536870913;
   private int inactiveIndicatorColor = -536870913;
   /**
    * Set just before bindService and cleared in onStop, so a bind whose connection has not arrived
    * yet is still released.
    */
   private boolean bindPending = false;
  
   // Local feature enablers with default values
   private boolean ringtoneEnabled = true;
   /**
    * Each of these feature flags adds one entry in onCreateItemContextMenu and is checked again in
    * onContextItemSelected before acting; the ringtone entry also needs telephony.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
  
   // Local visibility enablers with default values
   private boolean shareVisible = true;

   /**
    * Toggled by the blinker on each tick so the current time alternates between visible and
    * invisible while playback is paused.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so runnables posted to it run on the thread that created the
    * activity; showTrackInfo and the dialog error paths post through it.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured at the end of onCreate; stays -1 if no display is returned.
    */
   private int displayRotation = -1;
   /**
    * Track index requested by the launching intent's "AutoPlayTrack" extra on a fresh launch; -1
    * means none, and it is reset to -1 after one attempt.
    */
   private int autoPlayTrack = -1;

   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Every service broadcast is ignored unless this screen's playlist is the one the service
       * holds, so another screen's playback never moves these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }
         
         if ("com.soltevo.aghany_husa.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.soltevo.aghany_husa.extra.STATE");
            intent.getIntExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);

            // Enum valueOf throws if the STATE extra is missing or names no constant, so the
            // service must always send a valid state name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            
            switch (state) {
               // A new track is starting: the title comes from the service, the pause button
               // shows, the blinker stops and the position display returns to zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  
                  setCurrentTime("0:00");
                  
                  break;
                  
               case Playing:
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  
                  break;
                  
               // While paused the blinker flashes the current time; it is stopped again by the
               // Preparing, Playing and Stopped branches.
               case Paused:
                  updatePlayPauseButtons(false);
                  
                  if (blinker != null) {
                     blinker.start();
                  }
                  
                  break;
                  
               case Stopped:
                  // onStop nulls seekBar, so it is looked up again before being reset.
                  if (seekBar == null) {
                     seekBar = findViewById(R.id.seekbar);
                  }
                  
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  
                  // The title is cleared only if it is not already the no_track placeholder; a
                  // placeholder set by updateControls stays visible after a stop.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  
                  break;
            }
            
            // After any state change every row is rebound so the adapter can show the new state;
            // recyclerView must already be set, which onCreate does.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The seek bar's max is the track duration set in updateControls, so the position
               // extra is written unchanged as progress and also formatted for the time label.
               int position = intent.getIntExtra("com.soltevo.aghany_husa.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
         } else if ("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.soltevo.aghany_husa.extra.NOW_PLAYING_TEXT");
           
            // Empty or missing text shows the no_track placeholder. If text arrives while the
            // service is stopped and the title is not the placeholder, the title is blanked: for
            // example "Song A" arriving after a stop with the title "Song A" ends as "".
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
           
            setTrackTitle(nowPlayingText);
         } else if ("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.soltevo.aghany_husa.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.soltevo.aghany_husa.extra.ERROR_MESSAGE");
            
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
      
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         
         if ("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.soltevo.aghany_husa.SetRingtoneService.ERROR".equals(action)) {
         }
      }
      
   }
   
   /**
    * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
    * playlist, reapply the stored shuffle and repeat modes, reconcile it with the service's
    * playlist and redraw; NOT_LOADED falls back to expanding from resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         
         if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Measured against the old playlist before it is replaced: true when the service has
            // no playlist or one that passes isSamePlaylist with what this screen was showing.
            boolean contextValid = audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));
            
            // Get the modes stored in the user preferences.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The modes are read from preferences first because the manager's playlist may carry
            // different ones; they are written onto it below so the stored choice wins.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            // The manager hands the playlist over through a static holder rather than the
            // broadcast itself; a null result leaves the current playlist untouched.
            Playlist newPlaylist = Audio565269_PlaylistManager.getCurrentPlaylist();
            
            if (newPlaylist != null) {
               playlist = newPlaylist;
               
               // Ensure that the preference properties have a valid value.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               
               // Hand the new playlist to the service if it matches
               // the playlist the service is using.
               syncPlaylistLoaded: {
                  // Breaking out of this labeled block skips the service handoff inside it when
                  // the service's list fails isSamePlaylist against the new one.
                  if (audioService != null && playlist != null) {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     
                     if (servicePlaylist != null) {
                        Playlist.prepare();
                        
                        // When the two lists fail isEqualTo yet pass isSamePlaylist, the current
                        // index must be carried over so the service keeps pointing at the track it
                        // is playing.
                        if (!servicePlaylist.isEqualTo(playlist)) {
                           if (!servicePlaylist.isSamePlaylist(playlist)) {
                              break syncPlaylistLoaded;
                           }
                           
                           // Find the index for the current music track
                           int index = servicePlaylist.getCurrentIndex();
                           
                           // The service's own index is trusted only if its item matches the
                           // service's current item; otherwise the current item is looked up in
                           // the new list by item, then by URI, and -1 results if nothing is
                           // playing. Example: service playing track X from old index 4, new list
                           // holds X at 6, so index becomes 6.
                           if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                              AudioItem currentTrack = audioService.getCurrentItem();
                              
                              if (currentTrack != null) {
                                 index = playlist.indexOf(currentTrack);
                                 
                                 if (index == -1) {
                                    index = playlist.indexOfUri(currentTrack.uri);
                                 }
                              } else {
                                 index = -1;
                              }
                           }
                           
                           // An index that is -1 or out of range is not applied, so the new list
                           // keeps its own current index.
                           if (playlist.isValidIndex(index)) {
                              playlist.setCurrentIndex(index);
                           }
                        }
                        
                        // Get the current state from the service's playlist.
                        playlist.playerState = audioService.getState();
                     }
                     
                     // startPosition is reset to 0 with every handoff here, so a later play starts
                     // the track from its beginning.
                     audioService.setPlaylist(playlist);
                     audioService.startPosition = 0;
                  }
               }
                  
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // Loaded playlists are written back through the manager, which also makes it the
               // manager's current playlist again.
               savePlaylist();
               
               // Because contextValid was judged against the previous playlist, this can hand the
               // new list to the service even when the labeled block above broke out.
               if (contextValid) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               
               updateControls();
               
               // If the service is paused on this playlist, the time display starts flashing again
               // after the reload.
               if (audioService != null && isPlayingThisPlaylist() &&
                     audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The manager had nothing usable to load, so the playlist is rebuilt from resources;
            // the answer returns as PLAYLIST_EXPANDED or ERROR.
            expandPlaylist();
         } else if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same reconciliation as the loaded case, except no save is requested here because
            // expandPlaylist asks the manager to save after expanding.
            boolean contextValid = audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));
            
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio565269_PlaylistManager.getCurrentPlaylist();
            
            if (newPlaylist != null) {
               playlist = newPlaylist;
               
               // Ensure that the preference properties have a valid value.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
                  
               syncPlaylistExpanded: {
                  // Hand the new playlist to the service if it matches
                  // the playlist the service is using.
                  if (audioService != null && playlist != null) {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     
                     if (servicePlaylist != null) {
                        Playlist.prepare();
                        
                        if (!servicePlaylist.isEqualTo(playlist)) {
                           if (!servicePlaylist.isSamePlaylist(playlist)) {
                              break syncPlaylistExpanded;
                           }
                           
                           // Find the index for the current music track
                           int index = servicePlaylist.getCurrentIndex();
                           
                           if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                              AudioItem currentTrack = audioService.getCurrentItem();
                              
                              if (currentTrack != null) {
                                 index = playlist.indexOf(currentTrack);
                                 
                                 if (index == -1) {
                                    index = playlist.indexOfUri(currentTrack.uri);
                                 }
                              } else {
                                 index = -1;
                              }
                           }
                           
                           if (playlist.isValidIndex(index)) {
                              playlist.setCurrentIndex(index);
                           }
                        }
                        
                        // Get the current state from the service's playlist.
                        playlist.playerState = audioService.getState();
                     }
                     
                     audioService.setPlaylist(playlist);
                     audioService.startPosition = 0;
                  }
               }
                  
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               
               if (contextValid) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            
            // The spinner stops even when the manager returned no playlist.
            stopRefreshAnimation();
         } else if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS");
           
            if (status != null) {
               // valueOf throws on an unknown status name; only an expansion error changes the UI,
               // by stopping the spinner started in expandPlaylist.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
              
               switch (playlistStatus) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
            }
         }
      }
   }
   
   private static String getEventName() {
      // Returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }
   
   // Background task that resynchronizes cache status in the background
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be assigned before execute, since doInBackground reads the playlist and both services
       * through it on a worker thread.
       */
      Audio565269 activity;

      /**
       * Reconciles each playlist item's cache record with the files on disk and with the service's
       * playback state; returns Boolean true if any record changed so that onPostExecute redraws
       * the list.
       */
      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean result = false;
         
         if (activity.playlist != null && activity.cacheService != null) {
            // Both checks are taken once per pass. The file existence tests below are ANDed with
            // allowStreaming, so when it is false every downloaded record counts as missing and is
            // reset.
            boolean allowStreaming = NetworkChecker.isAvailable();
            boolean allowDownloading = NetworkChecker.isDownloadAllowed();
            
            if (activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               
               // The current item matters only when the service is on this playlist; otherwise
               // AudioItem.empty() is used, and isCurrentItem is acted on only together with
               // isCurrentPlaylist.
               AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               
               int count = activity.playlist.size();
               
               for (int i = 0; i < count; i++) {
                  // Cancellation is checked once per item, so cancel(true) from onStop ends the
                  // loop before the next item.
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(i);
                  
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentTrack);
 
                     if (activity.cacheService.isDownloaded(url)) {
                        CacheItem data = activity.cacheService.getItem(url);
                        
                        // Two record shapes are reconciled: a set downloaded flag whose file has
                        // vanished is cleared; a DOWNLOADED state without the flag gets the flag
                        // if the file exists, or drops to NONE if not. Only the second case always
                        // counts as a change.
                        if (data.downloaded) {
                           // If the file is marked as downloaded,
                           // check that it still exists.
                           boolean fileExists = allowStreaming && activity.cacheService != null && data.fileName != null &&
                              data.fileName.length() > 0 && (new File(activity.cacheService.getPath(data.fileName))).exists();
                           
                           if (!fileExists) {
                              // Mark the file as not existing anymore.
                              activity.cacheService.setDownloaded(url, false);
                              result = true;
                           }
                        } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                           // If the file is marked as downloaded,
                           // check if it still exists.
                           boolean fileExists = allowStreaming && activity.cacheService != null && data.fileName != null &&
                              data.fileName.length() > 0 && (new File(activity.cacheService.getPath(data.fileName))).exists();
                           
                           if (fileExists) {
                              activity.cacheService.setDownloaded(url, true);
                           } else {
                              // The file does not exist, set status to `none`.
                              activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           result = true;
                        }
                        
                        CacheItem.CacheState status = data.state;
                        
                        // Queued items are sent for download only when downloads are allowed and
                        // the item is cacheable and not a live stream.
                        if (allowDownloading && status == CacheItem.CacheState.QUEUED) {
                           // Request queued network tracks for download.
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                           // Stop items that are no longer the current track.
                           if (!isCurrentPlaylist || !isCurrentItem) {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                              result = true;
                           }
                        }
                     }
                     
                     // Make adjustments to the current track's state, if it exists
                     if (isCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           
                           result = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           result = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound service only the file checks run; playback states are left as
               // they are.
               int count = activity.playlist.size();
               
               for (int i = 0; i < count; i++) {
                  if (isCancelled()) {
                     break;
                  }
                  
                  AudioItem item = activity.playlist.getItem(i);
                                 
                  if (item != null) {
                     String url = item.uri;

                     if (activity.cacheService.isDownloaded(url)) {
                        CacheItem data = activity.cacheService.getItem(url);
                        
                        if (data.downloaded) {
                           // If the file is marked as downloaded,
                           // check that it still exists.
                           boolean fileExists = allowStreaming && activity.cacheService != null && data.fileName != null &&
                              data.fileName.length() > 0 && (new File(activity.cacheService.getPath(data.fileName))).exists();
                           
                           if (!fileExists) {
                              // Mark the file as not existing anymore.
                              activity.cacheService.setDownloaded(url, false);
                              result = true;
                           }
                        } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                           // If the file is marked as downloaded, 
                           // check if it still exists.
                           boolean fileExists = allowStreaming && activity.cacheService != null && data.fileName != null &&
                              data.fileName.length() > 0 && (new File(activity.cacheService.getPath(data.fileName))).exists();
                           
                           if (fileExists) {
                              activity.cacheService.setDownloaded(url, true);
                           } else {
                              // The file does not exist, set status to `none`.
                              activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           result = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
         }
         
         return new Boolean(result);
      }

      /**
       * Skipped after cancellation; otherwise every row is rebound only when the pass changed
       * something.
       */
      @Override
      protected final void onPostExecute(Object output) {
         Boolean result = (Boolean)output;
         
         if (!isCancelled() && result) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * A max age of 0 forces a reload. Passing DateUtils.DAY_IN_MILLIS reloads only a file older than
    * one day.
    */
   private void loadPlaylistIfStale(long maxAgeMilliseconds) {
      // Only sends the LOAD request with the file name and max age to the manager service and
      // returns at once.
      Intent intent = new Intent("com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.LOAD", null, this, Audio565269_PlaylistManager.class);
      intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565269_playlist.json");
      intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Negative indexes are ignored; any other row click starts that track through playTrack.
    */
   @Override
   public final void onItemClick(int index) {
      if (index < 0) {
         return;
      }
      
      playTrack(index);
      
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
    * the item id carries the row index, which onContextItemSelected decodes. The info entry is
    * added only when the row has an item.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         
         if (item != null) {
            menu.setHeaderTitle(item.title);
            
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         
         if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         
         if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         
         if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio565269_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared NavigationHelper whether the parent screen can be reached for the
      // "material" key.
      return appHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
    * If the permission is now held the pending action continues through setAsWithPermission, which
    * still checks storage permission; otherwise the pending action is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               setAsWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      
      int id = view.getId();
      
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            
            // Add the information required to start
            // playback as an intent extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
            startService(intent);
            
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.previous();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
         // ALL_TRACKS and back to OFF, each confirming the new mode in a toast.
         Playlist.ShuffleMode mode = getShuffleMode();
         
         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getRepeatMode();
         
         switch (mode) {
            case OFF:
               mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode, getString(R.string.repeating_current_song));
               break;
               
            case ONE_TRACK:
               mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, getString(R.string.repeating_all_songs));
               break;
               
            case ALL_TRACKS:
               mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode, getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean result = true;
      
      int index = menuItem.getItemId();
      
      if (index == -1) {
         return super.onContextItemSelected(menuItem);
      }
      
      int categoryId = menuItem.getGroupId();
      Intent intent = null;
      
      switch (categoryId) {
         case 1:
            if (!ringtoneEnabled) {
               break;
            }
            
            // For ringtone, notification and alarm, WRITE_SETTINGS is checked first; without it
            // the system settings screen is opened and the pending action resumes in
            // onActivityResult.
            if (canWriteSettings()) {
               setAsWithPermission(1, index);
            } else {
               requestWriteSettingsPermission(1, index);
            }
            
            break;
            
         case 2:
            if (!notificationEnabled) {
               break;
            }
            
            if (canWriteSettings()) {
               setAsWithPermission(2, index);
            } else {
               requestWriteSettingsPermission(2, index);
            }
            
            break;
            
         case 3:
            if (!alarmEnabled) {
               break;
            }
            
            if (canWriteSettings()) {
               setAsWithPermission(3, index);
            } else {
               requestWriteSettingsPermission(3, index);
            }
            
            break;
            
         case 4:
            if (!shareEnabled) {
               break;
            }
            
            if (playlist != null) {
               AudioItem item = playlist.getItem(index);
               
               if (item != null) {
                  // The share text comes from nowPlayingText, with the app name sentence as
                  // fallback when that text is empty.
                  String nowPlaying = nowPlayingText(item);

                  if (nowPlaying.length() == 0) {
                     nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                  }

                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            if (intent != null) {
               startActivity(intent);
            }
            
            break;
            
         case 6:
         {
            if (playlist != null) {
               AudioItem item = playlist.getItem(index);
               
               if (item != null) {
                  item.type.isLiveStream();

                  // The item is recorded before showDialog(3), because onPrepareDialog for that
                  // dialog reads trackInfoItem to start the lookup.
                  trackInfoItem = item;
                  showDialog(3);
               }
            }

            break;
         }
            
         case 11:
         {
            if (playlist != null) {
               AudioItem item = playlist.getItem(index);
               
               if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  // Each PendingIntent gets a fresh request code, since PendingIntent.getService
                  // with a matching request code and matching intent returns the earlier
                  // PendingIntent instead of a new one.
                  int requestCode = IdGenerator.nextId();
                  
                  String trackTitle = item.title;
                  // The play intent carries the row index, the playlist id, the manager's action
                  // prefix and the title, so the service can start this track once the download
                  // completes.
                  Intent intentPlay = new Intent("com.soltevo.aghany_husa.audio.action.PLAY", null, this, AudioService.class);
                  intentPlay.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
                  intentPlay.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                  
                  if (playlist != null) {
                     intentPlay.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_ID", playlist.id);
                  }
                  
                  intentPlay.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_MANAGER_PREFIX", Audio565269_PlaylistManager.getActionPrefix());
                  
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     intentPlay.putExtra("com.soltevo.aghany_husa.extra.TITLE", trackTitle);
                  }
                  
                  Intent intentLoadPlaylist = Audio565269_PlaylistManager.createLoadIntent(this, "Audio565269_playlist.json");
                  // The play intent also carries a pending LOAD request for the playlist file, so
                  // the playlist can be reloaded from the saved JSON when playback is triggered
                  // this way.
                  intentPlay.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), intentLoadPlaylist, 0));
                  
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intentPlay, 0);
                  
                  if (pendingIntent != null) {
                     if (cacheService != null) {
                        // With the bound cache service the download is requested directly;
                        // otherwise the DOWNLOAD intent below carries the same autoplay intent.
                        cacheService.download(item.uri, false, true, pendingIntent);
                     } else {
                        // With autoplay set, the cache service starts
                        // playing the track once it is downloaded.
                        Intent intentDownload = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intentDownload.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", item.uri);
                        intentDownload.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", true);
                        intentDownload.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intentDownload);
                     }
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     break;
                  }
                  
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            
            break;
         }
         
         case 12:
         {
            if (playlist != null) {
               AudioItem item = playlist.getItem(index);
               
               if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  if (cacheService != null) {
                     // Download only, without autoplay; live streams and items that are not
                     // cacheable are skipped.
                     cacheService.downloadFile(item.uri);
                  } else {
                     Intent intentDownload = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intentDownload.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", item.uri);
                     intentDownload.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", false);
                     startService(intentDownload);
                  }
               }
            }
            
            break;
         }
         
         case 13:
         {
            if (playlist != null && cacheService != null) {
               AudioItem item = playlist.getItem(index);
               
               if (item != null) {
                  cacheService.cancelDownload(item.uri);
               }
            }
            
            break;
         }
         
         // Groups 14 and 15 both play the chosen row.
         case 14:
         case 15:
         {
            playTrack(index);
            
            getEventName();
            getActivityTitleForAnalytics();
            
            break;
         }
         
         case 16:
         {
            if (audioService != null && playlist != null) {
               // Pause and stop act only when the row is the service's current track on this
               // playlist; both reset startPosition and turn auto-resume off first.
               boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

               if (isCurrentTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intentPause);
               }
            }
            
            break;
         }

         case 17:
         {
            if (audioService != null && playlist != null) {
               boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

               if (isCurrentTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intentStop);
               }
            }
            
            break;
         }
         
         case 18:
         {
            if (audioService != null && playlist != null) {
               boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
               
               // Reset the track's progress and redraw the list.
               boolean rebindRow = false;
               
               // Resetting progress seeks the service to 0 for the current track and zeroes the
               // stored cache progress for that track's URI; the list is redrawn whenever
               // something was reset.
               if (isCurrentTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getItemUri(index), 0);
                  }
                  
                  rebindRow = true;
               } else if (cacheService != null) {
                  cacheService.setProgress(playlist.getItemUri(index), 0);
                  rebindRow = true;
               }
               
               if (rebindRow) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            
            break;
         }
         
         case 19:
         {
            if (playlist != null) {
               AudioItem item = playlist.getItem(index);
               
               if (item != null) {
                  String url = item.uri;
                  
                  if (cacheService != null) {
                     // Deleting a cached file goes through the bound cache service when there is
                     // one, otherwise through a DELETE intent to AudioCacheService.
                     cacheService.removeCachedFile(url);
                  } else {
                     Intent intentDelete = new Intent("com.soltevo.aghany_husa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intentDelete.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", url);
                     startService(intentDelete);
                  }
               }
            }
            
            break;
         }
         
         default:
            result = super.onContextItemSelected(menuItem);
            break;
      }
      
      return result;
   }

   /**
    * Order matters here: the controls stub is inflated before any button lookup, the recycler view
    * and layout manager exist before refreshAdapter can run, and restored state is read before the
    * playlist source is chosen because it decides the reload age and autoplay.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
     
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio565269_activity_title);
      
      ViewStub controlsView = findViewById(R.id.music_controls);
      
      if (controlsView != null) {
         controlsView.setLayoutResource(R.layout.music_controls);
         // The inflated view keeps the id from its own layout.
         controlsView.setInflatedId(View.NO_ID);
         View view = controlsView.inflate();
         
         // If inflating yields no view, the stub is hidden so the layout leaves no empty space.
         if (view == null) {
            controlsView.setVisibility(View.GONE);
         }
      }
      
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      
      ImageButton prevButton = findViewById(R.id.prev);
      
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      
      ImageButton nextButton = findViewById(R.id.next);
      
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      
      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      
      recyclerView = findViewById(R.id.recycler);
      // The layout must supply R.id.recycler; it is used without a null check here and in several
      // later methods.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      boolean playlistStale = false;
      
      if (appNameResId == -1) {
         appNameResId = AppInfo.getNameResId(this);
      }
      
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // This key must match the one written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         
         // A lookup that was under way when the activity was torn down forces a fresh playlist
         // load below.
         if (trackInfoItem != null) {
            playlistStale = true;
         }
         
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         
         // The spinner request and refresh flags are restored so onCreateOptionsMenu can rebuild
         // the refresh item in the same state.
         refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      boolean fromNotification = false;
      
      Intent intent = getIntent();
      
      if (intent != null) {
         // The requested track, like autoplay below, is for a fresh launch only.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         // A launch from a notification must not restart playback.
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      
      // Autoplay is only for a fresh launch not started from a notification: a restored instance,
      // or a launch from a notification, leaves it false.
      autoPlayOnStart = savedInstanceState != null || fromNotification ? false : true;
      
      // When the manager is idle, the playlist source is chosen here; when it is busy loading or
      // expanding, its in-progress playlist is shown and its broadcast completes the work.
      if (!Audio565269_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio565269_track_types, R.array.Audio565269_track_files);
         
         if (playlistExpandable) {
            needRefresh = true;
            
            // The max age decides whether the saved file is reused: with an info lookup pending or
            // the info dialog showing it is 0 and forces a reload, otherwise a file under one day
            // old is kept.
            loadPlaylistIfStale(playlistStale || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
         } else {
            // A playlist that needs no expansion is built synchronously from the four resource
            // arrays with the stored modes, and the list is filled at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio565269/playlist_1005635_865048_565269";
            
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Audio565269_track_files,
                  R.array.Audio565269_track_titles,
                  R.array.Audio565269_track_descriptions,
                  R.array.Audio565269_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();

            playlist = resourceBuilder.build();
            refreshAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            // After a fresh launch the expandable flag is recomputed from resources; a restored
            // instance keeps the saved one.
            needRefresh = playlistExpandable = Playlist.isExpandable(
               this, R.array.Audio565269_track_types, R.array.Audio565269_track_files);
         }

         // The spinner is shown only while the manager is expanding, matching the
         // PLAYLIST_EXPANDED or ERROR broadcast that stops it.
         if (Audio565269_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
         // Until the manager's broadcast arrives, the playlist it already holds is shown.
         playlist = Audio565269_PlaylistManager.getCurrentPlaylist();
         if (playlist != null) {
            refreshAdapter();
         }
      }
      
      // Let the volume buttons control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // Load the ads for the main layout.
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      // The current display rotation is recorded for this instance.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      
      if (display != null) {
         displayRotation = display.getRotation();
      }
      
      // -1 means no swatch yet, so the indicator colours come from the toolbar theme.
      applyToolbarColor(-1);
   }

   
   /**
    * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
    * fetched; these are managed dialogs, so this runs once per id and onPrepareDialog runs on
    * every show.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // Both ways of closing the info dialog clear the flag, so a later recreation
                     // does not reopen it or force a reload.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next showDialog(3) builds a new one and starts a new lookup.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancel the transfer.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     
                     removeDialog(3);
                  }
               }
            });
            
            return progressDialog;
         }
         
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * The share action is pinned to the toolbar when visible; the refresh item is kept only when
    * needRefresh is set, and a spinner requested before the menu existed is started now that
    * refreshItem is known.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Load the standard items.
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      
      if (shareVisible) {
         MenuItem menuItem = menu.findItem(R.id.share);
         
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         
         if (refreshProgress) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Load the ads for the main layout.
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * The lookup is cancelled before the activity goes away; the service reference is dropped,
    * while unbinding happens in onStop.
    */
   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      
      trackInfoItem = null;
      audioService = null;
      
      super.onDestroy();
   }

   /**
    * A false result passes the item to the base class as well; the shuffle items set false after
    * acting so the base class still sees them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = true;
      
      int id = item.getItemId();

      switch (id) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
            
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
            
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               result = false;
            }
            
            break;
            
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               result = false;
            }
            
            break;
            
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               result = false;
            }
            
            break;
            
         case R.id.share:
         {
            // Share text: with a prepared service it is "listening to" plus the service's
            // now-playing text, then a space and the URI if shareable; otherwise the playlist's
            // current item through nowPlayingText; if still empty, the app name sentence. Example:
            // text "Song" and a shareable URI u give the listening_to sentence for "Song" followed
            // by " u".
            String nowPlaying = "";
            
            if (audioService != null && audioService.isPrepared()) {
               String text = audioService.getNowPlayingText();
               
               if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, text);
               }
               
               AudioItem currentTrack = audioService.getCurrentItem();
               
               if (currentTrack != null && currentTrack.hasShareableUri()) {
                  if (nowPlaying.length() > 0) {
                     nowPlaying += " ";
                  }
                  
                  nowPlaying += currentTrack.uri;
               }
            } else if (playlist != null) {
               // Use the playlist's current track, if one is set.
               int index = playlist.getCurrentIndex();
               
               // -1 means the playlist has no current track, leaving the text empty for the
               // fallback.
               if (index != -1) {
                  nowPlaying = nowPlayingText(playlist.getCurrentItem());
               }
            }
            
            if (nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            
            break;
         }
            
         // The scroll position and playback state are saved before the playlist is rebuilt, so
         // refreshAdapter can restore the scroll afterwards.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
            
         case R.id.stop:
            // Tell the service to stop playing
            if (audioService != null) {
               // Stop goes to the service as an intent; nothing happens before the service is
               // bound.
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }

            break;
            
         default:
            result = false;
            break;
      }
      
      if (!result) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         
         return false;
      }
      
      return true;
   }

   /**
    * Saving on pause keeps the scroll position and current track even if the process is killed
    * while the screen is hidden.
    */
   @Override
   protected void onPause() {
      super.onPause();
      
      // Save the list position and playback state
      savePlaybackState();
      configRetained = false;
   }

   /**
    * For dialog 2 the fields written by showTrackInfo are copied into the inflated view; for
    * dialog 3 the lookup starts as soon as the progress dialog is shown.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      
      switch (id) {
         case 2:
             // Each section, with its heading and divider, is shown only when its text is
             // non-empty. All of them read the track fields set by showTrackInfo.
             if (showingTrackInfo && trackInfoView != null) {
               TextView title = trackInfoView.findViewById(R.id.title_text);
               
               if (title != null) {
                  // An empty title shows the track_has_no_title text instead of a blank line.
                  CharSequence text = trackTitle != null && trackTitle.length() > 0 ?
                     trackTitle : getString(R.string.track_has_no_title);
                  title.setText(text);
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artist = trackInfoView.findViewById(R.id.artist_text);
               
               if (trackArtist != null && trackArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  
                  if (artist != null) {
                     artist.setText(trackArtist);
                     artist.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  
                  if (artist != null) {
                     artist.setVisibility(View.GONE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               
               TextView album = trackInfoView.findViewById(R.id.album_text);
               
               if (trackAlbum != null && trackAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  
                  if (album != null) {
                     album.setText(trackAlbum);
                     album.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  
                  if (album != null) {
                     album.setVisibility(View.GONE);
                  }
               }
               
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView year = trackInfoView.findViewById(R.id.year_text);
               
               if (trackYear != null && trackYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  
                  if (year != null) {
                     year.setText(trackYear);
                     year.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  
                  if (year != null) {
                     year.setVisibility(View.GONE);
                  }
               }
               
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
               
               if (trackShoutcast != null && trackShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  
                  if (shoutcast != null) {
                     shoutcast.setText(trackShoutcast);
                     shoutcast.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  
                  if (shoutcast != null) {
                     shoutcast.setVisibility(View.GONE);
                  }
               }
               
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView description = trackInfoView.findViewById(R.id.description_text);
               
               if (trackDescription != null && trackDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  
                  if (description != null) {
                     description.setText(trackDescription);
                     description.setVisibility(View.VISIBLE);
                     
                     // The scroll is posted so it runs after the newly set description has been
                     // laid out; scrolling straight away would happen before the content height is
                     // known.
                     final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                     
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  
                  if (description != null) {
                     description.setVisibility(View.GONE);
                  }
               }
            } 
            
            break;
            
         case 3:
            AudioItem item = trackInfoItem;
            
            if (item != null) {
               // Live streams fetch the stream's status page through HtmlFetchTask, unless it is
               // the URL that last failed, which goes straight to the empty-info dialog; other
               // items read tags through AssetInfoTask for bundled assets or UrlInfoTask for
               // anything else.
               if (item.type.isLiveStream()) {
                  // Fetch the stream's status page unless the last
                  // attempt for this stream failed.
                  if (isNewHtml(item.uri)) {
                     // Save the value so that it can be used while
                     // the task is running.
                     trackInfoItem = item;
                     
                     // TrackLoadListener reports the fetch result back to this activity.
                     HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackLoadListener(this, item));
                     trackInfoTask = htmlTask;
                     
                     // Make the request.
                     htmlTask.execute(new String[]{item.uri});
                     
                  } else {
                     // Show the dialog with empty stream information.
                     showTrackInfo(item, StreamInfo.empty());
                  }
               } else {
                  // Save the value so that it can be used while
                  // the task is running.
                  trackInfoItem = item;
                  
                  // Both tag tasks report through this callback, which builds the dialog fields
                  // from the tags they read.
                  TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
                  
                  if (item.isAsset()) {
                     AssetInfoTask infoTask = new AssetInfoTask(listener);
                     trackInfoTask = infoTask;
                     
                     try {
                        String filename = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and file name: folder "music"
                        // with "a.mp3" gives "music/a.mp3", and an empty or null folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and a
                        // posted runnable shows fallback info for the item instead.
                        e.printStackTrace();
                        
                        trackInfoTask = null;
                        trackInfoItem = null;
                        
                        if (handler != null) {
                           handler.post(new FallbackInfoRunnable(this, item));
                        }
                     }
                  } else {
                     UrlInfoTask infoTask = new UrlInfoTask(listener);
                     trackInfoTask = infoTask;
                     
                     infoTask.execute(new String[]{item.uri});
                  }
               }
            } else {
               if (handler != null) {
                  // There is nothing to look up. The removal and the failure toast are posted
                  // because the dialog is being shown by this very call.
                  handler.post(new TrackInfoErrorRunnable(this));
               }
            }
            
            break;
            
         default:
            break;
      }
   }
   
   /**
    * Each submenu checks the entry matching the stored mode; any repeat mode other than ONE_TRACK
    * or ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         
         if (shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem shuffleModeMenuItem = shuffleMenu.findItem(shuffleModeItemId);
            
            if (shuffleModeMenuItem != null) {
               shuffleModeMenuItem.setChecked(true);
            }
         }
      }
      
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatModeItemId;
            
            switch (repeatMode) {
               case ONE_TRACK:
                  repeatModeItemId = R.id.repeat_mode_single;
                  break;
                  
               case ALL_TRACKS:
                  repeatModeItemId = R.id.repeat_mode_all;
                  break;
                  
               default:
                  repeatModeItemId = R.id.repeat_mode_off;
                  break;
            }
            
            MenuItem repeatModeMenuItem = repeatMenu.findItem(repeatModeItemId);
            
            if (repeatModeMenuItem != null) {
               repeatModeMenuItem.setChecked(true);
            }
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the sound types passed to requestPermissions by setAsWithPermission.
    * A denied or cancelled request does nothing, and the pending action is cleared on every path,
    * including codes passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            
            break;
            
         case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            
            break;
            
         case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            
            break;
            
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * For an expandable playlist the ads are reset, and on return a manager status of EXPANDED
    * re-expands while SAVED reloads the file when it is over a day old; other statuses leave the
    * playlist as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      
      if (playlistExpandable) {
         AdManager.reset();
         PlaylistStatus status = Audio565269_PlaylistManager.getStatus(this);
         
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configRetained = true;
      
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The dialog scroll is read from the live view only while the info dialog is showing; otherwise
    * the stored value is not written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binding uses BIND_AUTO_CREATE, so the service is created if needed; bindPending blocks a
    * second bind while the first connection is still pending. updateControls runs before the
    * connection arrives and shows the idle state until onServiceConnected calls it again.
    */
   @Override
   protected void onStart() {
      super.onStart();
      
      playerType = PodcastPreferences.getPlayerType(this);
      
      if (!serviceBound && !bindPending) {
         bindPending = true;
         
         Intent intent = new Intent("com.soltevo.aghany_husa.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      
      if (audioReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.soltevo.aghany_husa.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.soltevo.aghany_husa.broadcast.ERROR");
         
         // The same category is added to all three filters.
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
         audioReceiver = new AudioServiceReceiver();
            
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
         }
      }
      
      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET");
         
         intentFilter.addAction("com.soltevo.aghany_husa.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
         ringtoneReceiver = new SetRingtoneReceiver();
            
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }
      
      if (playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
         playlistReceiver = new PlaylistManagerReceiver();
            
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }
      
      updateControls();
   }

   /**
    * An expandable playlist is saved only when the manager is not already saving or expanding, so
    * this save does not compete with its work.
    */
   @Override
   protected void onStop() {
      super.onStop();
      
      if (playlistExpandable) {
         if (!Audio565269_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      // A bind still waiting for its connection is released too.
      if (serviceBound || bindPending) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindPending = false;
      }
      
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      
      // These view references are dropped so they are looked up again on the next start; dropping
      // seekBar also stops the progress updater loop.
      trackTitleView = null;
      seekBar = null;
      
      stopRefreshAnimation();
   }

   /**
    * -1 means no swatch colour; then only the indicator colours are refreshed, from the theme and
    * the given text colour.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout controlsLayout = findViewById(R.id.music_controls);

         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColor(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Builds the share sentence for one item. Title plus album, artist and year joined by ", " in
    * parentheses, then a space and the URI if shareable; with no title, just the URI. Example:
    * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". The result is wrapped
    * in listening_to.
    */
   private String nowPlayingText(AudioItem item) {
      String detailText = "";

      if (item != null) {
         String trackTitle = item.title;

         if (trackTitle != null && trackTitle.length() > 0) {
            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
               detailText = trackTitle + " (";

               if (hasAlbum) {
                  detailText += trackAlbum;

                  if (hasArtist) {
                     detailText += ", " + trackArtist;
                  }

                  if (hasYear) {
                     detailText += ", " + trackYear;
                  }
               } else if (hasArtist) {
                  detailText += trackArtist;

                  if (hasYear) {
                     detailText += ", " + trackYear;
                  }
               } else if (hasYear) {
                  detailText += trackYear;
               }

               detailText += ")";
            } else {
               detailText = trackTitle;
            }

            if (item.hasShareableUri()) {
               if (detailText.length() > 0) {
                  detailText += " ";
               }

               detailText += item.uri;
            }
         } else {
            String trackUrl = item.uri;

            if (trackUrl != null && trackUrl.length() > 0) {
               detailText = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, detailText);
   }

   // Sets the track as the given sound type once storage access is granted
   private void setAsWithPermission(int type, int index) {
      // The type and row are stored first because the rationale dialog and
      // onRequestPermissionsResult act later on these fields. The permission request code is the
      // type, so the result can tell which sound to set.
      pendingRequestCode = type;
      pendingTrackIndex = index;
      
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user *asynchronously*
            String description = getString(R.string.file_save_permission_request);
            showPermissionDialog(description, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code comes from the field, which still holds the type stored
                        // at the start of this method.
                        ActivityCompat.requestPermissions(Audio565269.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                        
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         // With storage permission already held, the track is set at once; types other than 1 to 3
         // do nothing, and the pending action is then cleared.
         switch (type) {
            case 1:
               setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
               
            case 2:
               setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
               
            case 3:
               setAsRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
         }
         
         // Clear the pending actions.
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * The same listener serves both buttons and tells them apart by the which argument; a back
    * press goes to the cancel listener.
    */
   private void showPermissionDialog(String description, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(description)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * The active colour is the swatch colour, or with -1 the toolbar theme's primary text colour.
    * The inactive colour is the theme's secondary text colour derived from the active one.
    * Transport icons and time labels take the active colour; shuffle and repeat start inactive
    * until their update methods set them.
    */
   private void applyToolbarColor(int swatchColor) {
      if (swatchColor == -1) {
         int themeToolbar = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
         
         if (themeToolbar != 0) {
            themeToolbar = ThemeAttributes.resolveStyle(this, themeToolbar);
            
            activeIndicatorColor = ThemeAttributes.getPrimaryTextColor(themeToolbar);
         }
      } else {
         activeIndicatorColor = swatchColor;
      }
      
      inactiveIndicatorColor = activeIndicatorColor;
      
      int themeToolbar = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      
      if (themeToolbar != 0) {
         themeToolbar = ThemeAttributes.resolveStyle(this, themeToolbar);
         
         inactiveIndicatorColor = ThemeAttributes.getSecondaryTextColor(themeToolbar, activeIndicatorColor);
      }
      
      ImageView playIcon = findViewById(R.id.play);
      
      if (playIcon != null) {
         playIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView pauseIcon = findViewById(R.id.pause);
      
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
      }
      
      TextView trackTitleText = findViewById(R.id.track_title);
      
      if (trackTitleText != null) {
         trackTitleText.setTextColor(activeIndicatorColor);
      }
      
      TextView currentTimeText = findViewById(R.id.time_current);
      
      if (currentTimeText != null) {
         currentTimeText.setTextColor(activeIndicatorColor);
      }
      
      ImageView prevIcon = findViewById(R.id.prev);
      
      if (prevIcon != null) {
         prevIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView nextIcon = findViewById(R.id.next);
      
      if (nextIcon != null) {
         nextIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
      
      if (shuffleIcon != null) {
         shuffleIcon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView repeatIcon = findViewById(R.id.indicator_repeat);
      
      if (repeatIcon != null) {
         repeatIcon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
      }
      
      TextView totalTimeText = findViewById(R.id.time_total);
      
      if (totalTimeText != null) {
         totalTimeText.setTextColor(activeIndicatorColor);
      }
   }

   /**
    * Opens the system screen where the user can let this app's package modify system settings;
    * request code 50 brings the outcome to onActivityResult, while declining or cancelling clears
    * the pending action.
    */
   private void requestWriteSettingsPermission(int type, int index) {
      pendingRequestCode = type;
      pendingTrackIndex = index;
      
      String description = getString(R.string.write_settings_permission_request);
      
      showPermissionDialog(description, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.soltevo.aghany_husa"));
                  startActivityForResult(intent, 50);
                  break;
                  
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Refuses in this order: no mounted external storage, no playlist, no item at the index, a live
    * stream, or a ringtone on a device without telephony; otherwise SetRingtoneService gets the
    * item, the playlist folder and the sound type.
    */
   private void setAsRingtone(int index, int ringtoneType) {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, error, Toast.LENGTH_LONG).show();
         
         return;
      }
      
      if (playlist != null) {
         AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
         
         if (item != null) {
            if (item.type.isLiveStream()) {
               String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
               Toast.makeText(this, error, Toast.LENGTH_LONG).show();
               
               return;
            }
            
            if (hasTelephony() || RingtoneManager.TYPE_RINGTONE != ringtoneType) {
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the three RingtoneManager types map to names; any other value throws, so callers pass
    * only those.
    */
   private String getRingtoneTypeName(int type) {
      int typeResId;
      
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            typeResId = R.string.ringtone;
            break;
            
         case RingtoneManager.TYPE_NOTIFICATION:
            typeResId = R.string.notification_sound;
            break;
            
         case RingtoneManager.TYPE_ALARM:
            typeResId = R.string.alarm_sound;
            break;
            
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      
      return getString(typeResId);
   }

   /**
    * statusText is updated even when the view is missing, so the text is saved and restored and
    * reappears once the view exists.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      
      if (trackTitleView == null) {
         trackTitleView = findViewById(R.id.track_title);
      }
      
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void setCurrentTime(String text) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }
      
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTime(String text) {
      if (totalTimeView == null) {
         totalTimeView = findViewById(R.id.time_total);
      }
      
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * The stored name defaults to OFF; valueOf throws if the preference holds a name that is not a
    * RepeatMode. The playlist, service and OFF fallbacks are used only when no preferences object
    * is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getAudioPreferences();
      
      if (prefs != null) {
         String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(value);
      }
      
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      
      return repeatMode;
   }

   /**
    * Applies the mode to the service and the playlist, updates the icon, then persists it with
    * commit, which writes synchronously; the toast appears only for non-empty feedback, so the
    * menu paths that pass null stay silent.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      
      updateRepeatIcon(repeatMode);
      
      SharedPreferences prefs = getAudioPreferences();
      
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      
      if (feedback != null && feedback.length() > 0) {
         showToast(feedback);
      }
   }

   /**
    * Same lookup as getRepeatMode for the shuffle preference, which is stored under PLAYLIST_MODE
    * and defaults to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAudioPreferences();
      
      if (prefs != null) {
         String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(value);
      }
      
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      
      return shuffleMode;
   }

   /**
    * Turning shuffle on reshuffles this playlist and then the service's, skipping the service's
    * when it already has the same order as this one; turning it off only changes the mode fields.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         
         // Shuffle the service's playlist unless it already
         // has the same order as this one.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            boolean shuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
            
            if (shuffle) {
               servicePlaylist.shuffle();
            }
         }
      }
      
      updateShuffleIcon(shuffleMode);
      
      SharedPreferences prefs = getAudioPreferences();
      
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      
      if (feedback != null && feedback.length() > 0) {
         showToast(feedback);
      }
   }

   /**
    * Before Android 6.0 no runtime grant exists for this, so true is returned.
    */
   private boolean canWriteSettings() {
      boolean result;
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      } else {
         result = true;
      }
      
      return result;
   }

   private void showToast(String feedback) {
      if (feedback != null && feedback.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(feedback);
            toast.show();
         }
      }
   }

   /**
    * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts
    * as none.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Without a refresh item yet, the request is remembered in refreshProgress and
    * onCreateOptionsMenu starts the spinner.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
         refreshProgress = false;
      } else {
         refreshProgress = true;
      }
   }

   /**
    * Creates the adapter on first call and otherwise swaps in the current playlist, then scrolls
    * to the position savePlaybackState stored. Autoplay is tried only when the service is bound;
    * otherwise onServiceConnected makes the attempt.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }
      
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
               playlist, R.layout.audio_list_row_audio565269);

         // Associate the adapter with the recycler view
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Scroll to the last saved list position.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);
         
         if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
         }
      }
      
      if (playlist != null && audioService != null) {
         boolean autoPlayConsumed = true;
         
         if (autoPlayTrack >= 0) {
            boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds before ||, so play starts when the service is stopped, or paused on another
            // playlist; for example, paused on this same playlist gives false and the user's
            // paused track is left alone.
            boolean canPlay = audioService.isStopped() || audioService.isPaused() && !playlistSame;
            
            if (canPlay) {
               playTrack(autoPlayTrack);
            }
            
            autoPlayTrack = -1;
         } else if (autoPlayOnStart) {
            boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean canPlay = audioService.isStopped() || audioService.isPaused() && !playlistSame;
            
            if (canPlay) {
               playTrack(0);
            }
         } else {
            autoPlayConsumed = false;
         }
        
         // When neither autoplay request applies, autoPlayOnStart is kept so the connection
         // callback can still try it.
         if (autoPlayConsumed) {
            autoPlayOnStart = false;
         }
      }
   }

   @Override
   public void showTrackInfo(final AudioItem item, final StreamInfo info) {
      trackInfoTask = null;
      trackInfoItem = null;
      
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               
               String shoutcastText;
               
               if (info != null && info != StreamInfo.empty()) {
                  String newLine = System.getProperty("line.separator");

                  if (info.getStreamTitle().length() > 0) {
                     trackTitle = item.title + newLine + newLine + info.getStreamTitle();
                  } else {
                     trackTitle = item.title;
                  }

                  // A status of 0 is shown as offline and any other value as online.
                  int statusResId = info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;

                  shoutcastText = getString(statusResId) + newLine +
                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                     getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                     getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                     getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackTitle = item.title;
                  shoutcastText = "";
               }
               
               trackShoutcast = shoutcastText;
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               
               showDialog(2);
               
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Tag results use the same callback path as lookups started from the info dialog.
    */
   @Override
   public void showTrackTags(AudioItem item, TrackInfo info) {
      new TrackInfoLoadedCallback(this, item).onTrackInfo(info);
   }

   @Override
   public void setLastBadHtml(String url) {
      lastBadHtml = url;
   }

   /**
    * Writes the first fully visible row (0 when none) as listIndex, plus the playlist's player
    * state and current index, into this activity's own preferences; refreshAdapter reads listIndex
    * back.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         
         if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
            firstVisibleItemIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         
         if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
               editor.putInt("listIndex", firstVisibleItemIndex);
               
               // Save the persistent state of this playlist
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               
               editor.commit();
            }
         }
      }
   }

   /**
    * The current index is set before the service gets the playlist, so the service sees the chosen
    * track; the item is taken from the adapter, so refreshAdapter must have created it. Nothing is
    * sent if the item or the service is missing.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      // Get the item from the adapter
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         
         // Add the information required to start
         // playback as an intent extra.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
         startService(intent);
         
         // The title view is looked up again on the next update.
         trackTitleView = null;
         
         // When called before the connection is up, the play intent doubles as the bind intent so
         // the connection callback updates the controls.
         if (!serviceBound) {
            bindPending = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateControls();
         }
      }
   }

   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
      }
      
      refreshProgress = false;
   }

   /**
    * Named preferences shared by anything opening the same name, unlike getPreferences, which is
    * private to this activity and holds the scroll and playback state.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.soltevo.aghany_husa.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The manager's current playlist is replaced with an empty one carrying only the id, modes and
    * owner, and the resource array ids tell the manager what to expand into it; the manager saves
    * the result to the JSON file afterwards.
    */
   private void expandPlaylist() {
      // Let the playlist manager expand the playlist in the background.
      Intent intent = new Intent("com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565269_PlaylistManager.class);
      
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio565269/playlist_1005635_865048_565269";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      
      Audio565269_PlaylistManager.setCurrentPlaylist(builder.build());
      
      intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565269_track_files);
      intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565269_track_titles);
      intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565269_track_descriptions);
      intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565269_track_types);
      
      intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565269_playlist.json");
      intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
      startService(intent);
      
      startRefreshAnimation();
   }

   // Whether the URL differs from the last stream whose status page failed
   private boolean isNewHtml(String url) {
      // True only for a non-null URL that differs from the last failed stream; null gives false.
      boolean result = false;
      
      if (url != null && !url.equals(lastBadHtml)) {
         result = true;
      }
      
      return result;
   }

   private void stopBlinking() {
      // The blinker is stopped only once the time view is known, and the view is made visible
      // again in case the stop came while it was hidden.
      if (blinker != null) {
         if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Each tick shows or hides the current time and flips blinkVisible, giving the paused flash.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * OFF and unknown modes show the plain repeat icon in the inactive colour, ONE_TRACK the
    * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatButton = findViewById(R.id.indicator_repeat);
      
      if (repeatButton != null) {
         switch (repeatMode) {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
               break;
               
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
               break;
               
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
               break;
               
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * SHUFFLE only changes the tint and keeps the drawable already set; the other modes set the
    * shuffle drawable in the inactive colour.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode playMode) {
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      
      if (shuffleButton != null) {
         switch (playMode) {
            case SEQUENTIAL:
               // Use the inactive color to indicate that shuffling is off
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
               break;
               
            case SHUFFLE:
               // Use the active color to indicate that shuffling is on
               shuffleButton.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
               break;
               
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private boolean isPlayingThisPlaylist() {
      // True only when the service is bound, a playlist exists and the service's playlist passes
      // isSamePlaylist with it.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * The pause button is shown only when playback is requested and the service holds this
    * playlist; in every other case the play button is shown.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      isPlaying = isPlaying && isPlayingThisPlaylist();
      
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * The manager saves its static current playlist, so this screen's playlist is placed there
    * before the SAVE request is sent.
    */
   private void savePlaylist() {
      Intent intentSave = new Intent("com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.SAVE", null, this, Audio565269_PlaylistManager.class);
      intentSave.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565269_playlist.json");
      Audio565269_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intentSave);
   }

   private ServiceConnection serviceConnection = new ServiceConnection() {
      // After updating the controls, this reconciles playlists: a service with no or an empty
      // playlist receives this one, and one passing isSamePlaylist replaces this screen's playlist
      // so both share a single instance. Then any pending autoplay runs once and the mode icons
      // are refreshed.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder is expected to be a ServiceBinder whose serviceRef holds the service; the
         // steps below check the result for null.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         
         updateControls();
        
         if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }
      
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // Give the service this playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            } else {
               // Use the service's playlist if it is the same one.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
      
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  
                  if (adapter != null) {
                     ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                  }
               }
            }
            
            // Autoplay runs once after binding. A requested track wins over starting from track 0.
            // As in refreshAdapter, it plays only when the service is stopped, or paused on a
            // different playlist.
            boolean canPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
            // canPlay is computed after any playlist adoption, so isPlayingThisPlaylist reflects
            // the list the service now holds; both autoplay requests are cleared here whether or
            // not play started.
            if (autoPlayTrack >= 0) {
               if (canPlay) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
               if (canPlay) {
                  playTrack(0);
               }
               autoPlayOnStart = false;
            }
         }
        
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      // The cache service is first pointed at the shared cache file and then merges this screen's
      // own cache file into it; that order decides which file the merge goes into.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         cacheService.selectFile("audio_cache.dat");
         cacheService.loadAndMerge("Audio565269_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         // The cache API is dropped when the cache service disconnects.
         cacheApi = null;
      }
   };

   /**
    * The seek bar is looked up on every call. With the service playing this playlist the seek bar
    * takes the track duration as its max and the current position, the labels are filled, and the
    * progress loop starts if playing; otherwise everything is reset to the idle placeholders and
    * the rows are redrawn.
    */
   private void updateControls() {
      seekBar = findViewById(R.id.seekbar);
      
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            // Set the total time text for the currently loaded file
            int duration, position;
            seekBar.setEnabled(true);
            
            if (audioService.isPrepared()) {
               duration = audioService.getDuration();
               seekBar.setMax(duration);
               
               // The title is taken from the service when the view is not cached yet, nothing was
               // shown, or only the placeholder is showing, so an error message already on screen
               // is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               
               position = audioService.getCurrentPosition();
               
               // A position of -1 shows as 0:00, and a duration of -1 likewise shows 0:00 as the
               // total.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               
               duration = audioService.getDuration();
               setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
               
               if (audioService.isPlaying()) {
                  // The updater is posted on the seek bar, so it runs on the UI thread one second
                  // later and keeps itself going from there.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // If the user has started changing the progress, send
                  // the seeking event to the MediaPlayer.
                  if (fromUser) {
                     // Dragging always updates the time label, but seeks the service only when it
                     // holds this playlist.
                     if (audioService != null) {
                        // Seek only if the playlist represents the one
                        // being played, otherwise just update the text.
                        if (isPlayingThisPlaylist()) {
                           audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.format(progress));
                     }
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            
            stopBlinking();
           
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Every second it copies the service position into the seek bar and time label, and reschedules
    * itself only while the service is playing and the seek bar is set; onStop nulls seekBar, which
    * ends the loop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(this, 1000);
               }
            }
         }
      }
   };
}
