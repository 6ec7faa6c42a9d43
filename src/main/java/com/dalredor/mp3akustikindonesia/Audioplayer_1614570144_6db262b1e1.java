/*
 * Shows the tracks of one playlist in a single-column list, starts AudioService for the track
 * tapped and shows the tags of the track long-pressed in a managed dialog. The list comes from the
 * PlaylistManager's current playlist. When there is none, the activity asks the manager to load
 * the saved file, and a not-loaded broadcast makes it build the playlist from the shipped track
 * arrays instead. Tag reading runs on a background thread whose results are posted to the UI
 * thread by small callback classes; these fill the info fields, rebuild the dialog text and show
 * the dialog.
 */
package com.dalredor.mp3akustikindonesia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the tracks of the app's playlist, plays the one chosen and shows the
 * tags of the one long-pressed.
 */
public class Audioplayer_1614570144_6db262b1e1 extends Activity {

    static final String PLAYLIST_ID = "acoustic";
    static final String PLAYLIST_FILENAME = "playlist.json";

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READING_INFO = 3;
    private static final int MENU_STORE = 1;

    private static final String EXTRA_PREFIX = "com.dalredor.mp3akustikindonesia.PlaylistManager.extra.";
    private static final String STATE_INFO = "com.dalredor.mp3akustikindonesia.state.INFO";

    /**
     * PlayWhenLoaded sets this during a TrackLoader.load call, and playTrack shows it afterwards.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * This is true while the info dialog is meant to be on screen; onSaveInstanceState stores the
     * info fields only then.
     */
    boolean showTrackInfo;

    /**
     * This is the message text of the info dialog, built from the info fields by
     * fillTrackInfoText. It is not saved with the state and is rebuilt from those fields.
     */
    private String infoText = "";
    /**
     * At most one tag reader runs at a time, and a reader that is still alive makes further long
     * presses do nothing.
     */
    private Thread infoReader;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        // The info dialog is restored with the activity, so it gets back what it shows.
        String[] info = (savedInstanceState != null) ? savedInstanceState.getStringArray(STATE_INFO) : null;
        // The six strings are in the order onSaveInstanceState writes them, from index 0 for the
        // title to index 5 for the location.
        if (info != null) {
            infoTitle = info[0];
            infoArtist = info[1];
            infoAlbum = info[2];
            infoYear = info[3];
            infoComment = info[4];
            infoLocation = info[5];
            fillTrackInfoText();
            showTrackInfo = true;
        }

