/*
 * Runs playlist work on a worker thread: a LOAD intent reads a playlist file, checks its age,
 * passes the result to AudioService, stores it in the static currentPlaylist and announces it
 * through LocalBroadcastManager. EXPAND builds a new playlist from the stored one plus four
 * string-array resources, and can then save it. SAVE writes the stored playlist to a file. Every
 * step records its PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * readStatus helpers can report it to other components. CANCEL is handled in onStartCommand on the
 * main thread, because onHandleIntent handles queued intents one at a time.
 */
package com.dalredor.mp3akustikindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and
 * broadcasts the results.
 */

public class Audioplayer_1614570144_6db262b1e1_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.dalredor.mp3akustikindonesia";

    /**
     * Name of the SharedPreferences file that holds the status; the static readStatus and the
     * instance method writeStatus both use it.
     */
    private static final String PREFS = PACKAGE_NAME + ".Audioplayer_1614570144_6db262b1e1.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives this service instance; a later EXPAND or SAVE, possibly
     * handled by a new instance, reads it here.
     */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class; each new service instance starts with false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Action, extra and broadcast names are suffixes; each use prepends PACKAGE_NAME to form the
     * full string.
     */
    private static final String ACTION_CANCEL = ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int without overflow; used
     * only when a LOAD intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public Audioplayer_1614570144_6db262b1e1_PlaylistManager() {
        super("Audioplayer_1614570144_6db262b1e1_PlaylistManager");
    }

    /*
     * Construct an Intent to load a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(PACKAGE_NAME + ACTION_LOAD,
                null, context, Audioplayer_1614570144_6db262b1e1_PlaylistManager.class);
        intent.putExtra(PACKAGE_NAME + EXTRA_FILENAME, filename);
        // Zero means no age limit, so a load started from this intent accepts a file of any age.
        intent.putExtra(PACKAGE_NAME + EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /*
     * Load a playlist from a file, unless it is older than maxAgeMillisecs
     * (a value of zero or less means no age limit).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Kept in a field so a CANCEL arriving in onStartCommand can set this loader's
        // cancelReason while load runs.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                long loadTimeMillisecs = System.currentTimeMillis();

                fileLoader.load(this, filename);
                // A cancelled load that has not failed sets no status here, leaving LOADING;
                // onHandleIntent then sees isCancelled and records CANCELLED_LOADING.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

                    // Example: loaded at 10,000 ms with a stored timestamp of 4,000 gives an age
                    // of 6,000; with a limit of 5,000 the status becomes STALE and null is
                    // returned. A negative age, from a timestamp later than now, is also stale
                    // unless the limit is zero or less.
                    long agePlaylistMillisecs =
                            (loadTimeMillisecs - fileLoader.timestamp);

                    if ((maxAgeMillisecs <= 0L) ||
                            ((agePlaylistMillisecs >= 0L) &&
                                    (agePlaylistMillisecs <= maxAgeMillisecs))) {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /*
     * Check last known status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored; a stored string must match a
        // PlaylistStatus constant name for valueOf to accept it.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_KEY)){
            currentStatus = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }


    /*
     * Check whether we are loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        // The answer comes from the persisted status, so it reflects the last value written even
        // after the service has stopped.
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }


    /*
     * Check whether we are expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.EXPANDING);
    }


    /*
     * Check whether we are saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }


    /*
     * Return prefix for actions from PlaylistManager.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name here starts with this prefix, so receivers can filter on
        // it.
        return PACKAGE_NAME + ".Audioplayer_1614570144_6db262b1e1.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers all use this instance, so they rely on onCreate having run.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread for each start, so a CANCEL takes effect
            // while onHandleIntent is still busy with an earlier intent. The CANCEL intent is
            // still passed to super, reaches onHandleIntent later and is ignored there.
            if ((PACKAGE_NAME + ACTION_CANCEL).equals(action)) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.cancelReason =
                            Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress while the status is SAVING is left running; any other load or
        // save in progress is flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) &&
                    (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.cancelReason =
                        Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        if ((expander != null) &&
                (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ((PACKAGE_NAME + ACTION_LOAD).equals(action)) {

                // Set before the extras are read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = null;
                long maxAgeMillisecs = DEFAULT_MAX_AGE_MILLISECS;
                filename = intent.getStringExtra(PACKAGE_NAME +
                        EXTRA_FILENAME);
                maxAgeMillisecs =
                        intent.getLongExtra(PACKAGE_NAME + EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename gives ERROR_LOADING; broadcastError drops the null
                // filename, so the error broadcast carries only the status.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading, so even a playlist that loaded successfully is
                    // discarded once a cancel was seen. The expander field may still hold one from
                    // an earlier EXPAND handled by this instance, and its cancelled state counts
                    // here too.
                    if (cancelled ||
                            ((fileLoader != null) && fileLoader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Status is FRESH before AudioService is told, so a reader of the
                            // stored status never sees LOADING after the playlist is handed over.
                            AudioService.onPlaylistLoaded(loadedPlaylist);

                            // Broadcast that a new playlist instance has
                            // been loaded. Set currentPlaylist first.

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PACKAGE_NAME +
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast, so a receiver that calls
                            // getCurrentPlaylist gets this instance.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(PACKAGE_NAME +
                                    EXTRA_FILENAME, filename);
                            // The id lets a receiver match the broadcast to the playlist returned
                            // by getCurrentPlaylist.
                            broadcastIntent.putExtra(PACKAGE_NAME +
                                    EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {


                        // The broadcast carries the status loadPlaylist recorded, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PACKAGE_NAME +
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PACKAGE_NAME + EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(PACKAGE_NAME +
                                EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((PACKAGE_NAME + ACTION_EXPAND).equals(action)) {

                Playlist playlist = null;

                String filename = null;
                boolean saveAfterExpanding = false;

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so a concurrent setCurrentPlaylist cannot swap
                // the source in the middle of an expansion.
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    // The caller must supply all four resource IDs: a missing extra defaults to 0,
                    // which getStringArray cannot resolve to an array.
                    int filesResId = intent.getIntExtra(PACKAGE_NAME +
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PACKAGE_NAME +
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PACKAGE_NAME +
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PACKAGE_NAME +
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PACKAGE_NAME +
                            EXTRA_FILENAME);
                    // A null filename passes this test (!"".equals(null) is true); savePlaylist
                    // then rejects it with ERROR_SAVING.
                    saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(
                                    PACKAGE_NAME + EXTRA_SAVE_AFTER_EXPANDING, false);


                    // Cancellation is checked once before building; a cancel during the expansion
                    // itself is detected by expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in a field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);

                            if (expander != null) {
                                String[] expanderFiles =
                                        res.getStringArray(filesResId);

                                String[] expanderTitles =
                                        res.getStringArray(titlesResId);

                                String[] expanderDescriptions =
                                        res.getStringArray(descriptionsResId);

                                String[] expanderTrackTypes =
                                        res.getStringArray(trackTypesResId);

                                // Description, cover image, author and details are copied from the
                                // original, so the expanded playlist keeps them.
                                expander.description = originalPlaylist.description;

                                expander.coverImage =
                                        originalPlaylist.coverImage;

                                expander.author =
                                        originalPlaylist.author;

                                expander.details =
                                        originalPlaylist.details;

                                playlist = expander.expand(expanderFiles,
                                        expanderTitles, expanderDescriptions,
                                        expanderTrackTypes).build();

                            }
                        }
                    }

                    // playlistId was taken before expansion, so the error broadcast can still name
                    // the original playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, as the broadcast is.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast that a new playlist instance has
                            // been expanded. Set currentPlaylist first.

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PACKAGE_NAME +
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the stored playlist, so a later SAVE writes the expanded
                            // version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PACKAGE_NAME +
                                    EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                } else {
                    // EXPAND needs a playlist that was loaded or set earlier; without one the
                    // error broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
            } else if ((PACKAGE_NAME + ACTION_SAVE).equals(action)) {
                // Saves whatever playlist is stored now; a null one ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(PACKAGE_NAME + EXTRA_FILENAME));
            } else if ((PACKAGE_NAME + ACTION_CANCEL).equals(action)) {

                // Do nothing. Actual action is handled in onStartCommand.
            }
        }
    }

    /*
     * Save playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist ==  null) || (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // Set again here because this method is also reached from EXPAND, where the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a cancel or onDestroy now acts on this saving loader instead
            // of an earlier one.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    // Returning skips the error path below, which is reached only when save throws
                    // an IOException.
                    return;
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    /*
     * Save status so we can recall it later.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, because broadcastError reads it; writeStatus then persists the
        // status for the static readers.
        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }

    /*
     * Register status in SharedPreferences.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PACKAGE_NAME +
                BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PACKAGE_NAME +
                EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /*
     * Send broadcast about the latest error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PACKAGE_NAME + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure or cancellation occurred.
        broadcastIntent.putExtra(PACKAGE_NAME +
                EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PACKAGE_NAME +
                    EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PACKAGE_NAME +
                    EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /*
     * Set the currently loaded or expanded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components replace the playlist that EXPAND and SAVE will use.
        currentPlaylist = playlist;
    }

    /*
     * Get currently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
