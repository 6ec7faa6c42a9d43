/*
 * Plays one track at a time with a single MediaPlayer, which is released before the next one is
 * made. A PLAY start request carries only a location. When a track completes, playNext finds that
 * location in the static shared playlist and loads the following track through TrackLoader. The
 * service stops itself after the last track, on a load error, or when the location is not in the
 * playlist.
 */
package com.dalredor.mp3akustikindonesia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track it is handed with a MediaPlayer and, when a track ends, the next track of the
 * playlist it plays from.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.dalredor.mp3akustikindonesia.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.dalredor.mp3akustikindonesia.extra.LOCATION";

    /** The playlist played from; the PlaylistManagers hand over each newer instance of it. */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    private String location;

    static Intent createPlayIntent(Context context, TrackData trackData) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_LOCATION, trackData.location);
    }

    static void onPlaylistLoaded(Playlist loaded) {
        keepNewest(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        keepNewest(expanded);
    }

    /**
     * The newest copy is accepted only when no playlist is held yet or when it has the same id, so
     * a playlist with another id never replaces the one being played.
     */
    private static void keepNewest(Playlist newest) {
        Playlist current = playlist;
        if (newest != null && (current == null || current.id.equals(newest.id))) {
            playlist = newest;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(new TrackData(intent.getStringExtra(EXTRA_LOCATION)));
        }
        return START_NOT_STICKY;
    }

    private void play(TrackData trackData) {
        // Releasing first means a new request stops the track that was playing.
        release();
        location = trackData.location;
        player = new MediaPlayer();
        // prepareAsync returns at once, and playback starts from this listener when preparation
        // completes.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(finished -> playNext());
        try {
            trackData.setDataSource(this, player);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void playNext() {
        Playlist current = playlist;
        if (current != null) {
            // The bound stops one short of the end because the last track has no successor. With
            // tracks a, b, c and b playing, c is loaded; with c playing, the loop finds nothing
            // and the service stops. The first track with a matching location wins.
            for (int i = 0; i < current.tracks.size() - 1; i++) {
                if (current.tracks.get(i).location.equals(location)) {
                    TrackLoader.load(this, current.tracks.get(i + 1), new TrackLoader.LoadCallback() {
                        @Override
                        public void onLoaded(TrackData trackData) {
                            play(trackData);
                        }

                        @Override
                        public void onError(String message, int status) {
                            stopSelf();
                        }
                    });
                    return;
                }
            }
        }
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