        String prefix = Audioplayer_1614570144_6db262b1e1_PlaylistManager.getActionPrefix();
        // The receiver is registered before the load request below is started, so it is already
        // listening when the manager answers.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A playlist that is already current is shown at once. Only otherwise is the saved
        // playlist file loaded, with the outcome arriving at PlaylistReceiver.
        Playlist current = Audioplayer_1614570144_6db262b1e1_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
            showPlaylist(current);
        } else {
            startService(Audioplayer_1614570144_6db262b1e1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (showTrackInfo) {
            outState.putStringArray(STATE_INFO, new String[] {
                    infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation});
        }
    }

    private void showPlaylist(Playlist playlist) {
        // The adapter reads this activity's own list, which changes only when another playlist is
        // shown.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /** With no saved playlist yet, the playlist is made from the tracks the app ships, and saved. */
    private void expandShippedTracks() {
        // The playlist built here is handed to the manager before the EXPAND request. That request
        // names the four resource arrays of the shipped tracks and asks for the result to be saved
        // under PLAYLIST_FILENAME.
        Audioplayer_1614570144_6db262b1e1_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.playlist_title)).build());
        Intent expand = new Intent(Audioplayer_1614570144_6db262b1e1_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1614570144_6db262b1e1_PlaylistManager.class);
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void playTrack(AudioItem item) {
        // The message is cleared first, so only an error reported during this load call is shown.
        // The toast appears only if onError ran before load returned.
        lastErrorMessage = null;
        TrackLoader.load(this, item, new PlayWhenLoaded(this, item));
        if (lastErrorMessage != null) {
            Toast.makeText(this, lastErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void startPlaying(TrackData trackData) {
        startService(AudioService.createPlayIntent(this, trackData));
    }

    /** Reads the tags of a track off the UI thread, showing progress until the info dialog opens. */
    private void requestTrackInfo(final AudioItem item) {
        if (infoReader != null && infoReader.isAlive()) {
            return;
        }
        showDialog(DIALOG_READING_INFO);
        infoReader = new Thread(() -> {
            // Remote tracks are not read; the dialog shows only their title and location.
            if (TrackLoader.isRemote(item.location)) {
                runOnUiThread(new ShowTitleAndLocation(this, item));
                return;
            }
            try {
                TrackInfo trackInfo = TrackInfo.read(this, item.location);
                runOnUiThread(() -> new ShowTrackInfo(this, item).onInfo(trackInfo));
            } catch (IOException e) {
                // On failure only the reading dialog is removed and a toast shown. infoReader
                // stays set, but its thread has ended, so the next long press passes the isAlive
                // check.
                runOnUiThread(new ReportInfoUnreadable(this));
            }
        });
        infoReader.start();
    }

    private void fillTrackInfoText() {
        // The arguments follow the placeholders of R.string.track_info in the order artist, album,
        // year, comment, location; the title goes to the dialog title instead.
        infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    /** An info dialog already made shows an earlier track: it is made again when next shown. */
    private void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void releaseInfoReader() {
        infoReader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_INFO) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.reading_track_info)
                    .setCancelable(false)
                    .create();
        }
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> showTrackInfo = false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_STORE, Menu.NONE, R.string.open_store_page);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_STORE) {
            new Googleplay_1614936211_4484bc78e9().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1614570144_6db262b1e1_PlaylistManager.getActionPrefix();
            Playlist current = Audioplayer_1614570144_6db262b1e1_PlaylistManager.getCurrentPlaylist();
            // Any action other than NOT_LOADED, that is LOADED or EXPANDED, shows the manager's
            // current playlist rather than anything carried in the broadcast.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // A saved playlist that could not be loaded is replaced by one built from the
                // shipped tracks.
                expandShippedTracks();
            } else if (current != null) {
                showPlaylist(current);
            }
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView itemView) {
            super(itemView);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The track_item layout root must be a TextView, because both the holder and
            // onBindViewHolder cast to it.
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set again on each bind because holders are reused for other positions.
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                requestTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class PlayWhenLoaded implements TrackLoader.LoadCallback {

        final Audioplayer_1614570144_6db262b1e1 audioplayer;
        final AudioItem audioItem;

        PlayWhenLoaded(Audioplayer_1614570144_6db262b1e1 activity, AudioItem item) {
            audioplayer = activity;
            audioItem = item;
        }

        @Override
        public void onLoaded(TrackData trackData) {
            audioplayer.startPlaying(trackData);
        }

        @Override
        public void onError(String message, int status) {
            // Only a missing or unreachable track keeps its message; other errors are ignored here.
            if (status == TrackLoader.STATUS_NOT_FOUND || status == TrackLoader.STATUS_UNREACHABLE) {
                audioplayer.lastErrorMessage = message;
            }
        }
    }

    private static final class ShowTrackInfo implements InfoCallback {

        final Audioplayer_1614570144_6db262b1e1 audioplayer;
        final AudioItem audioItem;

        ShowTrackInfo(Audioplayer_1614570144_6db262b1e1 activity, AudioItem item) {
            audioplayer = activity;
            audioItem = item;
        }

        @Override
        public void onInfo(TrackInfo trackInfo) {
            // Order matters: the info fields and infoText are filled before showDialog, because
            // onCreateDialog reads them when the removed dialog is made again.
            audioplayer.removeDialog(DIALOG_READING_INFO);
            audioplayer.removeTrackInfoDialog();
            audioplayer.infoTitle = audioItem.title;
            // A null result from TrackInfo.read leaves artist, album and year empty.
            if (null != trackInfo) {
                audioplayer.infoArtist = trackInfo.artist;
                audioplayer.infoAlbum = trackInfo.album;
                audioplayer.infoYear = trackInfo.year;
            }
            else {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoYear = "";
            }
            audioplayer.infoComment = "";
            audioplayer.infoLocation = audioItem.location;
            audioplayer.fillTrackInfoText();
            audioplayer.showTrackInfo = true;
            audioplayer.releaseInfoReader();
            audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    private static final class ShowTitleAndLocation implements Runnable {

        final Audioplayer_1614570144_6db262b1e1 audioplayer;
        final AudioItem audioItem;

        ShowTitleAndLocation(Audioplayer_1614570144_6db262b1e1 activity, AudioItem item) {
            audioplayer = activity;
            audioItem = item;
        }

        @Override
        public void run() {
            audioplayer.removeDialog(DIALOG_READING_INFO);
            audioplayer.removeTrackInfoDialog();
            // Clearing infoReader lets the next long press start a new reader even before this
            // thread has ended.
            audioplayer.releaseInfoReader();
            audioplayer.infoTitle = audioItem.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
            audioplayer.infoComment = "";
            audioplayer.infoLocation = audioItem.location;
            audioplayer.fillTrackInfoText();
            audioplayer.showTrackInfo = true;
            audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    private static final class ReportInfoUnreadable implements Runnable {

        final Audioplayer_1614570144_6db262b1e1 audioplayer;

        ReportInfoUnreadable(Audioplayer_1614570144_6db262b1e1 activity) {
            audioplayer = activity;
        }

        @Override
        public void run() {
            audioplayer.removeDialog(DIALOG_READING_INFO);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
