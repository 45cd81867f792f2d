/*
 * Models an immutable playlist and the two helpers that produce one. PlaylistExpander gathers
 * metadata and tracks, and build copies them into a Playlist. PlaylistStore writes a Playlist to a
 * private app file as one JSON object, and reads one back into an expander that the
 * Playlist(store, context) constructor then copies. Both helpers keep a volatile state that
 * another thread may set to cancelled, and their private advance never overwrites a cancel.
 */
package com.quatalor.alhilal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, metadata and tracks.
 */
public class Playlist {

	/**
	 * JSON keys of the playlist object; TITLE and DESCRIPTION also name fields inside each track
	 * object.
	 */
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String IMAGE = "image";
	private static final String AUTHOR = "author";
	private static final String CATEGORY = "category";
	private static final String TRACKS = "tracks";
	private static final String FILE = "file";
	private static final String TYPE = "type";
	private static final String TIMESTAMP = "timestamp";

	public final String id;
	public final String title;
	public final String description;
	public final String image;
	public final String author;
	public final String category;
	public final List<Track> tracks;

	/**
	 * The playlist that the store has just loaded.
	 */
	public Playlist(PlaylistStore store, Context context) {
		// store.loaded is set only by a load that parsed fully; until then it is null and this
		// throws NullPointerException.
		this(store.loaded);
	}

	private Playlist(PlaylistExpander source) {
		id = source.id;
		title = source.title;
		description = source.description;
		image = source.image;
		author = source.author;
		category = source.category;
		// A copy in an unmodifiable list, so tracks the expander gains later never show in this
		// playlist.
		tracks = Collections.unmodifiableList(new ArrayList<Track>(source.tracks));
	}

	public static final class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Builds a playlist from an id, a title, metadata and tracks. Once cancelled, it adds no more
	 * tracks.
	 */
	public static final class PlaylistExpander {

		public enum ExpansionState { PENDING, RUNNING, FINISHED, CANCELLED }

		public final String id;
		public final String title;
		public String description;
		public String image;
		public String author;
		public String category;
		/**
		 * Volatile so a cancel from another thread is seen by the loop in addTracks before its
		 * next track.
		 */
		public volatile ExpansionState state = ExpansionState.PENDING;
		private final List<Track> tracks = new ArrayList<Track>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per file, taking its title, description and type at the same index.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Titles, descriptions and types must each be at least as long as files, or the loop
			// throws ArrayIndexOutOfBoundsException; extra entries in longer arrays are ignored. A
			// cancel stops the loop before the next track, keeps the tracks added so far, and
			// FINISHED is then not set.
			advance(ExpansionState.RUNNING);
			for (int i = 0; i < files.length && ! isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
			}
			advance(ExpansionState.FINISHED);
			return this;
		}

		/**
		 * Works in any state, so a cancelled expander still builds a playlist with the tracks it
		 * got; callers check isCancelled themselves.
		 */
		public Playlist build() {
			return new Playlist(this);
		}

		public synchronized void cancel() {
			state = ExpansionState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpansionState.CANCELLED;
		}

		/**
		 * Synchronized with cancel, so a cancel cannot land between the check and the write and
		 * then be lost.
		 */
		private synchronized void advance(ExpansionState next) {
			if (! isCancelled()) {
				state = next;
			}
		}
	}

	/**
	 * Reads and writes a playlist, with the time it was saved, as JSON in the app's own file of
	 * the given name.
	 */
	public static final class PlaylistStore {

		public enum StorageState { IDLE, LOADING, SAVING, CANCELLED, FAILED }

		/**
		 * Volatile because the manager sets CANCELLED from the main thread while a load or save
		 * runs on its worker thread.
		 */
		public volatile StorageState state = StorageState.IDLE;
		/** When the playlist was saved, in ms since the epoch. */
		public long timestamp;
		/**
		 * Null for a loading store; save reads its fields, so only a store built with a playlist
		 * can save.
		 */
		private final Playlist playlist;
		private PlaylistExpander loaded;

		/** A store to load a playlist. */
		public PlaylistStore() {
			this(null);
		}

		/** A store to save the playlist. */
		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read, or is not a playlist (the state is then FAILED)
		 */
		public void load(Context context, String filename) throws IOException {
			advance(StorageState.LOADING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, count);
				}
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// optString with a null fallback turns a missing key into a null field, while a
				// missing tracks array or timestamp throws JSONException and fails the load.
				PlaylistExpander expander = new PlaylistExpander(json.optString(ID, null), json.optString(TITLE, null));
				expander.description = json.optString(DESCRIPTION, null);
				expander.image = json.optString(IMAGE, null);
				expander.author = json.optString(AUTHOR, null);
				expander.category = json.optString(CATEGORY, null);
				JSONArray tracks = json.getJSONArray(TRACKS);
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					expander.tracks.add(new Track(track.optString(FILE, null), track.optString(TITLE, null),
							track.optString(DESCRIPTION, null), track.optString(TYPE, null)));
				}
				// The timestamp and loaded are set only after every track parsed, so a failure
				// part way leaves both unchanged.
				timestamp = json.getLong(TIMESTAMP);
				loaded = expander;
			}
			catch (JSONException e) {
				advance(StorageState.FAILED);
				throw new IOException(filename + " is not a playlist", e);
			}
			advance(StorageState.IDLE);
		}

		public void save(Context context, String filename) throws IOException {
			advance(StorageState.SAVING);
			timestamp = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put(FILE, track.file).put(TITLE, track.title)
							.put(DESCRIPTION, track.description).put(TYPE, track.type));
				}
				// org.json's put drops a key whose value is null, and load's optString fallback
				// turns it back into null, so null fields round-trip.
				JSONObject json = new JSONObject().put(ID, playlist.id).put(TITLE, playlist.title)
						.put(DESCRIPTION, playlist.description).put(IMAGE, playlist.image)
						.put(AUTHOR, playlist.author).put(CATEGORY, playlist.category)
						.put(TRACKS, tracks).put(TIMESTAMP, timestamp);
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			advance(StorageState.IDLE);
		}

		/** A cancel is never overwritten. */
		private synchronized void advance(StorageState next) {
			if (! isCancelled()) {
				state = next;
			}
		}
	}
}
