/*
 * Holds the playlist the playlist manager hands on after a fresh load, and lets it go when an
 * expansion replaces that same playlist object.
 */
package com.quatalor.alhilal;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist that playback would use, as the playlist manager hands it on.
 */
public final class AudioService {

	static Playlist playlist;

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * @param retained the playlist as it was before expanding; it is let go when it is the one kept
	 */
	static void playlistExpanded(Playlist retained) {
		if (playlist == retained) {
			playlist = null;
		}
	}
}
