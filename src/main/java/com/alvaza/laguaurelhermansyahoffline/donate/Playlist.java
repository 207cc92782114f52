/*
 * Models a playlist as an immutable value with two producers. PlaylistFile reads and writes it as
 * JSON in the app's private files. PlaylistBuilder assembles it from parallel string arrays. Both
 * record progress in a volatile state that another thread may set to CANCELLED, and each stops at
 * its next check. Both hand their track list to the private constructor, which copies it, so later
 * changes to the producer leave the playlist untouched.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its settings and its tracks. It is read from and written to the app's private files
 * through PlaylistFile, and built from resource arrays through PlaylistBuilder.
 */
public class Playlist {
	public final String id;
	public final String title;
	public final String description;
	public final int shuffleMode;
	public final int repeatMode;
	public final String artwork;
	public final List<Track> tracks;

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	private Playlist(String id, String title, String description, int shuffleMode, int repeatMode,
			String artwork, List<Track> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.artwork = artwork;
		// Copied and wrapped, so neither the producer's list nor callers can change the playlist's
		// tracks afterwards.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * Builds the playlist from a file that was read.
	 */
	public Playlist(PlaylistFile file, Context context) {
		this(file.id, file.title, file.description, file.shuffleMode, file.repeatMode, file.artwork,
				file.tracks);
	}

	/**
	 * A playlist's file in the app's private files, in JSON: the time it was written, the
	 * playlist's settings and its tracks.
	 */
	public static class PlaylistFile {
		public enum FileState {
			IDLE, READING, WRITING, DONE, CANCELLED, FAILED
		}

		/**
		 * Volatile so a cancel set from another thread is seen by a read running on this one.
		 */
		public volatile FileState state = FileState.IDLE;
		/**
		 * Milliseconds since the epoch of the last write, set by write and restored by read.
		 */
		public long timestamp;
		private String id;
		private String title;
		private String description;
		private int shuffleMode;
		private int repeatMode;
		private String artwork;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			id = playlist.id;
			title = playlist.title;
			description = playlist.description;
			shuffleMode = playlist.shuffleMode;
			repeatMode = playlist.repeatMode;
			artwork = playlist.artwork;
			// Track fields are final Strings, so sharing the same Track objects with the playlist
			// is enough.
			tracks.addAll(playlist.tracks);
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException. The read stops, leaving the state
		 * CANCELLED, once something sets that state.
		 */
		public void read(Context context, String name) throws IOException {
			state = FileState.READING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.openFileInput(name), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Checked once per line, so a cancel takes effect at the next line. Returning
					// here leaves the state CANCELLED and the fields unchanged.
					if (isCancelled()) {
						return;
					}
					text.append(line).append('\n');
				}
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				// timestamp and id are required, so a missing one fails the read. The other
				// settings fall back to an empty string or 0.
				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				title = json.optString("title");
				description = json.optString("description");
				shuffleMode = json.optInt("shuffleMode");
				repeatMode = json.optInt("repeatMode");
				artwork = json.optString("artwork");
				JSONArray list = json.optJSONArray("tracks");
				// A file without a tracks array reads as a playlist with no tracks.
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject track = list.getJSONObject(i);
					tracks.add(new Track(track.getString("file"), track.optString("title"),
							track.optString("description"), track.optString("trackType")));
				}
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(name + ": " + e.getMessage(), e);
			}
			// A cancel that arrives during parsing is kept: the fields are filled, yet the state
			// stays CANCELLED.
			if (!isCancelled()) {
				state = FileState.DONE;
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		public void write(Context context, String name) throws IOException {
			state = FileState.WRITING;
			try {
				JSONArray list = new JSONArray();
				for (Track track : tracks) {
					list.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				// The time is taken before writing and kept even when the write then fails.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id)
						.put("title", title).put("description", description)
						.put("shuffleMode", shuffleMode).put("repeatMode", repeatMode)
						.put("artwork", artwork).put("tracks", list);
				// MODE_PRIVATE replaces any existing file of this name.
				try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = FileState.DONE;
			} catch (JSONException | IOException e) {
				state = FileState.FAILED;
				// JSONException is wrapped, so callers only handle IOException, and the state is
				// FAILED either way.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from parallel arrays, one track a file. A cancelled builder builds
	 * nothing.
	 */
	public static class PlaylistBuilder {
		public enum BuilderState {
			PENDING, RUNNING, DONE, CANCELLED
		}

		/**
		 * Volatile so a cancel from another thread stops addTracks between two tracks.
		 */
		public volatile BuilderState state = BuilderState.PENDING;
		public String description;
		public int shuffleMode;
		public String artwork;
		public int repeatMode;
		private final String id;
		private final String title;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Takes the same index from each array; an array shorter than files gives null there.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Only the first call moves PENDING to RUNNING; a cancelled builder stays CANCELLED.
			if (state == BuilderState.PENDING) {
				state = BuilderState.RUNNING;
			}
			// Three files with two titles give a third track with a null title. Entries beyond
			// files.length in the other arrays are ignored.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			return this;
		}

		private static String at(String[] values, int index) {
			// Each array must be non-null; only a short one is tolerated.
			return index < values.length ? values[index] : null;
		}

		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// A second build after DONE makes another playlist from the same tracks.
			state = BuilderState.DONE;
			return new Playlist(id, title, description, shuffleMode, repeatMode, artwork, tracks);
		}

		public void cancel() {
			state = BuilderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}
}
