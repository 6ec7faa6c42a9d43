/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read progress from any context. A successful load or expand
 * becomes the static current playlist, which expand and save then read, so those actions need a
 * prior load or setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main
 * thread: it flags the running loader or expander and stops the service.
 */
package com.dalredor.mp3akustikindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalredor.mp3akustikindonesia.Playlist.PlaylistExpander;
import com.dalredor.mp3akustikindonesia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614520983_499d4db112_PlaylistManager extends IntentService {

	/**
	 * Shared by actions, broadcasts and the preferences file name; getPreferencesPrefix exposes it
	 * with a trailing dot.
	 */
	private static final String PREFIX = "com.dalredor.mp3akustikindonesia.Audioplayer_1614520983_499d4db112.PlaylistManager";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.dalredor.mp3akustikindonesia.PlaylistManager";
	
	private static final String 
		CANCEL_ACTION = PREFIX         + ".action.CANCEL",
		LOAD_ACTION = PREFIX       	 + ".action.LOAD",
		EXPAND_ACTION = PREFIX     	 + ".action.EXPAND",
		SAVE_ACTION = PREFIX       	 + ".action.SAVE";

	private static final String
		PLAYLIST_ERROR = PREFIX               + ".broadcast.ERROR",
		PLAYLIST_LOADED = PREFIX              + ".broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED = PREFIX          + ".broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED = PREFIX            + ".broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_SAVED = PREFIX               + ".broadcast.PLAYLIST_SAVED";
	
	private static final String 
		EXTRA_STATUS = EXTRA_PREFIX               + ".extra.STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX           + ".extra.PLAYLIST_ID",
		EXTRA_FILENAME = EXTRA_PREFIX              + ".extra.FILENAME",
		EXTRA_MAX_AGE = EXTRA_PREFIX               + ".extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX          + ".extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX         + ".extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX   + ".extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX    + ".extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX  + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preferences file name equals PREFIX, and its only key holds a PlaylistStatus name.
	 */
	private static final String
		PREFERENCES = PREFIX,
		PREF_STATUS = "STATUS";
			
	/**
	 * The volatile fields are written by onHandleIntent on the worker thread and read or changed
	 * by onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue is
	 * empty.
	 */
	private static Playlist current;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1614520983_499d4db112_PlaylistManager() {
		super(Audioplayer_1614520983_499d4db112_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist; a load intent without this extra
	 * falls back to 86400000 ms (one day) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1614520983_499d4db112_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;		
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the stored
	 * timestamp is within maxAge. Example: maxAge 3600000 with a timestamp two hours old gives age
	 * 7200000, so the status is STALE and null is returned. A cancelled but not failed load
	 * returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if(null != loader) {
		
			try {
				
				// Taken before the load, so the time the load itself takes does not count toward
				// the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					// A negative age (timestamp after now) counts as stale unless maxAge is 0 or
					// less.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; a stored string that is not an enum
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if(null != settings && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPreferencesPrefix() {
		return PREFIX + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) {
		current = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return current;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored copy in step, so broadcasts from this instance and readStatus
	 * from other components report the same state.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(PREF_STATUS, s);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if(null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if(null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step runs.
				editor.commit();
			}		
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {	
		// A loader is not marked cancelled while the status is SAVING, so a save in progress
		// continues through shutdown.
		if(status != PlaylistStatus.SAVING && null != loader && (loader.isLoading() || loader.isSaving())) {
			loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
		}
		if(null != expander && (expander.isWaiting() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			String action = intent.getAction();
			if(CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if(null != loader) {
					loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
				}
				if(null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist = null;
		
		if(null != intent) {
			
			String action = intent.getAction();
			
			if(LOAD_ACTION.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// The one-day default applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				
				if(null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Any of three cancel signals (the service flag, the loader, or an expander from
				// an earlier expand in this instance) turns the result into CANCELLED_LOADING,
				// even if a playlist was loaded.
				if(!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
					if(null != playlist) {
						if(null != playlist) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist, and AudioService's, are replaced only
							// after a successful, uncancelled load.
							AudioService.onPlaylistLoaded(playlist);
							current = playlist;
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					}
					else {
						// Carries the status loadPlaylist recorded, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing arrived.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(EXPAND_ACTION.equals(action)) {	
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static current playlist; if none is set, the error
				// broadcast carries neither filename nor id.
				playlist = current;
				
				if(null != playlist) {
					
					String playlistId = playlist.id;
					
					// A missing extra yields id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: an empty filename disables saving whatever the flag says; a null
					// filename passes this test, and savePlaylist then rejects it.
					boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					
					// A cancel seen before expansion starts reports CANCELLED_EXPANDING with the
					// playlist id and leaves current unchanged.
					if(!cancelled) {

						if(null != playlist) {
							Resources res = getResources();
							if(null != res) {
								expander = new PlaylistExpander(playlist.id, playlist.title);
								if(null != expander) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] types = res.getStringArray(typeResId);
									expander.description = playlist.description;
									expander.coverImage = playlist.coverImage;
									expander.author = playlist.author;	
									expander.details = playlist.details;
									expanded = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// A cancel during expansion is checked before the result is used, so a partial
					// expansion never replaces current.
					if(null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(null != expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service, the broadcast and current all get the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if(null != expanded) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							current = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if(saveAfterExpand) {
							savePlaylist(expanded, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(SAVE_ACTION.equals(action)) {
				
				// savePlaylist sets SAVING again itself when its inputs are valid, and
				// ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				
				playlist = current;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);			
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * The status extra is the field's value at send time; filename and id are added only when
	 * non-null, so receivers find them absent rather than null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
