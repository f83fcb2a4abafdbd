/*
 * Commands arrive as start intents (PLAY, PAUSE, STOP, PREV, NEXT), while bound clients call the
 * getters and setters directly. A PLAY for a playlist the service does not hold sends the
 * request's load PendingIntent and parks the request; later the playlist manager's worker thread
 * calls onPlaylistLoaded, which hops to the main thread and plays the list. playTrack builds a
 * fresh MediaPlayer for each track and prepares it asynchronously, and the prepared, completion
 * and error listeners drive playback from there. Every state change goes through setState, which
 * mirrors it into the playlist, starts or stops the once-a-second position broadcasts and
 * announces the change.
 */
package com.valsavel.umamkhoir;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valsavel.umamkhoir.Playlist.AdvanceReason;
import com.valsavel.umamkhoir.Playlist.RepeatMode;
import com.valsavel.umamkhoir.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays a playlist's tracks with one MediaPlayer: bundled assets
 * under the playlist's audio folder, files cached by AudioCacheService or named by path, and http
 * streams. Changes go out as local broadcasts.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.valsavel.umamkhoir.audio.action.";
	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	public static final String ACTION_PREV = ACTION_PREFIX + "PREV";
	public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String BROADCAST_PREFIX = "com.valsavel.umamkhoir.broadcast.";
	public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.valsavel.umamkhoir.extra.";
	public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	/**
	 * The cache file whose map tells which tracks are downloaded.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static final int POSITION_INTERVAL_MILLISECS = 1000;

	/**
	 * The running instance, so the playlist manager's worker thread can hand over a loaded list.
	 */
	private static volatile AudioService runningService;

	/**
	 * Where the next prepared track starts, in ms; used once, then back to 0.
	 */
	public int startPosition;

	private Playlist playlist;
	/**
	 * Kept for when no playlist is held; getRepeatMode prefers the playlist's own mode.
	 */
	private RepeatMode repeatMode = RepeatMode.OFF;
	private boolean autoStart;
	private int playerType;

	private MediaPlayer player;
	/**
	 * True from onPrepared until the player is released; calls that need a loaded track check it
	 * first.
	 */
	private boolean prepared;
	private boolean streaming;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;

	/**
	 * A PLAY for a playlist this service does not hold waits here until that list arrives.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reposts itself every second only while playing and prepared, so the chain ends by itself on
	 * pause or stop.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing && prepared) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// START, sent when binding, only records the player type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				// Dropping the waiting request keeps a playlist that arrives after STOP from
				// starting playback.
				pendingPlaylistId = null;
				stop();
				stopSelf();
			} else if (ACTION_PREV.equals(action)) {
				if (playlist != null && playlist.moveToPrevious()) {
					changeTrack();
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
					changeTrack();
				}
			}
		}
		// Not sticky: if the system kills the service, it is not restarted until a new command
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points here, so a newer instance's registration survives.
		if (runningService == this) {
			runningService = null;
		}
		// Removes the position updates and any playlist delivery still queued for this instance.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		if (playlist != null) {
			playlist.playerState = PlaybackState.Stopped;
		}
		super.onDestroy();
	}

	/**
	 * Called by the playlist manager, on its worker thread, with a list it has loaded.
	 */
	public static void onPlaylistLoaded(Playlist loadedPlaylist) {
		deliverPlaylist(loadedPlaylist);
	}

	/**
	 * Called by the playlist manager, on its worker thread, with a list it has expanded.
	 */
	public static void onPlaylistExpanded(Playlist expandedPlaylist) {
		deliverPlaylist(expandedPlaylist);
	}

	private static void deliverPlaylist(final Playlist newPlaylist) {
		final AudioService service = runningService;
		// With no running service the list is dropped. Posting to the main handler keeps all
		// playlist and player access on one thread.
		if (service != null && newPlaylist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playPendingRequest(newPlaylist);
				}
			});
		}
	}

	/**
	 * Plays the waiting request once the list it names arrives; other lists are ignored.
	 */
	private void playPendingRequest(Playlist newPlaylist) {
		// Example: a PLAY for list "b" at index 4 waits; list "a" arriving is ignored, then "b"
		// arriving becomes the playlist and track 4 (or the track with the requested title) plays.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
			pendingPlaylistId = null;
			setPlaylist(newPlaylist);
			playTrack(findTrack(pendingIndex, pendingTitle));
		}
	}

	/**
	 * A PLAY naming another playlist than the one held asks for that list to be loaded and waits.
	 * Without a track index the playlist's current track is played.
	 */
	private void play(Intent intent) {
		// A new PLAY replaces any earlier waiting request.
		pendingPlaylistId = null;
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		String title = intent.getStringExtra(EXTRA_TITLE);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
				playlist != null ? playlist.getCurrentIndex() : 0);

		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent, the request for an unknown playlist is dropped and nothing
			// plays.
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				pendingTitle = title;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent means the list will never arrive, so nothing is left
					// waiting.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist != null) {
			playTrack(findTrack(index, title));
		}
	}

	/**
	 * The index, unless a title is given that the track there does not have and another track
	 * has (the list may have changed since the request was made).
	 */
	private int findTrack(int index, String title) {
		AudioItem item = playlist.getTrack(index);
		// Example: index 3 is titled "C", "B" is requested and sits at index 1, so the result is
		// 1. If no track is titled "B", 3 is returned, and playTrack falls back to 0 if 3 is out
		// of range.
		if (title != null && (item == null || !title.equals(item.title))) {
			int count = playlist.size();
			for (int i = 0; i < count; i++) {
				if (title.equals(playlist.getTrack(i).title)) {
					return i;
				}
			}
		}
		return index;
	}

	/**
	 * Makes the track at index current and prepares it; an invalid index plays the first track. A
	 * paused current track resumes instead.
	 */
	private void playTrack(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getTrack(index);

		// Resuming keeps the player and its position; a paused track that is not yet prepared goes
		// back to Preparing, so onPrepared starts it.
		if (state == PlaybackState.Paused && player != null
				&& AudioItem.isSame(item, currentItem)) {
			if (prepared) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				setState(PlaybackState.Preparing);
			}
			return;
		}

		// Each track gets a new player. Releasing the old one first also stops the position
		// updates and clears prepared and streaming.
		releasePlayer();
		currentItem = item;
		// Listeners get TRACK_CHANGED first, then the Preparing state, then the new title.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
		broadcast(textIntent);

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				prepared = true;
				if (startPosition > 0) {
					mediaPlayer.seekTo(startPosition);
				}
				startPosition = 0;
				// A pause that came while preparing keeps the prepared track paused.
				if (state == PlaybackState.Preparing) {
					mediaPlayer.start();
					setState(PlaybackState.Playing);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// At the end of a track the playlist picks the next one; when it has none,
				// playback stops and the service ends itself.
				if (playlist != null && playlist.advance(AdvanceReason.COMPLETED)) {
					playTrack(playlist.getCurrentIndex());
				} else {
					stop();
					stopSelf();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				fail();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		try {
			setDataSource(item);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	/**
	 * Assets are opened from the playlist's audio folder. Other tracks play from the cached copy
	 * when there is one, else http addresses are streamed and anything else is a file path.
	 */
	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.audioFolder;
			// Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; an empty folder opens
			// "a.mp3" from the assets root.
			String path = folder == null || folder.length() == 0
					? item.url : folder + "/" + item.url;
			AssetFileDescriptor descriptor = getAssets().openFd(path);
			try {
				player.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
			} finally {
				// setDataSource has taken what it needs by the time it returns, so the descriptor
				// is closed here whether or not it succeeded.
				descriptor.close();
			}
		} else {
			String cachedPath = getCachedPath(item.url);
			if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				// Only http and https count as streaming; any other url is handed to the player as
				// a path.
				streaming = item.hasUrl();
				player.setDataSource(item.url);
			}
		}
	}

	/**
	 * The downloaded copy's path, or null when the url is not cached or its file is gone.
	 */
	private static String getCachedPath(String url) {
		// Only a map registered under this name is consulted; when none is registered, every
		// non-asset track plays from its url.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (cacheMap != null && url != null && url.length() > 0 && cacheMap.isCached(url)) {
			String path = cacheMap.getPath(url);
			// A marked entry whose file has been deleted falls back to the url instead of failing.
			if (path != null && path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * Drops the player that could not play the current track and reports it.
	 */
	private void fail() {
		String name = getTrackTitle();
		// The title is read before stop clears currentItem; an untitled track is named by its url.
		if (name.length() == 0 && currentItem != null && currentItem.url != null) {
			name = currentItem.url;
		}
		// The Stopped state is broadcast before ERROR.
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, name));
		broadcast(intent);
	}

	private void pause() {
		if (state == PlaybackState.Playing && prepared) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	/**
	 * After PREV or NEXT has moved the current index: plays the new track if a track was playing
	 * or preparing, or if auto start is on; otherwise only the selection moves and playback stops.
	 */
	private void changeTrack() {
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing || autoStart) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
			// TRACK_CHANGED follows the stop so listeners show the newly selected track even
			// though nothing plays.
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// Removing before reposting keeps a single updater chain however often the state is set;
		// the first position goes out one second after playing starts.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLISECS);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// The player type recorded from the last command goes out with every state broadcast.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Sent through LocalBroadcastManager, so only receivers in this process get it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The list that PLAY, PREV, NEXT and completion act on. A track already playing goes on until
	 * one of those changes it.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * When on, PREV and NEXT start the new track even while paused or stopped.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getTrackTitle() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/**
	 * The track being played, prepared or paused; null when stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			// Also written into the held playlist.
			playlist.repeatMode = repeatMode;
		}
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		// SEQUENTIAL when no playlist is held.
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/**
	 * In ms; -1 while no prepared track is loaded.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * In ms; -1 while no prepared track is loaded.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isLoaded() {
		return prepared;
	}

	/**
	 * True while the current track is played from an http address rather than a file or asset.
	 */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/**
	 * Seeks the loaded track and reports the new position; does nothing while none is loaded.
	 */
	public void seekTo(int position) {
		if (prepared) {
			// The new position is broadcast right away rather than at the next periodic update.
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	/**
	 * Action strings for callers that build command intents for this service.
	 */
	public String playAction() {
		return ACTION_PLAY;
	}

	public String pauseAction() {
		return ACTION_PAUSE;
	}

	public String stopAction() {
		return ACTION_STOP;
	}

	public String prevAction() {
		return ACTION_PREV;
	}

	public String nextAction() {
		return ACTION_NEXT;
	}
}
