/*
 * Launches the app's launcher activity under Robolectric and checks what a user would see: the
 * track list, playback moving on to the next track, error toasts and the track info dialog.
 * Background work is driven through a ServiceRunner: runAll delivers the services that start-up or
 * a click queues, and idling the main looper runs the work they post back. setUp clears both
 * static playlists so every test starts with none in memory. launchWith instead seeds a playlist
 * from given locations before launching, and ServiceRunner.waitUntil polls for results produced on
 * other threads.
 */
package com.dalredor.mp3akustikindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * One runner per test instance keeps the service instances it has created, so repeated runAll
     * calls reuse a running service until it stops itself.
     */
    private final ServiceRunner services = new ServiceRunner();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static playlists outlive a single test, so the manager's copy and AudioService's copy
        // are both cleared to keep one test's playlist out of the next.
        Audioplayer_1614570144_6db262b1e1_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
    }

    /** Starts the manifest's launcher activity as Android does, and lets its services work. */
    private Audioplayer_1614570144_6db262b1e1 launch() throws Exception {
        // Resolving the launch intent through the package manager exercises the manifest's
        // launcher entry; the cast on return fails if that entry names another activity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // Start-up queues playlist services; runAll delivers them and whatever they start in turn,
        // and the idle that follows runs the main-thread work that fills the track list.
        services.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return (Audioplayer_1614570144_6db262b1e1) activity;
    }

    private static ViewGroup trackList(Activity activity) {
        return activity.findViewById(R.id.tracks);
    }

    /**
     * Reads the row titles in list order; every child of the tracks view must be a TextView, or
     * the cast throws.
     */
    static List<String> shownTracks(Activity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = trackList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }


    /**
     * Seeds the current playlist so the activity shows these tracks rather than the shipped ones,
     * titled by position: launchWith("x", "y") shows "Track 0" and "Track 1", with empty strings
     * in the last two arrays.
     */
    private Audioplayer_1614570144_6db262b1e1 launchWith(String... locations) throws Exception {
        String[] titles = new String[locations.length];
        String[] empty = new String[locations.length];
        for (int i = 0; i < locations.length; i++) {
            titles[i] = "Track " + i;
            empty[i] = "";
        }
        Audioplayer_1614570144_6db262b1e1_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                Audioplayer_1614570144_6db262b1e1.PLAYLIST_ID, "t").expand(locations, titles, empty, empty).build());
        return launch();
    }

    @Test
    public void firstRunListsTheShippedTracksAndTheNextRunTheSavedOnes() throws Exception {
        // The first launch finds neither a playlist in memory nor a saved file, so it builds one
        // from the shipped tracks and saves it, leaving status SAVED.
        Audioplayer_1614570144_6db262b1e1 first = launch();
        System.out.println("Screen of " + first.getTitle() + ": " + shownTracks(first));
        assertEquals(List.of("Tone A 440 Hz", "Tone B 660 Hz"), shownTracks(first));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1614570144_6db262b1e1_PlaylistManager.readStatus(first));

        // The next start of the app finds the saved playlist.
        Audioplayer_1614570144_6db262b1e1_PlaylistManager.setCurrentPlaylist(null);
        // Only the in-memory playlist was cleared and the saved file is still there, so this
        // launch loads it and the status becomes FRESH.
        Audioplayer_1614570144_6db262b1e1 next = launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1614570144_6db262b1e1_PlaylistManager.readStatus(next));
        assertEquals(List.of("Tone A 440 Hz", "Tone B 660 Hz"), shownTracks(next));
    }

    @Test
    public void chosenTrackPlaysThenTheNextOne() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects the shadow of each MediaPlayer the app creates, in creation order,
        // so the test can see one player per track played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each data source reports a duration of 1000 ms and no preparation delay, so playback can
        // finish in virtual time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audioplayer_1614570144_6db262b1e1 activity = launch();

        // The click starts a service, which runAll then delivers; exactly one started player is
        // expected afterwards.
        trackList(activity).getChildAt(0).performClick();
        services.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Advancing 1100 ms passes the 1000 ms duration, so the first track completes and a second
        // player starts on a different data source.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertTrue(players.get(1).getDataSource() != players.get(0).getDataSource());
    }

    @Test
    public void trackWhoseFileIsMissingShowsItsError() throws Exception {
        // The path does not exist, so the click must end in a toast naming the track title and
        // must start no service.
        Audioplayer_1614570144_6db262b1e1 activity = launchWith("/no/such/track.mp3");
        trackList(activity).getChildAt(0).performClick();
        assertEquals("Unable to open Track 0", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private AlertDialog infoDialogAfterLongPress(Audioplayer_1614570144_6db262b1e1 activity, int item) throws Exception {
        // The flag is reset first because the activity raises it once the info is shown; without
        // the reset, a flag left from an earlier long press would end the wait at once.
        activity.showTrackInfo = false;
        trackList(activity).getChildAt(item).performLongClick();
        // Tags are read off the main thread, so the test polls, and waitUntil fails the test if
        // the flag never rises.
        ServiceRunner.waitUntil(() -> activity.showTrackInfo);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void infoDialogShowsTheTagsOfATrack() throws Exception {
        Audioplayer_1614570144_6db262b1e1 activity = launch();
        AlertDialog dialog = infoDialogAfterLongPress(activity, 0);
        assertEquals("Tone A 440 Hz", shadowOf(dialog).getTitle().toString());
        // These tag values come from the shipped tone file; Comment is empty and Location is the
        // track's location string.
        assertEquals("Artist: Placeholder Tones\nAlbum: Placeholder Album\nYear: 2021\nComment: \n"
                + "Location: tracks/tone_a.mp3", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void infoDialogWithoutTagsAndToastWhenReadingFails() throws Exception {
        // A 300-byte file with no tag data: it can be opened, but every tag field comes back
        // empty.
        File untagged = new File(context.getFilesDir(), "untagged.mp3");
        try (FileOutputStream out = new FileOutputStream(untagged)) {
            out.write(new byte[300]);
        }
        // Rows 0, 1 and 2 are the untagged local file, the remote URL and the missing path.
        Audioplayer_1614570144_6db262b1e1 activity = launchWith(
                untagged.getPath(), "http://127.0.0.1:9/remote.mp3", "/no/such/track.mp3");

        AlertDialog dialog = infoDialogAfterLongPress(activity, 0);
        assertEquals("Artist: \nAlbum: \nYear: \nComment: \nLocation: " + untagged.getPath(),
                shadowOf(dialog).getMessage().toString());

        // A remote track can't be read for its tags: only its title and location are shown.
        dialog = infoDialogAfterLongPress(activity, 1);
        assertEquals("Track 1", shadowOf(dialog).getTitle().toString());
        assertEquals("Artist: \nAlbum: \nYear: \nComment: \nLocation: http://127.0.0.1:9/remote.mp3",
                shadowOf(dialog).getMessage().toString());

        trackList(activity).getChildAt(2).performLongClick();
        // The missing file produces a toast instead of a dialog; waitUntil asserts that the toast
        // appears.
        ServiceRunner.waitUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
