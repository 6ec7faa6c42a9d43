/*
 * Runs the same tests against both playlist manager IntentServices, reaching their static methods
 * by reflection because the class is a test parameter. Each test builds the intents the app sends,
 * with action and broadcast names prefixed by the player's name. It delivers those intents through
 * ServiceRunner, which waits for the worker thread and the main looper. It then checks the local
 * broadcast that results, the status readStatus reports, the manager's current playlist and
 * AudioService's static playlist. setUp clears both playlists and registers a recorder for the
 * five broadcasts every action may send.
 */
package com.dalredor.mp3akustikindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each action of both playlist managers, started with the intents the app sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share one prefix for both managers, while actions and broadcasts use the
     * per-player prefix built in the constructor.
     */
    private static final String APP = "com.dalredor.mp3akustikindonesia.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The name pattern "{0}" labels each run with the player name in the first column.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1614570144_6db262b1e1", Audioplayer_1614570144_6db262b1e1_PlaylistManager.class},
                {"Audioplayer_1614520983_499d4db112", Audioplayer_1614520983_499d4db112_PlaylistManager.class},
        });
    }

    private final String prefix;
    private final Class<? extends IntentService> manager;
    private final ServiceRunner services = new ServiceRunner();
    private List<Intent> broadcasts;
    private Application app;

    public PlaylistManagerTest(String player, Class<? extends IntentService> manager) {
        // With the second parameter row, prefix + "action.SAVE" becomes the app package, then
        // "Audioplayer_1614520983_499d4db112.PlaylistManager.action.SAVE".
        this.prefix = APP + player + ".PlaylistManager.";
        this.manager = manager;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setCurrent(null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        List<String> actions = new ArrayList<>();
        // The recorder is registered per test, and the list it returns fills as broadcasts arrive
        // on the main looper.
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            actions.add(prefix + "broadcast." + name);
        }
        broadcasts = ServiceRunner.record(actions.toArray(new String[0]));
    }

    private void setCurrent(Playlist playlist) {
        // ClassParameter names the declared parameter type, so reflection can find the method even
        // when the value passed is null.
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                ReflectionHelpers.ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private PlaylistStatus status() {
        // readStatus is looked up with a ContextWrapper parameter, so that type must be named
        // here, not Context.
        return ReflectionHelpers.callStaticMethod(manager, "readStatus",
                ReflectionHelpers.ClassParameter.from(android.content.ContextWrapper.class, app));
    }

    private Intent intent(String action) {
        // The explicit component lets ServiceRunner find the service class through getComponent.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent loadIntent(String filename) {
        // Uses the manager's own factory so the load intent carries whatever action and extras the
        // app itself sets.
        return ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ReflectionHelpers.ClassParameter.from(Context.class, app),
                ReflectionHelpers.ClassParameter.from(String.class, filename));
    }

    private Intent expandIntent(String filename) {
        // Expands from the app's resource arrays; saving is requested only when a filename is
        // given, so expandIntent(null) only expands.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    /**
     * Earlier broadcasts are cleared first, and each action run this way must send exactly one
     * broadcast, which is returned.
     */
    private Intent run(Intent intent) throws Exception {
        broadcasts.clear();
        services.deliver(intent, true);
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /**
     * playlist("p1", "a", "b") has title "Title p1", locations tracks/a.mp3 and tracks/b.mp3, and
     * the title array reused for the other two arrays.
     */
    private static Playlist playlist(String id, String... titles) {
        String[] locations = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            locations[i] = "tracks/" + titles[i] + ".mp3";
        }
        return new Playlist.PlaylistExpander(id, "Title " + id).expand(locations, titles, titles, titles).build();
    }

    private void save(Playlist playlist, String filename) throws IOException {
        // Writes the file directly through the loader, without going through a manager.
        new Playlist.PlaylistLoader(playlist).save(app, filename);
    }

    @Test
    public void loadOfASavedFileIsFresh() throws Exception {
        save(playlist("p1", "a", "b"), "saved.json");
        Intent loaded = run(loadIntent("saved.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("b", current().tracks.get(1).title);
        // assertSame shows that the load hands the same Playlist object to AudioService, not a
        // copy.
        assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void loadThatFindsNoPlaylistSaysWhy() throws Exception {
        // No file by that name: the NOT_LOADED broadcast says NOT_FOUND.
        Intent notLoaded = run(loadIntent("missing.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        save(playlist("p1", "a"), "old.json");
        // The file is about 30 ms old when loaded with a 10 ms maximum age, so it counts as too
        // old and the status becomes STALE.
        Thread.sleep(30);
        Intent stale = run(loadIntent("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals(PlaylistStatus.STALE, status());

        // The files directory may not exist yet in a fresh test, and the write below would fail
        // without it.
        app.getFileStreamPath("broken.json").getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(app.getFileStreamPath("broken.json"))) {
            out.write("{not json".getBytes());
        }
        // A file that exists but is not valid JSON is reported as ERROR_LOADING.
        assertEquals("ERROR_LOADING", run(loadIntent("broken.json")).getStringExtra(EXTRA + "STATUS"));

        // An empty filename yields the ERROR broadcast rather than NOT_LOADED, and leaves no
        // current playlist.
        Intent error = run(loadIntent(""));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(null, current());
    }

    @Test
    public void expandAddsTheArrayTracksInOrderAndSavesWhenAsked() throws Exception {
        // Starts from an empty playlist with id p2; expanding appends the shipped tracks but keeps
        // that id.
        setCurrent(playlist("p2"));
        broadcasts.clear();
        // Delivered directly rather than through run, because two broadcasts are expected:
        // EXPANDED and then SAVED, in that order.
        services.deliver(expandIntent("expanded.json"), true);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertEquals("p2", expanded.id);
        assertEquals(Arrays.asList("tracks/tone_a.mp3", "tracks/tone_b.mp3"),
                Arrays.asList(expanded.tracks.get(0).location, expanded.tracks.get(1).location));
        assertEquals("Tone B 660 Hz", expanded.tracks.get(1).title);
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // Reloading from disk shows what was saved; a timestamp within the last minute shows the
        // file was written during this test.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        assertEquals("Tone A 440 Hz", loader.getPlaylist(app).tracks.get(0).title);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60_000);
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() throws Exception {
        // With no current playlist, expanding fails with ERROR_EXPANDING, and with a null filename
        // nothing is saved.
        Intent error = run(expandIntent(null));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
        setCurrent(playlist("p3", "x"));
        // Saves the current playlist to the named file in app storage and reports SAVED.
        Intent saved = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "current.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("current.json").exists());

        // The current playlist is still set, so the failure comes from the missing FILENAME extra.
        Intent error = run(intent("SAVE"));
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsALoadUnderWay() throws Exception {
        save(playlist("p4", "a"), "cancel.json");
        // The service is built by hand so the load can run on the test thread; attachBaseContext
        // must come before onCreate so the service has a context.
        IntentService service = manager.getConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(service, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app));
        service.onCreate();
        // CANCEL is sent through onStartCommand, the way the app delivers it, before the load
        // below is handled.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        broadcasts.clear();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Calling onHandleIntent directly makes the load run synchronously after the cancel, so
        // the result does not depend on thread timing.
        handle.invoke(service, loadIntent("cancel.json"));
        // Local broadcasts reach receivers through the main looper, so the looper is idled before
        // they are read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(null, current());
        assertEquals(null, ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "playlist"));
        // Even a cancelled load reports which file it was loading.
        assertNotNull(broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
    }
}
