/*
 * Keeps one active audio cache map (currentCache, named by currentKey) and drives four helper
 * services around it: FileDownloader fetches audio files, AudioCacheSaver and AudioCacheLoader
 * write and read whole cache files, and AudioCacheUpdater records downloads that finish for a
 * cache that is no longer active. Each helper reports back through local broadcasts, which four
 * inner receivers turn into item status changes, foreground notification updates and re-broadcast
 * AudioCache events for the UI. Shared state ties this together: pendingDownloads and
 * activeDownloads decide when foreground mode ends, savingFilename and loadingFilename block
 * duplicate saves and loads, and pendingLoad waits for a running save to end. changedTime against
 * savedTime marks unsaved changes, and the static cacheMaps registry passes maps between this
 * service and the saver and loader by filename.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public accessor below delegates to currentCache and returns a default when it is null,
 * which is the case after onDestroy has run.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
  /**
   * Handles FileDownloader results; a result counts when its AUDIO_CACHE_FILENAME extra equals
   * currentKey, or when its URI is already an entry in the current map.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Whether the result belongs to the currently active cache
      boolean forCurrent = false;
      String cachefile = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUDIO_CACHE_FILENAME");
      // Example: a download started while currentKey was "a" still carries "a"; if the service has
      // since switched to "b", forCurrent is false and only the contains checks below can match
      // it.
      if (cachefile != null && cachefile.equals(currentKey)) forCurrent = true;

      if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // Downloading
        String downloaded = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI");
        if (downloaded != null && downloaded.length() > 0) {
          // The contains check lets a download started for another cache file still update an
          // entry that also exists in the active map.
          if (forCurrent || currentCache.contains(downloaded)) {
            String to = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH");
            // Update status
            currentCache.setStatus(downloaded, CacheItem.CacheStatus.DOWNLOADING);
            // Busy downloading this file now
            addPending(downloaded);
            // Pass message along
            sendDownloading(downloaded, to);
          }
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // Downloaded
        String downloaded = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI");
        if (downloaded != null && downloaded.length() > 0) {
          // notify is decided below before removePending, because isPending no longer reports the
          // key once it is removed; finishDownload runs last so DOWNLOADED is broadcast before any
          // auto-save and the end of foreground mode.
          boolean notify = false;
          if (forCurrent || currentCache.contains(downloaded)) {
            String to = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH");
            // Update status
            currentCache.setFlag(downloaded, true);
            currentCache.setStatus(downloaded, CacheItem.CacheStatus.DOWNLOADED);
            // Check for instructions specific to this download
            boolean shouldAutoplay = intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY", false);
            // Autoplay fires the caller's PendingIntent; a CanceledException is swallowed so that
            // a cancelled playback target does not stop the status bookkeeping that follows.
            if (shouldAutoplay) {
              PendingIntent playback = intent.getParcelableExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY_INTENT");
              if (playback != null) {
                try {
                  playback.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Check if we requested notification
            if (forCurrent || isPending(downloaded)) notify = true;
            // Not any more...
            removePending(downloaded);
            // Pass message along
            sendDownloaded(downloaded, to);
            // Check if we should stop foreground mode
            if (notify) finishDownload();
          }
          // Runs independently of the block above: a download started for another cache file is
          // passed to AudioCacheUpdater even when its key also exists in the active map, so that
          // the originating cache file gets the entry too.
          if (!forCurrent) {
            // File downloaded for a cache that is not the active one
            // Gather data and post to the background cache updater
            String from = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUDIO_CACHE_FILENAME");
            String to = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH");
            // from is the cache file the download was started for, and downloaded is the URI used
            // as the item key; updateCacheEntry drops the request if any of the three values is
            // empty.
            updateCacheEntry(from, downloaded, to, intent);
          }
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Progress
        String target = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI");
        // Progress only updates the notification; the map and its status listeners are not touched
        // for progress events.
        if (target != null && target.length() > 0) {
          if (forCurrent || currentCache.contains(target)) {
            // Identify progress
            long progress = intent.getLongExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PROGRESS_BYTES", 0);
            // Both counts default to 0 and are cast to int for the notification. Example:
            // 3,000,000 of 6,000,000 bytes gives a determinate bar half full.
            long total = intent.getLongExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TOTAL_BYTES", 0);
            String to = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH");
            String filename = "";
            // Only the last path segment is shown, e.g. "/files/cache/song.mp3" becomes
            // "song.mp3"; a missing TO_PATH shows an empty line.
            if (to != null) filename = fileNameOf(to);
            // Update the download notification
            Notification notification = getNotificationBuilder()
                .setContentText(filename)
                .setProgress((int) total, (int) progress, false)
                .build();
            // Uses the same id as startForeground, so this replaces the foreground notification in
            // place instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // Cancelled
        String downloaded = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI");
        if (downloaded != null && downloaded.length() > 0) {
          // A cancelled download only ends foreground mode when this instance requested it or it
          // belongs to the current cache; other cancellations just update the status.
          if (forCurrent || currentCache.contains(downloaded)) {
            // Update status
            currentCache.setStatus(downloaded, CacheItem.CacheStatus.CANCELLED);
            // In case an operation originated on this service instance
            if (forCurrent || isPending(downloaded)) {
              // Not any more...
              removePending(downloaded);
              // And check if we should stop foreground mode
              finishDownload();
            }
          }
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
        // Error
        String downloaded = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI");
        if (downloaded != null && downloaded.length() > 0) {
          if (forCurrent || currentCache.contains(downloaded)) {
            // Update status
            currentCache.setStatus(downloaded, CacheItem.CacheStatus.ERROR);
            // Pass error message if any
            String error = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.ERROR_MESSAGE");
            // A non-empty downloader message is re-broadcast with the text in the FILE extra;
            // otherwise sendError sends FILE as an empty string, so listeners cannot tell which
            // key failed.
            if (error != null && error.length() > 0) {
              Intent bIntent = new Intent();
              bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.ERROR");
              bIntent.addCategory(Intent.CATEGORY_DEFAULT);
              bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILE", error);
              localBroadcastManager.sendBroadcast(bIntent);
            }
            else sendError();
            // Handle foreground
            if (forCurrent || isPending(downloaded)) {
              // Not any more...
              removePending(downloaded);
              // And check if we should stop foreground mode
              finishDownload();
            }
          }
        }
      }
    }
  }
  /**
   * Handles AudioCacheLoader results; only results for the filename being tracked in
   * loadingFilename, or for the current key, change state here, and results for other filenames
   * are dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() { }
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A normal LOADED completes a switch started by switchTo: the second switchTo call finds the
      // map registered under currentKey and, if it differs from currentCache, merges current
      // entries into it before taking it over.
      if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // Loaded - switch over to cache that is loaded
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.MERGE_AND_DELETE", false);
          // mergeAndDelete returns false for the current key or an unregistered filename, in which
          // case nothing is broadcast and changedTime is left as it was.
          if (mergeAndDelete) {
            // File should be deleted
            if (mergeAndDelete(filename)) {
              // Changes were made in service to items in currentKey cache
              changedTime = System.currentTimeMillis();
              // Send a normal load complete
              sendLoaded(filename);
            }
          } else {
            // This filename has not been cancelled/offloaded
            if (filename.equals(currentKey)) {
              // Complete the actual loading of this cache
              switchTo(filename, true);
              // Prevent duplicate loading
              if (filename.equals(pendingLoad)) pendingLoad = "";
              // Marking the change time makes hasUnsavedChanges true, so the merged content is
              // written at the next auto-save or ONLY_IF_CHANGED save.
              changedTime = System.currentTimeMillis();
              // Send message along
              sendLoaded(filename);
              // Allow another loading operation
              loadingFilename = "";
            }
          }

        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // Cancelled load
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
        // Clearing loadingFilename is what lets loadCache accept the same filename again later,
        // since loadCache refuses a filename equal to the one in progress.
        if (filename != null && filename.equals(loadingFilename)) {
          // Pass message along
          sendCancelled(filename);
          // Allow another loading operation
          loadingFilename = "";
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // File not found
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.MERGE_AND_DELETE", false);
        // For merge-and-delete loads a missing file is only recorded in preferences so isNotFound
        // reports it later; no broadcast is sent and loadingFilename is untouched.
        if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);
        else if (filename != null && filename.equals(loadingFilename)) {
          // Pass message along
          sendError();
          // Allow another loading operation
          loadingFilename = "";
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // Error loading
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.MERGE_AND_DELETE", false);
        // Errors on merge-and-delete loads are dropped without a broadcast; only the tracked
        // normal load reports an error.
        if (mergeAndDelete) {
          // Nothing to do for merge-and-delete loads
        } else if (filename != null && filename.equals(loadingFilename)) {
          // Pass message along
          sendError();
          // Allow another loading operation
          loadingFilename = "";
        }
      }
    }
  }
  /**
   * Handles AudioCacheSaver results for the save tracked in savingFilename. All three outcomes
   * clear that field and start any deferred pendingLoad, so a deferred load also runs after a
   * cancelled or failed save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver() { }
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        // Saved
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
        // Only SAVED moves savedTime forward; after a cancel or error changedTime stays newer, so
        // the cache still counts as unsaved and will be saved again.
        if (filename != null && filename.equals(savingFilename)) {
          // Store time
          savedTime = System.currentTimeMillis();
          // Pass message along
          sendSaved(filename);
          // Allow another saving operation
          savingFilename = "";
          // Start a delayed load operation?
          if (pendingLoad != null && pendingLoad.length() > 0) {
            // pendingLoad is read before it is cleared; loadCache also clears it when the filename
            // matches, and the next line clears it when loadCache refused the name because that
            // load was already running.
            loadCache(pendingLoad);
            pendingLoad = "";
          }
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // Cancelled
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Pass message along
          sendCancelled(filename);
          // Allow another saving operation
          savingFilename = "";
          // Start a delayed load operation?
          if (pendingLoad != null && pendingLoad.length() > 0) {
            loadCache(pendingLoad);
            pendingLoad = "";
          }
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // Error
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Pass message along
          sendError();
          // Allow another saving operation
          savingFilename = "";
          // Start a delayed load operation?
          if (pendingLoad != null && pendingLoad.length() > 0) {
            loadCache(pendingLoad);
            pendingLoad = "";
          }
        }
      }
    }
  }
  /**
   * Handles AudioCacheUpdater results, which are keyed by the download URI in KEY rather than by
   * cache filename; SAVED is re-broadcast as DOWNLOADED whether or not this instance requested the
   * download.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() { }
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // Saved
        String from = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.KEY");
        if (from != null && from.length() > 0) {
          String to = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PATH");
          // Check for instructions specific to this download
          boolean shouldAutoplay = intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY", false);
          // Same autoplay handling as in the downloader receiver, for downloads completed through
          // a cache that was not active.
          if (shouldAutoplay) {
            PendingIntent playback = intent.getParcelableExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY_INTENT");
            if (playback != null) {
              try {
                playback.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // In case an operation originated on this service instance
          if (isPending(from)) {
            // Not any more...
            removePending(from);
            // Pass message along
            sendDownloaded(from, to);
            // And check if we should stop foreground mode
            finishDownload();
          } else {
            // or pass message along
            sendDownloaded(from, to);
          }
        }
      }
      else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancelled
        String from = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.KEY");
        if (from != null && from.length() > 0) {
          // In case an operation originated on this service instance
          if (isPending(from)) {
            // Not any more...
            removePending(from);
            // And check if we should stop foreground mode
            finishDownload();
          }
        }
      } else if ("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // Error
        String from = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.KEY");
        if (from != null && from.length() > 0) {
          // In case an operation originated on this service instance
          if (isPending(from)) {
            // Not any more...
            removePending(from);
            // And check if we should stop foreground mode
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Size argument passed to every AudioCacheMap this service creates, including the field
   * initializer and switchTo.
   */
  static int getCacheSize() { return 1024; }

  // Service static
  private static final String SHARED_PREFERENCES_FILENAME_AUDIOCACHE = "AudioCacheService";
  /**
   * Channel id shared by the channel created in onCreate and by the notification builder; the two
   * must match on Android O and later.
   */
  private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";
  /**
   * Static so maps outlive a single service instance and can be fetched by filename from other
   * components through getMap; it stays null until the first registerMap call.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null;

  // Fields
  private long changedTime;
  private long savedTime;
  /**
   * Number of showForeground calls not yet matched by finishDownload; finishDownload resets it to
   * 0 when it reaches or passes zero.
   */
  private int activeDownloads;

  LocalBroadcastManager localBroadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Download URIs this instance is waiting on; kept null while empty so isPending can stop at the
   * null check.
   */
  private Set<String> pendingDownloads;
  /**
   * Filename of the active cache file; an empty string means no named cache, and then SAVE_CACHE
   * and LOAD_CACHE without a FILENAME extra do nothing.
   */
  String currentKey = "";
  /**
   * A load to start once the running save reports back; the saver receiver consumes it and
   * loadCache clears it when it starts that same file.
   */
  private String pendingLoad = "";
  /**
   * The one save being tracked, "" when idle; reset in onCreate and onDestroy, and only results
   * whose filename equals it are acted on.
   */
  private String savingFilename;
  /**
   * The one load being tracked, "" when idle; the loader receiver clears it on LOADED for the
   * current key, on CANCELLED and on errors.
   */
  private String loadingFilename;

  /**
   * Prefers a forward slash and only falls back to a backslash when there is none. Examples:
   * "c:\\x\\y.ogg" gives "y.ogg", "a/b\\c.mp3" gives "b\\c.mp3", and null gives "".
   */
  static String fileNameOf(String path) {
    if (path == null) return "";
    int pos = path.lastIndexOf('/');
    if (pos < 0) pos = path.lastIndexOf('\\');
    if (pos >= 0) return path.substring(pos + 1);
    return path;
  }

  /**
   * Removing an unknown key has no effect; the set is dropped once it becomes empty.
   */
  private void removePending(String downloaded) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(downloaded);
      if (pendingDownloads.isEmpty()) pendingDownloads = null;
    }
  }

  /**
   * A set, so adding a key that is already pending changes nothing.
   */
  private void addPending(String downloaded) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(downloaded);
  }

  /**
   * Null-safe on both sides: a null key or an empty, dropped set gives false.
   */
  final boolean isPending(String downloadingFrom) {
    return pendingDownloads != null && downloadingFrom != null
        && pendingDownloads.contains(downloadingFrom);
  }


  /**
   * Reads the "notfound_" + filename flag written by markNotFound; the filename must not be null,
   * and an empty name gives false without reading preferences.
   */
  static boolean isNotFound(Context context, String filename) {
    if (filename.length() > 0) {
      SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME_AUDIOCACHE, MODE_PRIVATE);
      if (settings != null) return settings.getBoolean("notfound_" + filename, false);
    }
    return false;
  }
  /**
   * apply() writes the flag in the background, but the in-memory preferences already hold it, so a
   * following isNotFound call sees true.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME_AUDIOCACHE, MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor settingsEdit = settings.edit();
        if (settingsEdit != null) {
          settingsEdit.putBoolean("notfound_" + filename, true);
          settingsEdit.apply();
        }
      }
    }
  }

  /**
   * Does nothing unless all three values are non-empty. Original extras are copied first so
   * autoplay settings travel along, and the three updater extras are then written on top of the
   * copied values.
   */
  private void updateCacheEntry(String from, String key, String to, Intent sourceIntent) {
    if (from == null || from.isEmpty()) return;
    if (key == null || key.isEmpty()) return;
    if (to == null || to.isEmpty()) return;
    // Gather data and post to the background cache updater
    Intent updateIntent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null,
        getApplicationContext(), AudioCacheUpdater.class);
    // ...preserve attributes from original
    if (sourceIntent != null) updateIntent.putExtras(sourceIntent.getExtras());
    // ...overwrite with updater-specific attributes
    updateIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUDIO_CACHE_FILENAME", from);
    updateIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.KEY", key);
    updateIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PATH", to);
    // ContextCompat starts a foreground service on Android O and later and a plain service before
    // that.
    ContextCompat.startForegroundService(this, updateIntent);
  }

  /**
   * The send helpers all build a local broadcast with CATEGORY_DEFAULT, which matches the category
   * that receivers in this code add to their filters; these broadcasts stay inside the app
   * process.
   */
  final void sendDownloading(String key, String path) {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.DOWNLOADING");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI", key);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(bIntent);
  }

  final void sendDownloaded(String key, String path) {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.DOWNLOADED");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI", key);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(bIntent);
  }

  /**
   * Sent instead of DOWNLOADED when startDownload finds the file already on disk, with the
   * existing path.
   */
  private void sendAlreadyInCache(String key, String path) {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI", key);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(bIntent);
  }

  final void sendLoaded(String filename) {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.LOADED");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(bIntent);
  }

  final void sendSaved(String filename) {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.SAVED");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(bIntent);
  }

  final void sendCancelled(String filename) {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.CANCELLED");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(bIntent);
  }

  final void sendDeleted(String key, String path) {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.DELETED");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI", key);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(bIntent);
  }

  /**
   * Generic error with an empty FILE extra, used when no message or key is available.
   */
  final void sendError() {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.ERROR");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILE", "");
    localBroadcastManager.sendBroadcast(bIntent);
  }
  /**
   * Unlike the downloader error branch, which puts its text in FILE, this puts the key in FILE and
   * the text in ERROR_MESSAGE.
   */
  final void sendErrorMessage(String key, String message) {
    Intent bIntent = new Intent();
    bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.ERROR");
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.ERROR_MESSAGE", message);
    bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILE", key);
    localBroadcastManager.sendBroadcast(bIntent);
  }

  /**
   * Creates the notification channel on Android O and later, attaches the status listener to the
   * current map and registers the four receivers. Each receiver is registered only if its field is
   * null, and the saving and loading guards are reset to "" when their receivers are set up.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel is low importance and hidden on the lock screen, with no badge, lights or
    // vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL,
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Set up cache for current key
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE)
      currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
    // The field-initialized map is created with only a delete listener, so the status listener has
    // to be attached here before any status change can mark the cache dirty or broadcast.
    currentCache.statusListener = statusListener;

    if (downloaderReceiver == null) {
      // Set up receiver for file downloads
      IntentFilter filter = new IntentFilter("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      // Set up receiver for saving
      IntentFilter filter = new IntentFilter("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      // Set up receiver for loading
      IntentFilter filter = new IntentFilter("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      // Set up receiver for cache updates
      IntentFilter filter = new IntentFilter("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent action; START and SET_ITEM only bring the service up. The intent
    // and its action must be non-null here.
    String action = intent.getAction();
    if (action.equals("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.START")) {
    } else if (action.equals("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.SAVE_CACHE")) {
      // Action: Save
      String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
      // Undefined - save current
      if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
        filename = currentKey;

      // With ONLY_IF_CHANGED the save runs only when changedTime is newer than savedTime; without
      // it the cache is saved unconditionally, subject to saveCache's own checks.
      boolean onlyIfChanged = intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.ONLY_IF_CHANGED", false);
      if (onlyIfChanged) {
        if (hasUnsavedChanges()) save(filename);
      } else save(filename);
    } else if (action.equals("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.LOAD_CACHE")) {
      // Action: Load
      String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
      // Undefined - load current
      if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
        filename = currentKey;

      // Loading by itself does not change currentKey, so a LOADED result is acted on only if
      // currentKey already names this file, as it does after switchTo.
      loadCache(filename);
    } else if (action.equals("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.SET_ITEM")) {
      // Action: Set current item
    } else if (action.equals("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.DOWNLOAD")) {
      // Action: Download
      startDownload(
          intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI"),
          intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY_INTENT")
      );
    } else if (action.equals("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.action.DELETE")) {
      // Action: Delete
      deleteCache(intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI"));
    }
    // START_NOT_STICKY: after the process is killed the service is not restarted until something
    // starts it again.
    return START_NOT_STICKY;
  }

  /**
   * Each started download raises the count; calling startForeground again with the same id just
   * updates the one notification.
   */
  private void showForeground(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Saves under currentKey only when there are unsaved changes; used by finishDownload and
   * onDestroy.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      saveCache(currentKey, currentCache);
    }
  }

  final void save(String filename) { saveCache(filename, currentCache); }

  /**
   * Registers the map under the filename so the saver can fetch it through getMap, then tracks the
   * name. A second save of the same name while one runs is skipped; a different name replaces the
   * tracked one, so results for the earlier save no longer match savingFilename and are ignored.
   */
  private void saveCache(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null
        && !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerMap(filename, map);
      intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME", filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Refuses the filename already loading. Uses startService rather than startForegroundService,
   * unlike the saver and updater starts.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(pendingLoad)) pendingLoad = "";
    }
  }


  /**
   * A null map removes the entry; an empty or null filename is ignored. ConcurrentHashMap allows
   * access from threads other than the main one.
   */
  public static void registerMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps != null) {
        if (map != null) cacheMaps.put(filename, map);
        else cacheMaps.remove(filename);
      }
    }
  }
  /**
   * Returns null for an empty name, before any map is registered, or for an unknown filename.
   */
  public static AudioCacheMap getMap(String filename) {
    if (filename != null && filename.length() > 0 && cacheMaps != null)
      return cacheMaps.get(filename);
    return null;
  }

  /**
   * Two paths: with no registered map a fresh empty map becomes current, is registered under the
   * name and loaded; with a registered map it becomes current after, if merge is set, taking in
   * the entries of the old current map. Example: switching to "b" with nothing registered leaves
   * an empty current map until LOADED for "b" triggers the second path.
   */
  final void switchTo(String toFilename, boolean merge) {
    AudioCacheMap map = getMap(toFilename);
    if (map == null) {
      currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
      currentCache.statusListener = statusListener;
      // Start loading operation - will replace content of this cache
      registerMap(toFilename, currentCache);
      loadCache(toFilename);
    } else {
      // Map is already loaded - attach listeners
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;
      // Merge updates/additions from current
      if (merge && currentCache != null && map != currentCache) map.mergeFrom(currentCache);
      // Accept loaded map
      currentCache = map;
    }
    // Updated current filename to accept loaded content
    currentKey = toFilename;
  }

  // Takes over the map loaded from another file, then deletes that file
  private boolean mergeAndDelete(String fromFilename) {
    // Fails with false for an empty name, the current key or a file with no registered map.
    // Otherwise the side map absorbs the current entries, becomes current under currentKey, its
    // file is queued for deletion and marked not found, and it is unregistered; true is returned
    // even when the file no longer existed.
    if (fromFilename == null || fromFilename.length() <= 0) return false;
    // Don't handle content of currently loaded map
    if (fromFilename.equals(currentKey)) return false;
    AudioCacheMap map = getMap(fromFilename);
    if (map == null) return false;

    // Replace map with current
    if (map != null) {
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;
      // Merge updates/additions from current
      if (map != currentCache && currentCache != null) map.mergeFrom(currentCache);
      // Accept loaded map
      currentCache = map;
      //...and store
      registerMap(currentKey, currentCache);
    }

    // And actually delete
    File file = getFileStreamPath(fromFilename);
    // getFileStreamPath resolves the name inside the app's private files directory.
    String filePath = file.getAbsolutePath();
    if (file.exists()) {
      // Queue actual deletion for background task
      FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onDeleteResult(boolean success) {
        }
      });
      // The deletion result is ignored; the file is marked not found whether or not the delete
      // succeeds.
      task.execute(filePath);
    }
    markNotFound(this, fromFilename);

    // Unregister map
    if (fromFilename != null && fromFilename.length() > 0 && cacheMaps != null)
      cacheMaps.remove(fromFilename);
    return true;
  }

  /**
   * Plain download with no overwrite and no autoplay; returns what startDownload returns.
   */
  public final boolean download(String key) {
    return startDownload(key, false, false, null);
  }

  /**
   * Built once and reused for every notification, so callers set the content text each time they
   * build; startDownload resets it to "".
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Returns true when the key is already pending, already cached with its file present, or a
   * download was started; false when there is no map, the key is empty, or no network is
   * available. Example: a stored key whose file was removed from disk falls through and is
   * downloaded again.
   */
  public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent playback) {
    if (isPending(key)) return true;

    // Not allowed!
    if (currentCache == null || key == null || key.length() <= 0) return false;

    // Already cached?
    if(!overwrite && currentCache.isStored(key)) {
      // isStored alone is not enough: the file must still exist, otherwise the code continues to a
      // new download.
      String path = currentCache.getPath(key);
      if (new File(path).exists()) {
        // Update status
        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
        // Share status message, including a path as file exists
        sendAlreadyInCache(key, path);
        return true;
      }
    }

    // Downloading needs a network
    if (!NetworkUtil.isNetworkAvailable()) return false;

    // Only a download that starts raises the foreground count, so every return above leaves it.
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
    showForeground(notification);

    // Update status - determines UI representation
    currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

    // Make sure the cache folder exists
    new File(currentCache.getDirectory()).mkdirs();
    // Make sure to allocate name now
    String path = currentCache.allocatePath(key);

    // The path is stored before the downloader starts, so TO_PATH below and later getPath calls
    // agree on the target file.
    currentCache.setPath(key, path);

    // Fill up Intent with extras and send it to FileDownloader for downloading
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FROM_URI", key);
    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TO_PATH", currentCache.getPath(key));
    // Just file audio - don't download anything else
    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY", autoplay);
    // Store current for background cache update
    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUDIO_CACHE_FILENAME", currentKey);
    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
    if (playback != null) intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUTOPLAY_INTENT", playback);
    intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.OVERWRITE", overwrite);
    // Reject HTML pages served instead of audio
    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

    // Register that we are downloading this file directly
    startService(intent);
    // Marked pending after the service start, so a second call for the same key returns true at
    // the first check without starting another download.
    addPending(key);
    return true;
  }

  /**
   * Returns false when the key is not stored. An empty path returns true with no change; a missing
   * file clears the flag and sets READY right away; otherwise the deletion runs in the background
   * and its outcome arrives as a DELETED or ERROR broadcast.
   */
  public final boolean deleteCache(String key) {
    // Not allowed!? A local file is deleted with or without a network.
    if(currentCache == null || key == null || key.length() <= 0) return false;
    // Not deleting if not in cache
    if (!currentCache.isStored(key)) return false;

    String path = currentCache.getPath(key);
    if (path == null || path.length() <= 0) return true;
    File file = new File(path);
    if (!file.exists()) {
      currentCache.setFlag(key, false);
      currentCache.setStatus(key, CacheItem.CacheStatus.READY);
      return true;
    }
    // Update status placed on background queue...
    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
      @Override
      public void onDeleteResult(boolean success) {
        // On success the flag and status are reset on the map held in currentCache when the
        // callback runs, then DELETED is broadcast with the key and path.
        if (success) {
          currentCache.setFlag(key, false);
          currentCache.setStatus(key, CacheItem.CacheStatus.READY);
          sendDeleted(key, path);
        }
        else sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    });
    task.execute(path);
    return true;
  }

  /**
   * Optional second receiver of status changes, called after the local broadcast when it is
   * non-null.
   */
  private StatusListener externalStatusListener;
  /**
   * Every status change updates changedTime, so any change marks the cache as unsaved, and is
   * broadcast as STATUS_CHANGE with the status name and key.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.CacheStatus status) {
      // Track changes
      changedTime = System.currentTimeMillis();

      // Traditional broadcast
      Intent bIntent = new Intent();
      bIntent.setAction("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.STATUS_CHANGE");
      bIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.STATUS", status.name());
      bIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILE", key);
      localBroadcastManager.sendBroadcast(bIntent);

      // Forward to external
      if (externalStatusListener != null)
        externalStatusListener.onStatusChanged(key, status);
    }
  };
  /**
   * Called by the map when it deletes an entry's file; either outcome is re-broadcast, as DELETED
   * or as ERROR with the file name in the message.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDelete(String key, String filename, boolean deleted) {
      if (deleted) {
        // Traditional broadcast
        sendDeleted(key, filename);
      } else {
        sendErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
      }
    }
  };
  /**
   * Field initializers run in the order written, so deleteListener above is already set when this
   * map is created; the status listener is attached later, in onCreate.
   */
  AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteListener);

  /**
   * Example: changedTime 2000 and savedTime 1500 gives true; equal times mean everything is saved.
   */
  private boolean hasUnsavedChanges() {
    return changedTime > savedTime;
  }

  /**
   * When the last active download ends, the cache is auto-saved if it changed and
   * stopForeground(true) removes the notification; the count is clamped at 0 so it cannot stay
   * negative.
   */
  private void finishDownload() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      // Auto save on downloads complete
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Each setter below only touches the current map and does nothing once currentCache is null.
   */
  public final void setProgress(String filename, int progress, CacheItem.CacheStatus status) {
    if (currentCache != null)
      currentCache.setProgress(filename, progress, status);
  }

  public final void setProgress(String filename, int progress) {
    if (currentCache != null)
      currentCache.setProgress(filename, progress);
  }

  public final void setStatus(String filename, CacheItem.CacheStatus status) {
    if (currentCache != null)
      currentCache.setStatus(filename, status);
  }

  /**
   * Falls back to CacheItem.empty() rather than null when there is no current map.
   */
  public final CacheItem getItem(String key) {
    if (currentCache != null) return currentCache.getItem(key);
    return CacheItem.empty();
  }

  public final void setFlag(String filename, boolean flag) {
    if (currentCache != null)
      currentCache.setFlag(filename, flag);
  }

  /**
   * The lookups below answer false or an empty string when there is no current map.
   */
  public final boolean hasEntry(String filename) {
    if (currentCache != null) return currentCache.contains(filename);
    return false;
  }
  public final boolean isStored(String key) {
    if (currentCache != null) return currentCache.isStored(key);
    return false;
  }
  public final String getPath(String key) {
    if (currentCache != null) return currentCache.getPath(key);
    return "";
  }

  public final String getFileName(String key) {
    if (currentCache != null) return currentCache.getFileName(key);
    return "";
  }
  public final String getCachePath() {
    if (currentCache != null) return currentCache.getDirectory();
    return "";
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding hands out a new ServiceBinder around this instance on each call.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the platform to call onRebind when clients bind again.
    return true;
  }

  /**
   * Receivers are unregistered first so no late helper results touch state during teardown.
   * Unsaved changes are then handed to the saver, which registers the map in the static registry
   * before currentCache is detached from its listeners and dropped.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }

    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Adds nothing beyond the platform behaviour; the service keeps running when the task is
    // removed unless the platform stops it.
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    // No caches are released on low memory; only the platform behaviour runs.
    super.onLowMemory();
  }
}
