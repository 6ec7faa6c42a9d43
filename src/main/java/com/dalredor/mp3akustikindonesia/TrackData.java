package com.dalredor.mp3akustikindonesia;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A track that TrackLoader found playable, as the player opens it.
 */
final class TrackData {

    final String location;

    TrackData(String location) {
        this.location = location;
    }

    void setDataSource(Context context, MediaPlayer player) throws IOException {
        if (TrackLoader.isRemote(location)) {
            // A remote location is played from its URL.
            player.setDataSource(location);
        } else {
            // The descriptor is closed once the player has been given it.
            try (AssetFileDescriptor descriptor = TrackLoader.open(context, location)) {
                player.setDataSource(descriptor);
            }
        }
    }
}
