/*
 * Keeps whichever playlist it was last given, by load or by expansion; the volatile field lets any
 * thread read the latest one.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

/**
 * A stand-in for the app's playback service, which is not part of this code: no playback engine.
 * It holds the playlist that playback takes, following the playlist manager's loads and expands.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
