/*
 * Keeps the playlist last handed over by loading; on expansion it drops it only when it is the
 * same object, so a newer playlist stays.
 */
package com.selredor.jordandev;

/**
 * The part of the app's audio service that the playlist manager calls: it keeps the playlist to
 * play. Playing it is not written here.
 */
public final class AudioService {
    private static Playlist playlist;
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }
    /**
     * The playlist handed in was replaced by its expansion, so it is let go.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }
}
