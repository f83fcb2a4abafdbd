/*
 * Holds one playlist's tracks, with the play state that is saved alongside them, and works out
 * which track plays next. The play order is either the track indexes themselves or the
 * shuffledTracks permutation. moveToPrevious and advance step through that order, while
 * currentIndex always stores a track index, not a play position. PlaylistBuilder fills a track
 * list from parallel string arrays and builds a Playlist, possibly on a worker thread while
 * another thread calls cancel(). PlaylistLoader writes a Playlist's fields as JSON and reads them
 * back, and the Playlist(PlaylistLoader, Context) constructor then turns a finished loader into a
 * list.
 */
package com.valsavel.umamkhoir;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index, a play position and the shuffle and repeat
 * modes that decide which track comes next. shuffledTracks always holds a permutation of the
 * track indexes; it gives the play order while shuffleMode is SHUFFLE.
 */
public class Playlist {

	/**
	 * The file the screen and the playlist manager save the list to, in the app's files folder.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audio519517_playlist.json";

	/**
	 * Why the list moves on: the user asked for the next track, or the current one ended.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public enum PlaylistSource {
		AUTOMATIC, MANUAL
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Identity used by matches(); it may be null, and two null ids count as the same list.
	 */
	public String id;
	public String name;
	public ArrayList<AudioItem> tracks;
	/**
	 * Maps play position to track index. Only reshuffle() rebuilds it, so after the tracks change
	 * length it is ignored until the next reshuffle (see inShuffledOrder).
	 */
	public ArrayList<Integer> shuffledTracks;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String audioFolder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track.
	 */
	public int currentIndex = -1;
	/**
	 * Only stored here: the constructor sets it, and PlaylistLoader carries it through save and
	 * load.
	 */
	public int position;

	private Playlist(String id, String name, ArrayList<AudioItem> tracks, String audioFolder,
			ShuffleMode shuffleMode, RepeatMode repeatMode, int currentIndex, int position) {
		this.id = id;
		this.name = name;
		this.tracks = tracks;
		this.audioFolder = audioFolder;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.currentIndex = currentIndex;
		this.position = position;
		// Always a permutation, so a list whose mode is switched to SHUFFLE without reshuffle()
		// still plays in a random order.
		reshuffle();
	}

	/**
	 * The list a loader read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		this(loader.id, loader.name, loader.tracks, loader.audioFolder, loader.shuffleMode,
				loader.repeatMode, loader.currentIndex, loader.position);
	}

	/**
	 * True when the saved playlist file exists.
	 */
	public static boolean hasSavedPlaylist(Context context) {
		// getFileStreamPath resolves the name in the app's private files folder, the same folder
		// PlaylistLoader.load opens with openFileInput.
		return context.getFileStreamPath(SAVED_PLAYLIST_FILENAME).exists();
	}

	/**
	 * Called before the screen merges a freshly loaded or expanded list into the service's one.
	 * Playlists share no state, so there is nothing to reset; the merge itself works on the two
	 * instances.
	 */
	public static void prepareMerge() {
	}

	/**
	 * A new random play order over all track indexes.
	 */
	public void reshuffle() {
		// Collections.shuffle draws on its own Random, so every call gives a fresh order. Example:
		// three tracks give a permutation such as [2, 0, 1]. No tracks give an empty order.
		int count = size();
		ArrayList<Integer> order = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffledTracks = order;
	}

