/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * result in a static current playlist shared across the process. LOAD reads a file through
 * Playlist.PlaylistFile and rejects it if it is too old. EXPAND rebuilds the current playlist from
 * four string-array resources with a PlaylistBuilder and may then save it. SAVE writes the current
 * playlist to a named file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, where the static readers query it, and reports results as local broadcasts.
 * CANCEL is handled in onStartCommand, outside the queue, so it can flag a loader or builder that
 * is still running.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio215433_PlaylistManager extends IntentService {
	
	public Audio215433_PlaylistManager() {
		super("Audio215433_PlaylistManager");
	}
	
	/**
	 * The value is static, so later EXPAND and SAVE intents and other classes through the getter
	 * see the last playlist that was loaded or expanded; it is held in memory only.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * This flag is set only by CANCEL and never cleared here, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * The prefix ends with a dot: action and broadcast names are appended to it, and the
	 * preferences file uses it without the dot.
	 */
	public static String getActionPrefix() {
		return "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.";
	}
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel work still in progress, unless a save is running
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistFile.FileState.PENDING || this.loader.state == Playlist.PlaylistFile.FileState.RUNNING)) {
			this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING || this.playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Calling equals on the constant keeps a null action from throwing.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}
		// super must still be called so IntentService queues the intent; a CANCEL intent has no
		// branch in onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to one day (86,400,000 ms);
				// createLoadIntent sends 0, which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a read that was stopped
					// reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent filledIntent = new Intent();
							filledIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							filledIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before sending, so receivers that call
							// getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							filledIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME", filename);
							filledIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(filledIntent);
						}
					} else {
						Intent filledIntent = new Intent();
						filledIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						filledIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported FAILED.
						filledIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.STATUS", this.status.name());
						filledIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(filledIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio215433_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String id = playlist.id;
					// All four ids must name string-array resources, because the default 0 names
					// none.
					final int filesResId = intent.getIntExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty file name and the flag. A null name passes this
					// test, but savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else {
						if (playlist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The builder is kept in the field so that CANCEL or onDestroy can
								// cancel it while build runs.
								this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (this.playlistBuilder != null) {
									this.playlistBuilder.description = playlist.description;
									this.playlistBuilder.category = playlist.category;
									this.playlistBuilder.author = playlist.author;
									this.playlistBuilder.language = playlist.language;
									expandedPlaylist = this.playlistBuilder.setTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
								}
							}
						}
					}
					// A cancelled builder takes priority over any playlist it returned.
					if ((this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent filledIntent = new Intent();
							filledIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							filledIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							filledIntent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(filledIntent);
						}
						// Saving runs after the EXPANDED broadcast, and savePlaylist then replaces
						// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing or empty file name ends in ERROR_SAVING.
				this.savePlaylist(Audio215433_PlaylistManager.currentPlaylist, intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// These read the persisted status, not the field, so callers outside the service can use
		// them; EXPANDING counts as both loading and saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio215433_PlaylistManager.class);
		intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 skips the freshness check in loadPlaylist.
		intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The time is taken before the read, so the time spent reading is not counted
				// toward the file's age.
				final long now = System.currentTimeMillis();
				this.loader.read(this, filename);
				if (this.loader.isCancelled() || this.loader.state == Playlist.PlaylistFile.FileState.FAILED) {
					playlist = null;
				} else {
					final long ageMilliSecs = now - this.loader.timestamp;
					// A negative age, from a timestamp in the future, also counts as stale; for
					// example, a timestamp of 1,000 read at 5,000 gives an age of 4,000 ms, which
					// is fresh under the one-day default.
					if (maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
						playlist = null;
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(this.loader);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && (!("".equals(filename)))) {
			this.setStatus(PlaylistStatus.SAVING);
			// loader is reused for writing while the status is SAVING, so onDestroy will not
			// cancel it.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Only a successful write returns here; every other path falls through to
				// ERROR_SAVING below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus("STATUS", status);
	}
	
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the field's current value, so setStatus must be called before this.
		intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
