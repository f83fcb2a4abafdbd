/*
 * Background service that loads, expands and saves a single shared playlist, one intent at a time
 * on its worker thread. Outcomes go out as local broadcasts, and each step's status is also
 * committed to private shared preferences so other components can query it through the static
 * helpers without binding. The playlist itself is held in a static field: LOAD fills it, EXPAND
 * builds a larger copy from it and replaces it, and SAVE writes it out, so EXPAND and SAVE need an
 * earlier load or setCurrentPlaylist. CANCEL takes effect in onStartCommand on the main thread,
 * flagging the running loader or expander, which the worker checks after each step.
 */
package com.valsavel.umamkhoir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519517_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix while extras use the shorter one below, so
	 * receivers must use these exact keys.
	 */
	private static final String PM_ACTION_PREFIX = "com.valsavel.umamkhoir.Audio519517.PlaylistManager.";
	private static final String PM_EXTRA_PREFIX = "com.valsavel.umamkhoir.PlaylistManager.";

	private static final String ACTION_LOAD = PM_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PM_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PM_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PM_ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = PM_ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = PM_EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = PM_EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Lets receivers build filters for the broadcast actions, which all start with this prefix.
	 */
	public static String getActionPrefix() {
		return PM_ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age loads;
	 * LOAD intents without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio519517_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final long DEFAULT_MAXIMUM_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String SHARED_PREF_FILENAME = "com.valsavel.umamkhoir.Audio519517.PlaylistManager";

	private static final String SP_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change these while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared with other classes through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public Audio519517_PlaylistManager() {
		super("Audio519517_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file reads fully, is not cancelled and is fresh enough;
	 * otherwise null. Missing files give NOT_FOUND, other IO errors ERROR_LOADING, old data STALE;
	 * a cancelled load or a FAILED state with no exception returns null and leaves the status as
	 * it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus failStatus = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try
		{
			// Time is taken before the read, so the load's own duration does not add to the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled())
			{
				if (playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED)
				{
					long actualAge = now - playlistLoader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp two hours old gives actualAge
					// 7,200,000, accepted; a timestamp in the future gives a negative age and,
					// with maxAge above 0, STALE.
					if (maxAge <= 0 || (actualAge >= 0 && actualAge <= maxAge)) {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						failStatus = PlaylistStatus.STALE;
					}
				}
			}
		}
		catch (FileNotFoundException fnf) {
			failStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			failStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (failStatus != null) {
			setStatus(failStatus);
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS))
		{
			String statusString = sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, since an expand may save when done.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is loading or in SAVING state is marked cancelled unless the service status is
	 * SAVING; a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.expanderState == Playlist.PlaylistBuilder.ExpanderState.PENDING || playlistExpander.expanderState == Playlist.PlaylistBuilder.ExpanderState.EXPANDING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			boolean successfullyLoaded;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see the service
				// busy right away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				@SuppressWarnings("UnnecessaryLocalVariable")
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAXIMUM_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// The flag covers a cancel that arrived before the loader existed; the loader and
				// expander checks cover one that arrived mid-work.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				successfullyLoaded = playlist != null;
				if (successfullyLoaded)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published before the broadcast so receivers calling
					// getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				else  // !successfullyLoaded
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// check the current playlist before anything else
				final Playlist currentPlaylist = Audio519517_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for error broadcasts sent after the expander runs.
				String targetPlaylistId = currentPlaylist.id;
				// All four ids must be given; the default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one passes this test and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the current playlist's id and name, and the lines
						// below copy index, repeat, shuffle and position, so playback state
						// carries over to the expanded list.
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						String[] trackFiles = resources.getStringArray(filesResId);
						String[] trackTitles = resources.getStringArray(titlesResId);
						String[] trackDescriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.currentIndex = currentPlaylist.currentIndex;
						playlistExpander.repeatMode = currentPlaylist.repeatMode;
						playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
						playlistExpander.position = currentPlaylist.position;
						newPlaylist = playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
					}
				}
				// A cancel can land while addTracks or build runs, so this is checked again after
				// them.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylistId);
					return;
				}
				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers read the expanded playlist.
					Audio519517_PlaylistManager.currentPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcast);
					if (saveAfterExpanding) {
						// Saving runs in this same worker call, moving the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
				else /* (newPlaylist == null) */
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a PlaylistLoader kept in the field, so a cancel from onStartCommand or
	 * onDestroy can mark it too. Status ends as SAVED with a saved broadcast, or ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		try {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
			DataOutputStream playlistOut = null;
			try {
				// MODE_PRIVATE replaces any existing file of that name in app-private storage.
				playlistOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				playlistLoader.write(playlistOut);
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
			} catch (IOException ioe) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
				// Rethrown so the outer catch reports the error. The finally block still closes,
				// which flushes first and closes the file even when the flush fails; a failure
				// there is also caught outside.
				throw ioe;
			}
			finally {
				if (playlistOut != null) {
					playlistOut.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel is seen even while the
	 * worker is busy with an earlier intent. The CANCEL intent still goes to super and is queued;
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the service to stop once cancellation has been flagged.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field and commits synchronously, so another component reading the status just
	 * after this call sees the new value; the commit blocks the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so every caller runs setStatus first to put the failure reason into
	 * the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Lets other code replace the shared playlist; later EXPAND and SAVE intents act on it.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio519517_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
