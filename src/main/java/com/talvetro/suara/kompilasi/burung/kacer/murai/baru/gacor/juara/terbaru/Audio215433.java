package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

/**
 * The activity serves as the click listener for every control-bar button and, through the adapter
 * created in refreshPlaylistView (which receives this object three times), as both the track click
 * and the track context menu listener.
 */
public class Audio215433 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Ids for the managed dialogs: 3 is the indeterminate progress dialog shown while a lookup
     * runs, and 2 is the result dialog that showTrackInfo opens once the lookup answers.
     */
    static final int DIALOG_SHOWING_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult matches it, and its value lies outside 1 to 3, which are used for runtime
     * permission requests.
     */
    private static final int REQUEST_ANDROID_SYSTEM_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 do double duty: they are the runtime storage permission request codes and, kept
     * in pendingRequestCode, they also pick the ringtone type that setRingtone applies once
     * permission is granted.
     */
    private static final int REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group, while the menu item id
     * carries the track's position in the playlist, as every menu.add call below passes the
     * position as the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_SKIP_TO_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE_FILE = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed to loadPlaylist so the playlist
     * manager may reuse a saved playlist up to one day old.
     */
    private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;

    private static boolean initialState = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker =
            new AndromoActivity.ParentActivityChecker();
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it can still be null
     * afterwards because the binder's reference may yield null, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a successful cache connection and onStop or a dropped connection; onStart binds
     * the cache only while it is false.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCache;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once per cache connection and cancelled in onStop, so a sync does not keep touching
     * the activity after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, read by onPrepareDialog to show or hide
     * each section, and round-tripped through the saved instance state so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is wanted or running; onCreate treats a restored non-null
     * value as a reason to reopen the dialog flow, and onPrepareDialog starts the lookup for it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, kept so it can be cancelled from the progress dialog's cancel
     * listener or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last stream whose lookup reported failure; shouldFetchStreamInfo
     * compares against it and it is saved with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist is managed by Audio215433_PlaylistManager; decides whether onStop
     * saves it and whether onRestart reloads or expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once the service and playlist are both ready; onCreate sets it false
     * and the connection callback and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only when needRefreshAction kept it in the menu; null
     * otherwise, which makes showRefreshProgress defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then, and it is also carried through the saved instance state.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while the track info result dialog is meant to be open; its OK and cancel handlers
     * clear it, and onSaveInstanceState reads it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it may be swapped for the service's own instance when both
     * describe the same list, so the screen and the player then share one object and its current
     * index.
     */
    private Playlist playlist;
    private CacheUpdater cacheUpdater;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no title chosen yet; onCreate fills it from AppTitle.getDefaultIndex, and it picks
     * the app title used in share messages when no track text is available.
     */
    int appTitleIndex = -1;
    /**
     * -1 means no ringtone request is pending; these two fields carry the request type and track
     * position across the permission dialogs and the round trip to the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private DownloadMode downloadMode = DownloadMode.STREAM;
    /**
     * Created lazily and reused, so a new announcement replaces the text of the same toast instead
     * of queueing another one.
     */
    private Toast announcementToast = null;
    /**
     * ARGB white with alpha 0xDF as a starting value; applyControlColors replaces both colours
     * from the toolbar theme or the swatch text colour.
     */
    private int controlColor = 0xDFFFFFFF;
    private int inactiveControlColor = 0xDFFFFFFF;
    /**
     * audioServiceBinding is set when a bind is requested and cleared only in onStop, so together
     * with audioServiceBound it stops onStart and playTrack from binding twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches that gate which context menu entries appear and whether the options menu
     * keeps its share action; all start true and nothing here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean trackShareEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Toggled by each blinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean currentTimeVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; track info results are posted through it before dialogs are touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent, -1 for none; consumed once either by the
     * service connection or by refreshPlaylistView, whichever has both the service and the
     * playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the bound AudioService becomes available: it refreshes the controls, reconciles
     * the two playlists and performs a pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands back a ServiceBinder whose serviceRef yields the AudioService
            // instance; the result may be null, so the code below tests it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // Refreshed before the playlists are reconciled, so the bar reflects the service's
            // current track as soon as the connection arrives.
            updateSeekBar();
            // Reconnecting to a service paused on this list restarts the blinking elapsed time
            // that a pause normally triggers.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list as ours replaces our
                // instance, so screen and player share one index; one holding a different list is
                // left alone, and only an empty or missing one receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Both branches clear the saved resume position and the resume flag, so
                        // playback started after this connection begins from the track start.
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An explicit AutoPlayTrack index wins over the first-track flag; both are cleared
                // afterwards so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Indicators are redrawn after the swap because getPlaylistMode and getRepeatMode may
            // fall back on the playlist that was just adopted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy,
            // so code that tests it for null can still reach the old instance.
            audioServiceBound = false;
        }
    };
    /**
     * Runs when the cache service becomes available: it switches the service to the shared cache
     * database, merges any per-screen cache file into it and starts a CacheSyncTask.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // Opens the shared audio_cache.dat database. A different file already open is saved
            // first. The same file already open is left as is.
            String sharedCacheFilename = AudioCacheMap.SHARED_CACHE_FILENAME;
            // switchTo receives true only when a cache is open but has no key; a keyed cache other
            // than the shared one is saved under its own key before switching with false.
            if (audioCache.currentCache != null) {
                if (!sharedCacheFilename.equals(audioCache.currentKey)) {
                    if (audioCache.currentKey == null || audioCache.currentKey.length() <= 0) {
                        audioCache.switchTo(sharedCacheFilename, true);
                    } else {
                        audioCache.save(audioCache.currentKey);
                        audioCache.switchTo(sharedCacheFilename, false);
                    }
                }
            } else {
                audioCache.switchTo(sharedCacheFilename, false);
            }
            // A per-screen cache file that the service does not report as missing, and that is not
            // the one in use, is handed to AudioCacheLoader with MERGE_AND_DELETE set so its
            // entries join the shared cache.
            String activityCacheFilename = "Audio215433_cache.dat";
            if (!AudioCacheService.isNotFound(audioCache, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCache.currentKey)) {
                Intent intent = new Intent(audioCache, AudioCacheLoader.class);
                intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.MERGE_AND_DELETE", true);
                audioCache.startService(intent);
            }
            // A new sync task per connection; the field lets onStop cancel it, and the activity is
            // set before execute because doInBackground reads everything through that field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio215433.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // Dropping the connection discards the cache updater along with the bound flag.
            cacheUpdater = null;
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTime, so the tick does nothing until the
            // elapsed-time view has been found once.
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    /**
     * Polls the player once per second while it is playing; it reposts itself only while isPlaying
     * is true, so the loop ends on pause or stop and updateSeekBar posts it again when playback
     * resumes.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Dispatches the control-bar buttons by view id; null views and ids not listed here are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's playlist to the service, resets the resume position
                    // and starts the service's play action on the playlist's current index, or
                    // index 0 when no playlist exists yet.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int i = 0;
                    if (playlist != null) {
                        i = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TRACK_INDEX", i);
                    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop send the service's own action strings back to the service;
                // nothing happens while no service reference is held.
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // If the adapted file is currently playing/paused, send
                // an intent directly to the AudioService
                if (isCurrentPlaylistPlaying()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);

                    // Otherwise just move the playlist back one track
                } else if (playlist != null) {
                    // With the player busy on another list or idle, Previous and Next only move
                    // this list's selection and redraw it; no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a short announcement of
                // the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; for example a press while
                // ONE_TRACK is active selects ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215433_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so the base class implementation of this hook is not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache database with the files on storage and with the player's state for
     * every track in the playlist, off the main thread; onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio215433 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean; the list is redrawn only when that is true,
            // the task was not cancelled and the list view still exists.
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedItems = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCache != null) {
                // Storage counts as available when mounted read-write or read-only, since the
                // checks only need to see whether cached files exist.
                String storageState = Environment.getExternalStorageState();
                boolean externalStorageAvailable = false;
                if (Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    externalStorageAvailable = true;
                }
                boolean connected = NetworkUtil.isConnected();

                // With a service reference the pass also fixes playback statuses; without one it
                // only reconciles download flags against the files.
                if (activity.audioService != null) {
                    // currentlyPlaying only means the service holds this same list; whether it is
                    // actually playing is checked per track below.
                    boolean currentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (currentlyPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int totalItems = activity.playlist.size();

                    for (int i = 0; i < totalItems && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = false;
                            // Track identity is decided by normalised URIs compared ignoring case;
                            // if either URI is null the track is not treated as current.
                            if (currentTrack != null && track.uri != null && currentTrack.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentTrack.uri));
                            }
                            if (activity.audioCache.hasEntry(uri)) {
                                CacheItem item = activity.audioCache.getItem(uri);
                                // A track flagged as downloaded whose file is gone, or whose
                                // storage is unavailable, loses the flag; for example a file
                                // deleted outside the app makes its row show as not downloaded
                                // after the next sync.
                                if (item.downloaded) {
                                    if (!(externalStorageAvailable && activity.cachedFileExists(item.filename))) {
                                        activity.audioCache.setFlag(uri, false);
                                        changedItems = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.cachedFileExists(item.filename)) {
                                        activity.audioCache.setFlag(uri, true);
                                    } else {
                                        activity.audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changedItems = true;
                                }

                                // The status is the one held by the item read at the top of this
                                // entry.
                                CacheItem.CacheStatus status = item.status;
                                // Queued downloads are restarted only while a network connection
                                // exists, and only for downloadable tracks that are not streams.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.audioCache.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!currentlyPlaying || !isCurrentTrack)) {
                                    activity.audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changedItems = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state skips the
                            // track without marking a change.
                            if (currentlyPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changedItems = true;
                            }
                        }
                    }
                } else {
                    // Same download reconciliation as above, without the playback status updates,
                    // for when no service reference is held; tracks that are consistent are
                    // skipped with continue.
                    int totalItems = activity.playlist.size();
                    for (int i = 0; i < totalItems && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCache.hasEntry(uri)) {
                                CacheItem item = activity.audioCache.getItem(uri);
                                if (item.downloaded) {
                                    if (externalStorageAvailable && activity.cachedFileExists(item.filename)) {
                                        continue;
                                    }
                                    activity.audioCache.setFlag(uri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && activity.cachedFileExists(item.filename)) {
                                        activity.audioCache.setFlag(uri, true);
                                    } else {
                                        activity.audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changedItems = true;
                            }
                        }
                    }
                }
            }

            return changedItems;
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded lists replace the current one, a failed
     * load triggers an expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Need to prepare to restore state if needed after the new
                // Playlist is loaded
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap so the loaded playlist keeps the user's current
                // repeat and shuffle choices rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio215433_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // The service's copy is synced first so its current track stays selected, then
                    // the list and indicators are redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The freshly loaded playlist is handed back to the manager and saved.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to rebuilding the playlist from the
                // resources.
                expandPlaylist();
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, except that the manager has already
                // saved the expansion and the refresh spinner is stopped even when no playlist
                // came back.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio215433_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // only ERROR_EXPANDING has a visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service's playlist is this list, so playback
            // started from another list does not change these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.STATE");
                intent.getIntExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // blinking and resets the elapsed time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears progress and the status line, but leaves the no-track text in
                    // place if that is what is shown.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                        }
                        break;

                    // Playing goes through updateSeekBar, which also restarts the once-per-second
                    // progress polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused swaps back to the play button and starts the blinking elapsed
                        // time that marks the paused state.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so each row's playing indicator
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast moves the bar and the elapsed time
                // together.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text; a non-empty text arriving while the
                // player is stopped becomes blank, unless the status line already shows the
                // no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.ERROR".equals(action)) {
                // Errors reported by the player replace the status line; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra(
                        "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; both branches currently
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved dialog and refresh state, reads a requested auto-play
     * track, and then either builds the playlist at once or leaves it to the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoreShowingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio215433_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout; a stub that yields
        // no view is hidden instead.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View infMusicControls = musicControls.inflate();
            if (infMusicControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout manager is kept in a field because saveListState and restoreListPosition read
        // and move its scroll position.
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(this.layoutManager);

        if (appTitleIndex == -1) {
            appTitleIndex = AppTitle.getDefaultIndex(this);
        }

        // Restores the info dialog state, status line and refresh flags; restoreShowingTrackInfo
        // becomes true when the result dialog was open or a lookup was pending.
        if (savedInstanceState != null) {
            boolean isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreShowingTrackInfo = isShowingTrackInfo;
            showingTrackInfo = isShowingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoreShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A screen recreated after rotation has already played its AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-playing the first track is off for this screen; only an explicit AutoPlayTrack
        // index starts playback.
        autoPlayFirstTrack = false;

        // Skipped when the manager is already loading this playlist, since its broadcast will
        // deliver the result.
        if (!Audio215433_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // An expandable playlist is loaded from the saved file, accepting a copy up to a
                // day old, or passing 0 instead when a track info dialog is being restored.
                loadPlaylist(restoreShowingTrackInfo ? 0 : MILLISECS_PER_DAY);
            } else {
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio215433/playlist_1";
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;

                Resources resources = getResources();
                // Four parallel arrays: entry i of each gives track i's URI, title, description
                // and type name.
                String[] trackFiles = resources.getStringArray(R.array.Audio215433_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio215433_track_titles);
                String[] trackDescriptions =
                        resources.getStringArray(R.array.Audio215433_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio215433_track_types);

                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;

                buildTracks:
                {
                    // If any array is missing or their lengths differ, no items are built but the
                    // builder is still stamped and marked COMPLETE; for example lengths 10, 10, 9
                    // and 10 yield a playlist with a null item list.
                    if (trackFiles != null &&
                            trackTitles != null &&
                            trackDescriptions != null &&
                            trackTypes != null &&
                            trackFiles.length == trackTitles.length &&
                            trackFiles.length == trackDescriptions.length &&
                            trackFiles.length == trackTypes.length) {
                        playlistBuilder.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0, iMax = trackFiles.length; i < iMax; i++) {
                            // A cancelled build leaves the playlist incomplete
                            if (playlistBuilder.state ==
                                    Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break buildTracks;
                            }

                            String trackFile = trackFiles[i];
                            // valueOf throws IllegalArgumentException for a type name that is not
                            // an AudioItem.Type constant.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = trackFile;
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem trackItem = itemBuilder.build();
                            playlistBuilder.items.add(trackItem);
                        }
                    }

                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state =
                            Playlist.PlaylistBuilder.BuilderState.COMPLETE;
                }

                // Modes come from getPlaylistMode and getRepeatMode so the stored user choices
                // apply, and the id is this class's name.
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.playlistMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading, a fresh start recomputes the expandable flags that a
            // recreated screen already restored from its bundle, and an expansion in progress
            // shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            if (Audio215433_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyControlColors to take the colour from the toolbar theme instead of a
        // supplied text colour.
        applyControlColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, leaving the control bar background untouched; the
        // text colour is applied either way.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyControlColors(textColor);
    }

    /**
     * Picks the active colour from the given text colour, or from the toolbar theme's primary
     * colour when it is -1, derives the inactive colour from the theme's secondary colour, and
     * tints the controls; shuffle and repeat start inactive until the mode indicators recolour
     * them.
     */
    private void applyControlColors(int textColor) {
        if (textColor == -1) {
            int toolbarId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarId));
            }
        } else {
            controlColor = textColor;
        }
        inactiveControlColor = controlColor;
        int toolbarId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            inactiveControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarId), controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView elapsedTime = (TextView) findViewById(R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(controlColor);
        }
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and the cache service, registers the three local receivers and refreshes
     * the seek bar; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        downloadMode = PodcastPreferences.getDownloadMode(this);

        // The binding flag stays set until onStop, so a second onStart or a playTrack call before
        // the connection arrives does not bind again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when their field is null; onStop unregisters
        // them and nulls the fields, so each start/stop cycle registers them exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.STATE_CHANGED");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        // Uses whatever service reference is held at this point; the connection callback refreshes
        // the bar again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For managed playlists, a returning screen repeats the manager's last step: an EXPANDED
        // status expands again and a SAVED status reloads the file with the one-day limit.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio215433_PlaylistManager.readStatus(
                    this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and the current track so a new instance can scroll back to the
        // same place.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves a managed playlist unless the manager is already writing one, so two saves do not
        // overlap.
        if (playlistIsExpandable) {
            if (!Audio215433_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the running sync; the loop in doInBackground also checks
            // isCancelled between tracks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one the service dropped, is ended too.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find them again; nulling trackTitleView
        // also makes updateSeekBar refresh the now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending lookup so its callbacks do not act on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object custom = super.onRetainCustomNonConfigurationInstance();
        retainingInstance = true;
        return custom;
    }

    /**
     * Stores the info dialog state, refresh flags and status line; onCreate reads the same keys
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read from the live dialog while the result dialog is showing;
        // otherwise the value saved earlier is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the four array resources and save it as
     * Audio215433_playlist.json; the spinner stays on until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio215433_PlaylistManager.class);

        // The manager is seeded with an item-less playlist carrying this screen's name, modes and
        // id, which the expansion is expected to fill.
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio215433/playlist_1";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio215433_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio215433_track_files);
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio215433_track_titles);
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio215433_track_descriptions);
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio215433_track_types);
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME",
                "Audio215433_playlist.json");
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and performs a pending auto-play once a service is
     * known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist so the list keeps its
        // view state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the position saved by saveListState.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when the player is stopped, or paused on another list, so
                // a track paused on this list is not replaced; the request is cleared whether or
                // not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }

                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the playlist even without a service; playback starts only if the
     * adapter has an item at that position and a service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            // The play intent carries the track index; the service is started with it so it runs
            // even if the bind below has not completed yet.
            intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes updateSeekBar refresh the status line with the new
            // track's now-playing text.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and the connection callback
            // refreshes the controls; when bound, the seek bar is refreshed right away.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file that stores REPEAT_MODE and PLAYLIST_MODE by enum name; it is
        // separate from the activity's own preferences used for the list position.
        return getSharedPreferences("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores the name
     * with a synchronous commit and shows the announcement when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showAnnouncement(announcement);
        }
    }

    /**
     * Applies the mode to both playlists, reshuffling on SHUFFLE, then stores it and redraws the
     * indicator.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String announcement) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean retainedCurrentTracks = false;
                if (playlist != null) {
                    // The service reuses the screen's shuffle order when the sizes match or it has
                    // no items, so both play in the same order; for example orders of 12 and 12
                    // items are shared, while 12 against 15 makes the service shuffle on its own.
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() ==
                                            servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(
                                playlist.shuffleOrder);
                        retainedCurrentTracks = true;
                    }
                }
                if (!retainedCurrentTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            showAnnouncement(announcement);
        }
    }

    /**
     * loadRepeatMode yields OFF when nothing is stored and returns null only without a preferences
     * object, so the playlist and service fallbacks are reached only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = loadPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode loadPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistMode
            // constant.
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeName);
        }
        return playlistMode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, defaulting to the top of the list when no listIndex
        // is stored.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no item is fully visible, for example when one row is taller than the
            // screen; the top of the list is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current index are stored too, under playerState and
                    // currentTrack.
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
     * Keeps the share action as an always-visible icon when sharing is on, and keeps the refresh
     * action only for playlists that need it, starting a spinner that was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes, each read
        // fresh from preferences.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                int id = R.id.shuffle_mode_on;
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their entries; any other mode checks the off
                // entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; entries not marked processed are passed on to the base class as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;

        switch (menuItem.getItemId()) {

            case R.id.goto_current_track:
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion so the refreshed list can scroll
                // back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // The shuffle entries leave processed false, so the base class also sees them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Builds the share text from the player's now-playing text and the current item's
            // shareable URI, falling back to the playlist's current item, then to the app title.
            case R.id.share: {
                String shareMessage = "";
                // For example, now-playing text "X" and a shareable URI u give the listening_to
                // text for X followed by a space and u; the no-track text is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String stationName = audioService.getNowPlayingText();
                    if (stationName != null &&
                            stationName.length() > 0 &&
                            !stationName.equals(
                                    getString(
                                            R.string.no_track))) {
                        shareMessage = getString(
                                R.string.listening_to,
                                stationName);
                    }
                    AudioItem currentSong = audioService.getCurrentItem();
                    if (currentSong != null && currentSong.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentSong.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = getShareMessage(playlist.getCurrentItem());
                }

                // With nothing else to share, the app title chosen by appTitleIndex fills the
                // listening_to text.
                if (shareMessage.length() == 0) {
                    String title = AppTitle.getTitle(this,
                            appTitleIndex);
                    shareMessage = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                processed = true;
                break;
            }

            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(menuItem);
        }

        return processed;
    }

    /**
     * True when the service holds the same list as this screen, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentlyPlayingPlaylist = false;
        if (audioService != null && playlist != null) {
            isCurrentlyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrentlyPlayingPlaylist;
    }

    /**
     * Builds a track's context menu; an invalid position yields an empty menu, and a null item
     * still gets the ringtone, sound and share entries under a generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Every entry's item id is the track position, which onContextItemSelected
                    // reads back.
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices that report telephony.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (trackShareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
                if (item != null) {
                    // The cache and playback entries, each where its handler acts for this track.
                    boolean onThisList = isCurrentPlaylistPlaying();
                    // For example, while this list plays track 2, the menu for track 5 offers
                    // skip-to, and the menu for track 2 offers pause, stop and reset position
                    // instead of play.
                    boolean current = onThisList && playlist.isCurrentIndex(position);
                    boolean stored = audioCache != null && audioCache.isStored(item.uri);
                    CacheItem.CacheStatus cacheStatus = audioCache != null
                            ? audioCache.getItem(item.uri).status : CacheItem.CacheStatus.NONE;
                    boolean downloading = cacheStatus == CacheItem.CacheStatus.QUEUED
                            || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                    // Download entries appear for downloadable, non-stream tracks that are neither
                    // stored nor already queued or downloading.
                    if (item.isDownloadable() && !item.type.isStream() && !stored && !downloading) {
                        menu.add(MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY, position, 0,
                                R.string.audio_context_menu_download_and_play);
                        menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        menu.add(MENU_GROUP_CACHE_CANCEL, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    if (audioService != null) {
                        boolean playing = audioService.isPlaying();
                        // Skip-to replaces play when this list is playing another track; play is
                        // offered unless this very track is playing.
                        if (onThisList && playing && !current) {
                            menu.add(MENU_GROUP_SKIP_TO_TRACK, position, 0,
                                    R.string.audio_context_menu_skip_to);
                        } else if (!(current && playing)) {
                            menu.add(MENU_GROUP_PLAY_TRACK, position, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (current && playing) {
                            menu.add(MENU_GROUP_PAUSE_TRACK, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (current && !audioService.isStopped()) {
                            menu.add(MENU_GROUP_STOP_TRACK, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        // Reset position is offered for the current track or any track with a
                        // cache entry, since both keep a resume position.
                        if (current || (audioCache != null && audioCache.hasEntry(item.uri))) {
                            menu.add(MENU_GROUP_RESET_TRACK_POSITION, position, 0,
                                    R.string.audio_context_menu_reset_position);
                        }
                    }
                    if (stored) {
                        menu.add(MENU_GROUP_DELETE_CACHE_FILE, position, 0,
                                R.string.audio_context_menu_delete_cached_file);
                    }
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by group, using the item id as the track position; -1 ids
     * and unknown groups go to the base class, handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuPosition = menuItem.getItemId();
        if (menuPosition != -1) {
            switch (menuItem.getGroupId()) {

                case MENU_GROUP_TRACK_INFO:
                    // Records the track and opens the progress dialog; onPrepareDialog then starts
                    // the lookup for it.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuPosition);
                        if (track != null) {
                            gettingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Writing system sound settings needs the write-settings grant first;
                        // without it the user is sent to the system screen, and the storage
                        // permission is asked afterwards.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    menuPosition);
                        } else {
                            requestWriteSettings(REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    menuPosition);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                    menuPosition);
                        } else {
                            requestWriteSettings(REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                    menuPosition);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
                                    menuPosition);
                        } else {
                            requestWriteSettings(REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
                                    menuPosition);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (trackShareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuPosition);
                            if (item != null) {
                                String shareMessage = getShareMessage(item);

                                // getShareMessage wraps its text in listening_to; the app title is
                                // used if the result is empty.
                                if (shareMessage.length() == 0) {
                                    String title = AppTitle.getTitle(this, appTitleIndex);
                                    shareMessage = getString(R.string.listening_to, title);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Starts a download that plays the track when it finishes, passing the cache
                // service a pending intent that starts AudioService's PLAY action on this track.
                case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(menuPosition);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        // Each pending intent gets its own code from RequestCodes.next(), since
                        // pending intents with equal intents and codes are treated as one and
                        // would replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TRACK_INDEX",
                                menuPosition);
                        playIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio215433_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TITLE",
                                    title);
                        }
                        // A second pending intent lets the player reload Audio215433_playlist.json
                        // through the playlist manager, so it can rebuild this list when the
                        // autoplay intent fires.
                        Intent loadIntent = Audio215433_PlaylistManager.createLoadIntent(this,
                                "Audio215433_playlist.json");
                        playIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache bound the download is started directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with the
                            // autoplay intent attached.
                            if (audioCache != null) {
                                audioCache.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case MENU_GROUP_CACHE_DOWNLOAD: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(menuPosition);
                    if (item != null) {
                        // Plain downloads are limited to downloadable, non-stream tracks; the
                        // bound cache is called directly, else a DOWNLOAD intent with AUTOPLAY
                        // false is sent.
                        if (item.isDownloadable()) {
                            if (!item.type.isStream()) {
                                if (audioCache != null) {
                                    audioCache.download(item.uri);
                                } else {
                                    Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_CACHE_CANCEL: {
                    if (playlist == null || audioCache == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(menuPosition);
                    if (item != null) {
                        String uri = item.uri;
                        // The cancel request is sent only while the status is still QUEUED or
                        // DOWNLOADING, carrying the URI, the current time and the cache file name
                        // to FileDownloader.
                        if (audioCache.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = audioCache.currentCache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.action.CANCEL",
                                        null,
                                        audioCache.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI",
                                        uri);
                                intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUDIO_CACHE_FILENAME",
                                        audioCache.currentKey);
                                audioCache.startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Play and skip-to both restart playback at the chosen track through playTrack.
                case MENU_GROUP_PLAY_TRACK:
                    playTrack(menuPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_SKIP_TO_TRACK:
                    playTrack(menuPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE_TRACK:
                    // Pause and stop act only if this list is still the service's and the position
                    // is still its current track, so a menu opened before the player moved on does
                    // nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_RESET_TRACK_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean resetTrack = false;
                        // For the current track the player also seeks to 0; for any other track
                        // only the cache's stored progress is reset, which needs a bound cache.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(menuPosition), 0);
                            }
                            resetTrack = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(menuPosition), 0);
                            resetTrack = true;
                        }

                        if (resetTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_DELETE_CACHE_FILE: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(menuPosition);
                    if (item != null) {
                        // The cached file is removed directly through the bound cache, or through
                        // a DELETE intent when it is not bound.
                        if (audioCache != null) {
                            audioCache.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the request, then either asks for the storage permission and returns, leaving
     * onRequestPermissionsResult to continue, or applies the sound at once when permission is
     * already granted; pending values are cleared afterwards.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the platform advises an explanation, a dialog explains first and only its OK
            // button requests the permission; the cancel button and dismissing the dialog clear
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio215433.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        // The request code selects the ringtone type: 1 ringtone, 2 notification sound, 3 alarm
        // sound.
        switch (requestCode) {
            case REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this);

        dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Applies the sound for the pending track when the first result is a grant; an empty result
     * array, as delivered when the request was interrupted, does nothing, and the pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_REQUIRED_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Explains the write-settings need, then opens the system's manage-write-settings screen for
     * this package; onActivityResult resumes the flow with code 50.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru"));
                                startActivityForResult(intent, REQUEST_ANDROID_SYSTEM_PERMISSION_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // The write-settings grant exists only from Android 6.0 (API 23); older versions treat it
        // as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called from lookup callbacks; the task and item are cleared at once, and the dialog work is
     * posted to the handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ResolvedTrack track) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so a later lookup builds
                    // it anew through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);

                    shouldFetchStreamInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends a track info lookup: its task and item are cleared and the info dialog opens at its top.
     */
    static void resetTrackInfo(Audio215433 activity) {
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * An empty info title becomes the no-title text.
     */
    static void updateTitle(Audio215433 activity) {
        if (activity.trackInfoTitle == null || activity.trackInfoTitle.length() == 0) {
            activity.trackInfoTitle = activity.getString(R.string.track_has_no_title);
        }
    }

    /**
     * Redraws the track list.
     */
    static void refreshViews(Audio215433 activity) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // A stream whose stats page already failed is not queried again
    private boolean shouldFetchStreamInfo(String streamUrl) {
        // A null URL is not fetched; for example, after a failure on u1 recorded in lastBad7Html,
        // a second lookup of u1 returns false while u2 returns true.
        boolean shouldFetch = false;

        if (streamUrl != null) {
            shouldFetch =
                    !streamUrl.equals(lastBad7Html);
        }

        return shouldFetch;
    }

    /**
     * Builds the two managed dialogs; the result dialog's inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = trackInfoBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear showingTrackInfo, so a recreated screen
                                // does not reopen the result dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog; with no running task, it stays as the platform leaves it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing, including after recreation: it fills the result dialog from the
     * trackInfo fields, or starts the lookup for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                // Each section's heading, divider and text are shown only when its value is
                // non-empty; for example an empty artist hides all three artist views.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can be reached.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Starts a lookup when the progress dialog is prepared, which also restarts it
                // after recreation, because onCreate restores gettingTrackInfoItem.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    // Streams are resolved online unless the same URL failed last time; a failure
                    // records the URL and still shows the dialog with empty details.
                    if (audioItem.type.isStream()) {
                        if (shouldFetchStreamInfo(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;

                            Response<String, ResolvedTrack> streamResponse =
                                    new Response<String, ResolvedTrack>() {
                                        @Override
                                        public final void onSuccess(String url, ResolvedTrack resolvedTrack) {
                                            showTrackInfo(audioItem, resolvedTrack);
                                        }

                                        @Override
                                        public final void onFailure(String url, ResolvedTrack resolvedTrack) {
                                            lastBad7Html = url;
                                            showTrackInfo(audioItem, ResolvedTrack.empty());
                                        }
                                    };

                            ResolveStreamAsyncTask task = new ResolveStreamAsyncTask(streamResponse);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ResolvedTrack.empty());
                        }
                    } else {
                        this.gettingTrackInfoItem = audioItem;

                        Response<String, ResolvedTrack> response = new Response<String, ResolvedTrack>() {
                            @Override
                            public final void onSuccess(String url, ResolvedTrack resolvedTrack) {
                                showTrackInfo(audioItem, resolvedTrack);
                            }

                            @Override
                            public final void onFailure(String url, ResolvedTrack resolvedTrack) {
                                showTrackInfo(audioItem, ResolvedTrack.empty());
                            }
                        };
                        // Packaged assets are read from an asset file descriptor; other tracks go
                        // through GetMPDataAsyncTask with their URI.
                        if (audioItem.isAsset()) {
                            InputStreamLoaderAsyncTask streamTask = new InputStreamLoaderAsyncTask(response);
                            trackInfoTask = streamTask;

                            try {
                                String path = audioItem.uri;

                                // Asset paths are relative to the playlist folder. For example,
                                // folder "a" and uri "b.mp3" open "a/b.mp3". An empty or null
                                // folder, or a list not loaded again yet after a rotation, uses
                                // the uri as is.
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (null != assetPath && !"".equals(assetPath)) {
                                    path = assetPath + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                streamTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // A missing asset still ends the flow: the pending state is
                                // cleared and an empty result is shown from the handler.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, ResolvedTrack.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            GetMPDataAsyncTask mpDataTask = new GetMPDataAsyncTask(response);
                            trackInfoTask = mpDataTask;
                            mpDataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the progress dialog is removed from the handler and
                    // the pending state is cleared.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed and a request is pending, the
        // flow continues with the storage permission; otherwise the request is dropped.
        if (requestCode == REQUEST_ANDROID_SYSTEM_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that storage is mounted read-write, a playlist exists, the position is
     * valid, the track is not a stream and, for ringtones, that the device has telephony, then
     * hands the item, the playlist folder and the type to SetRingtoneService; each failed check
     * shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the readable name used in the failure toasts; any type other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable for setting
     * sounds.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the share text from the title with album, artist and year in brackets, then the URI
     * if shareable; for example title T, album A, year Y and no artist give "T (A, Y)"; without a
     * title the URI alone is used, and the result is wrapped in listening_to.
     */
    private String getShareMessage(AudioItem item) {
        String metadataString = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String audioAlbum = item.album;
                String audioArtist = item.artist;
                String audioYear = item.year;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    audioTitle += " (";
                    if (hasAlbum) {
                        audioTitle += audioAlbum;
                        if (hasArtist) {
                            audioTitle += ", " + audioArtist;
                        }
                        if (hasYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (hasArtist) {
                        audioTitle += audioArtist;
                        if (hasYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (hasYear) {
                        audioTitle += audioYear;
                    }
                    audioTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += item.uri;
                }
                metadataString = audioTitle;
            } else {
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    metadataString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, metadataString);
    }

    private void setCurrentTime(String time) {
        // Views are looked up on first use and kept in their fields; setTotalTime and
        // setStatusText follow the same pattern.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when no title view exists yet, so it is still saved with the
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stopping the blink leaves the elapsed time visible; nothing happens before the time view has
     * been found.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            // The running flag prevents posting a second chain of ticks; the first tick runs after
            // one interval.
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.interval);
                timeBlinker.running = true;
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void showAnnouncement(String announcement) {
        if (announcement != null && announcement.length() > 0) {
            if (announcementToast == null) {
                announcementToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (announcementToast != null) {
                announcementToast.setText(announcement);
                announcementToast.show();
            }
        }
    }

    /**
     * The pause button shows only while playing from this list; exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) {
            if (isCurrentPlaylistPlaying()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(
                            getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            inactiveControlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            inactiveControlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (playlistMode) {
                // Shuffle only recolours the existing icon; sequential also resets the icon before
                // applying the inactive colour.
                case SHUFFLE:
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        // Both modes are read through the preferences-first getters.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Collapses the refresh action view and cancels any deferred start of the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Without the refresh item yet, the request is deferred, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Looks up the seek bar again on every call, since onStop drops it, then either syncs it to
     * the player for this list or resets the whole control bar to the no-track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's range is the track duration, so progress values are playback positions
                // in the player's units.
                seekBar.setMax(audioService.getDuration());
                // The status line is refreshed when the title view was dropped, or when it is
                // unset or shows the no-track text, so a newer status is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormat.format(total));
                } else {
                    setTotalTime("0:00");
                }

                // The polling loop is started only while playing; updateProgressRunnable stops
                // reposting when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(updateProgressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener is set on each call; it reacts only to user drags and seeks the
            // player only while this list is still the service's.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormat.format(position));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            // The list is redrawn so row indicators drop any playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio215433_playlist.json, accepting a saved copy no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.action.LOAD",
                null, this, Audio215433_PlaylistManager.class);
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME",
                "Audio215433_playlist.json");
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.action.SAVE",
                null, this, Audio215433_PlaylistManager.class);
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME",
                "Audio215433_playlist.json");
        // The manager saves the playlist it holds as current, so this list is published to it
        // before the SAVE request is sent.
        Audio215433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean cachedFileExists(String filename) {
        // False without a bound cache or a file name; otherwise the file is looked up under the
        // cache service's cache path.
        return audioCache != null && filename != null && filename.length() > 0
                && new File(audioCache.getCachePath(), filename).exists();
    }

    private void setTrackInfo(AudioItem audioItem, ResolvedTrack track) {
        // A real result is compared by reference with ResolvedTrack.empty(); for example title
        // "Radio" and resolved title "Song" give "Radio", two line breaks, then "Song".
        if (track != null && track != ResolvedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            if (track.getTitle().length() > 0) {
                trackInfoTitle = audioItem.title +
                        newline +
                        newline +
                        track.getTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // The stream block has five lines: online or offline (any non-zero streamStatus counts
            // as online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = getString(track.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            track.currentListeners,
                            track.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners,
                            track.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners,
                            track.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate,
                            track.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; otherwise the service receives the new
        // playlist, with the index and player state carried over when its old list is the same
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Compared is the playlist field, which the receiver callers have already set to
                // newPlaylist; the same instance, or equal values in every listed field, skips the
                // index search.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = (Playlist) current;
                        if (!ObjectUtils.equal(servicePlaylist.name, other.name)
                                || !ObjectUtils.equal(servicePlaylist.id, other.id)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, other.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.playlistMode, other.playlistMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, other.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, other.source)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service holding a different list keeps it, and the method returns without
                    // handing over the new playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the new list is searched by item equality, then by URI
                    // ignoring case, for example finding "a.mp3" at index 4.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that matched no item (-1) leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so the new playlist reports the same playing,
                // paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
}
