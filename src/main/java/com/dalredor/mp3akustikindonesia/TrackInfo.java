package com.dalredor.mp3akustikindonesia;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The tags of a track, read from the ID3v1 tag in its last 128 bytes.
 */
final class TrackInfo {

    private static final int TAG_SIZE = 128;

    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of a local track; null when it has none. */
    static TrackInfo read(Context context, String location) throws IOException {
        byte[] tag = new byte[TAG_SIZE];
        try (AssetFileDescriptor descriptor = TrackLoader.open(context, location);
             DataInputStream in = new DataInputStream(descriptor.createInputStream())) {
            long length = descriptor.getLength();
            // A file shorter than 128 bytes cannot hold a tag.
            if (length < TAG_SIZE) {
                return null;
            }
            // Moves to the last 128 bytes: for a 5000-byte file, skips 4872.
            in.skipBytes((int) (length - TAG_SIZE));
            in.readFully(tag);
        }
        // A tag starts with the ASCII bytes "TAG".
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        // Fields are artist at 33..62, album at 63..92 and year at 93..96; the title at 3..32 is
        // not read.
        return new TrackInfo(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4));
    }

    private static String text(byte[] tag, int offset, int length) {
        int end = offset;
        // A field ends at its first zero byte or at its full length.
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        // ISO_8859_1 maps each byte to one char, so no byte can fail to decode.
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