	/**
	 * Same list, told apart by id: a reloaded or expanded copy matches the one it replaces.
	 */
	public boolean matches(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * No range check: any value is stored, and getCurrentTrack then gives null for one that is out
	 * of range.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public int size() {
		// A null track list counts as zero tracks, so isValidIndex rejects every index for it.
		return tracks != null ? tracks.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * The track at index, or null for an index out of range.
	 */
	public AudioItem getTrack(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/**
	 * The track's url (asset or file name, or address), or null for an index out of range.
	 */
	public String getTrackUri(int index) {
		AudioItem item = getTrack(index);
		return item != null ? item.url : null;
	}

	public AudioItem getCurrentTrack() {
		return getTrack(currentIndex);
	}

	/**
	 * True when index is this list's current track, the one the player acts on: pause, stop and
	 * rewind from the track's context menu apply only to it.
	 */
	public boolean canPlayIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Moves to the previous track in play order, wrapping from the first to the last. With no
	 * current track it moves to the last. False for an empty list.
	 */
	public boolean moveToPrevious() {
		int count = size();
		if (count == 0) {
			return false;
		}
		// Example with shuffledTracks [2, 0, 1] in SHUFFLE: currentIndex 0 sits at play position
		// 1, so the list moves to trackAt(0) = 2. With currentIndex -1, playPositionOf gives -1 in
		// both orders, and the jump to count makes the step land on the last play position.
		int playPosition = playPositionOf(currentIndex);
		if (playPosition <= 0) {
			playPosition = count;
		}
		currentIndex = trackAt(playPosition - 1);
		return true;
	}

	/**
	 * Moves on in play order. MANUAL goes to the next track, wrapping at the end. COMPLETED follows
	 * repeatMode: ONE_TRACK keeps the index, ALL_TRACKS wraps at the end, OFF stops at the end and
	 * returns false with the index unchanged. With no current track it moves to the first. True
	 * when there is a track to play.
	 */
	public boolean advance(AdvanceReason reason) {
		int count = size();
		if (count == 0) {
			return false;
		}
		// Any out-of-range index, including -1, restarts at play position 0, which in SHUFFLE is
		// the first entry of the permutation rather than track 0.
		if (!isValidIndex(currentIndex)) {
			currentIndex = trackAt(0);
			return true;
		}
		// Only a finished track repeats itself; a MANUAL advance under ONE_TRACK still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Example, three tracks in SEQUENTIAL at index 2: play position 3 reaches count. COMPLETED
		// with OFF then returns false and keeps index 2, while ALL_TRACKS or a MANUAL advance
		// wraps to track 0.
		int playPosition = playPositionOf(currentIndex) + 1;
		if (playPosition >= count) {
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			playPosition = 0;
		}
		currentIndex = trackAt(playPosition);
		return true;
	}

	/**
	 * The play order is the shuffled one only in SHUFFLE mode and while the permutation still
	 * covers every track.
	 */
	private boolean inShuffledOrder() {
		// Because of the size check, tracks added or removed without a reshuffle() make every move
		// sequential until the next reshuffle.
		return shuffleMode == ShuffleMode.SHUFFLE
				&& shuffledTracks != null
				&& shuffledTracks.size() == size();
	}

	private int playPositionOf(int index) {
		// Linear search over the permutation; it gives -1 for an index the permutation lacks.
		return inShuffledOrder() ? shuffledTracks.indexOf(index) : index;
	}

	private int trackAt(int playPosition) {
		// Expects a play position in 0..size()-1.
		return inShuffledOrder() ? shuffledTracks.get(playPosition) : playPosition;
	}

	/**
	 * Collects tracks from the four parallel resource arrays (file or url, title, description,
	 * type) and builds a Playlist. The playlist manager uses it to expand a list on its worker
	 * thread, so cancel() may be called from another thread.
	 */
	public static class PlaylistBuilder {

		public enum ExpanderState {
			DEFAULT, PENDING, EXPANDING, EXPANDED, CANCELLED
		}

		public String id;
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		/**
		 * The folder under the assets that asset tracks are read from; it is passed on to the
		 * built list.
		 */
		public String audioFolder = "audio";
		/**
		 * volatile so a thread that calls cancel() or polls progress sees the worker's latest
		 * state.
		 */
		public volatile ExpanderState expanderState = ExpanderState.DEFAULT;
		/**
		 * Stay -1 and 0 unless the caller sets them, and are copied into the built list as they
		 * are.
		 */
		public int currentIndex = -1;
		public int position;

		/**
		 * build() hands out a copy, so tracks added later never reach a list that was already
		 * built.
		 */
		private final ArrayList<AudioItem> tracks = new ArrayList<>();
		/**
		 * Kept apart from expanderState so the checks inside addTracks read one flag that only
		 * cancel() sets.
		 */
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
		}

		/**
		 * A builder for expanding the list with this id; it waits in PENDING until addTracks.
		 */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
			this.expanderState = ExpanderState.PENDING;
		}

		/**
		 * Replaces the builder's tracks with those of the arrays.
		 */
		public PlaylistBuilder setTrackLists(String[] files, String[] titles,
				String[] descriptions, String[] types) {
			// Unlike addTracks, this ignores cancel() and leaves expanderState alone.
			tracks.clear();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					tracks.add(makeItem(files, titles, descriptions, types, i));
				}
			}
			return this;
		}

