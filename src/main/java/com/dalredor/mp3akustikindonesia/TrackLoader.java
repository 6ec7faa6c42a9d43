package com.dalredor.mp3akustikindonesia;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Resolves a playlist item into the TrackData that the player opens.
 */
final class TrackLoader {

    interface LoadCallback {
        void onLoaded(TrackData trackData);

        /**
         * status is STATUS_UNREACHABLE or STATUS_NOT_FOUND.
         */
        void onError(String message, int status);
    }

    /** A remote track with no network to reach it. */
    static final int STATUS_UNREACHABLE = -1;
    /** A local track that does not exist or can't be opened. */
    static final int STATUS_NOT_FOUND = -3;

    private TrackLoader() {
    }

    static boolean isRemote(String location) {
        return location.startsWith("http://") || location.startsWith("https://");
    }

    /** Opens a local track: an absolute file path or the name of an asset. */
    static AssetFileDescriptor open(Context context, String location) throws IOException {
        if (location.startsWith("/")) {
            File file = new File(location);
            // The descriptor covers the whole file, from offset 0.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        }
        // openFd throws for an asset stored compressed in the package.
        return context.getAssets().openFd(location);
    }

    /** Tells the callback, before it returns, what the item resolved to. */
    static void load(Context context, AudioItem item, LoadCallback callback) {
        if (isRemote(item.location)) {
            // Only the network is checked; the remote track itself is not contacted.
            if (NetworkChecker.isConnected()) {
                callback.onLoaded(new TrackData(item.location));
            } else {
                callback.onError(context.getString(R.string.unable_to_reach_track, item.title),
                        STATUS_UNREACHABLE);
            }
            return;
        }
        // Opened and closed at once just to prove the track opens; TrackData opens it again when
        // played.
        try (AssetFileDescriptor descriptor = open(context, item.location)) {
            callback.onLoaded(new TrackData(item.location));
        } catch (IOException e) {
            callback.onError(context.getString(R.string.unable_to_open_track, item.title),
                    STATUS_NOT_FOUND);
        }
    }
}
