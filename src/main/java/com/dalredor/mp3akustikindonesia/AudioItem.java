package com.dalredor.mp3akustikindonesia;

/**
 * One track of a playlist. The location is an http(s) URL, an absolute file path or the name of
 * an asset shipped with the app.
 */
final class AudioItem {

    final String title;
    final String location;
    final String description;
    final String trackType;

    /**
     * All four fields are fixed once built.
     */
    AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