		/**
		 * Appends the arrays' tracks, stopping between tracks once cancel() was called.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles,
				String[] descriptions, String[] types) {
			// A builder cancelled before the call stays CANCELLED and gains no tracks.
			if (cancelled) {
				return this;
			}
			expanderState = ExpanderState.EXPANDING;
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Tracks added before the cancel stay in the builder.
					if (isCancelled()) {
						return this;
					}
					tracks.add(makeItem(files, titles, descriptions, types, i));
				}
			}
			// Keeps a cancel that came during the loop from being overwritten by EXPANDED.
			if (!cancelled) {
				expanderState = ExpanderState.EXPANDED;
			}
			return this;
		}

		public Playlist build() {
			// Both the tracks copy and the constructor's reshuffle are per call, so each build
			// gets its own list and a new random order.
			return new Playlist(id, name, new ArrayList<>(tracks), audioFolder, shuffleMode,
					repeatMode, currentIndex, position);
		}

		public void cancel() {
			cancelled = true;
			expanderState = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Artist, album and year are not in the arrays and start empty. A missing entry counts as
		 * "".
		 */
		private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions,
				String[] types, int i) {
			return new AudioItem(entry(titles, i), "", "", "", entry(files, i),
					entry(descriptions, i), AudioItem.Source.fromType(entry(types, i)));
		}

		private static String entry(String[] values, int i) {
			// Example: files of length 3 and titles of length 2 give the third track the title "".
			// A null array or a null entry also gives "".
			return values != null && i < values.length && values[i] != null ? values[i] : "";
		}
	}

	/**
	 * Writes a playlist to, and reads one from, the app's private files as JSON. The manager
	 * cancels a load from the main thread by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			LOADING, SAVING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * volatile because the main thread sets CANCELLED while load() runs elsewhere; load and
		 * parse check it between steps.
		 */
		public volatile LoaderState state;
		/**
		 * When the file was written, in ms since the epoch.
		 */
		public long timestamp;

		/**
		 * Null for a loader made for load(); only write() reads it.
		 */
		private final Playlist playlist;

		/**
		 * These fields are filled only by a parse that reads every field, and the
		 * Playlist(PlaylistLoader, Context) constructor reads them from here.
		 */
		private String id;
		private String name;
		private String audioFolder;
		private int currentIndex = -1;
		private int position;
		private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private RepeatMode repeatMode = RepeatMode.OFF;
		private ArrayList<AudioItem> tracks;

		/**
		 * A loader for load().
		 */
		public PlaylistLoader() {
			this.playlist = null;
			this.state = LoaderState.LOADING;
		}

		/**
		 * A loader that writes playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			this.state = LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads filename from the app's files. Ends FINISHED, or FAILED with an IOException for a
		 * missing (FileNotFoundException) or unreadable file, or stops early and stays CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before the call never opens the file.
			if (isCancelled()) {
				return;
			}
			try {
				String text;
				InputStream in = context.openFileInput(filename);
				try {
					// The whole file is read into memory before parsing, with a check for a cancel
					// after each 8192-byte block.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						if (isCancelled()) {
							// Returning here skips parse, so the loader stays CANCELLED and its
							// fields keep their defaults; the finally still closes the stream.
							return;
						}
						bytes.write(buffer, 0, count);
					}
					text = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
				parse(text);
			} catch (IOException e) {
				// A cancel wins over the failure, so a cancelled load never ends FAILED; the
				// exception is rethrown either way.
				if (!isCancelled()) {
					state = LoaderState.FAILED;
				}
				throw e;
			}
		}

		private void parse(String text) throws IOException {
			try {
				JSONObject json = new JSONObject(text);
				// getJSONArray, getString, getInt and getLong throw for a missing key, so those
				// keys are required; the optString fields may be absent.
				JSONArray trackArray = json.getJSONArray("tracks");
				ArrayList<AudioItem> loadedTracks = new ArrayList<>(trackArray.length());
				for (int i = 0; i < trackArray.length(); i++) {
					if (isCancelled()) {
						// Leaves every field unset, because they are assigned only after the loop.
						return;
					}
					JSONObject track = trackArray.getJSONObject(i);
					// Android's JSONObject.put leaves out a key whose value is null, and optString
					// with a null fallback reads a missing key back as null, so null track fields
					// come back null after a save and load.
					loadedTracks.add(new AudioItem(
							track.optString("title", null),
							track.optString("artist", null),
							track.optString("album", null),
							track.optString("year", null),
							track.optString("url", null),
							track.optString("description", null),
							AudioItem.Source.valueOf(track.getString("source"))));
				}
				id = json.optString("id", null);
				name = json.optString("name", null);
				audioFolder = json.optString("audioFolder", null);
				currentIndex = json.getInt("currentIndex");
				position = json.getInt("position");
				// valueOf throws IllegalArgumentException for an unknown name, which the catch
				// turns into an IOException just like a JSON error.
				shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				timestamp = json.getLong("timestamp");
				// Assigned last, so tracks stays null unless every field above was read.
				tracks = loadedTracks;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist file: " + e.getMessage(), e);
			}
			// Even after a full parse, FINISHED is set only when no cancel came in.
			if (!isCancelled()) {
				state = LoaderState.FINISHED;
			}
		}

		/**
		 * Writes the playlist as UTF-8 JSON, stamped with the current time. The caller flushes and
		 * closes out.
		 */
		public void write(DataOutputStream out) throws IOException {
			// Stamped before the JSON is built, so after write() the loader's timestamp equals the
			// one saved in the file.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("audioFolder", playlist.audioFolder);
				json.put("currentIndex", playlist.currentIndex);
				json.put("position", playlist.position);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("timestamp", timestamp);
				JSONArray trackArray = new JSONArray();
				// Iterates by size(), so a playlist with a null track list is written with an
				// empty tracks array.
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					AudioItem item = playlist.tracks.get(i);
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("url", item.url);
					track.put("description", item.description);
					track.put("source", item.source.name());
					trackArray.put(track);
				}
				json.put("tracks", trackArray);
				// Written as raw bytes with no length prefix, so a reader takes the whole file as
				// the JSON text.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException("Cannot write playlist: " + e.getMessage(), e);
			}
		}
	}
}
