package com.zalrevio.radioplayer;

/** One track of the device's music, as the page's LoadMusicFiles_Android reads it. */
public class AudioModel {
    /**
     * These field names are the JSON keys the page reads, such as path and title.
     */
    String path;
    String title;
    String album;
    String artist;

    AudioModel(String path, String title, String album, String artist) {
        this.path = path;
        this.title = title;
        this.album = album;
        this.artist = artist;
    }
}
