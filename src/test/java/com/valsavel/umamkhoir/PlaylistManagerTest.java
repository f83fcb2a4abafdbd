/*
 * Tests Audio519517_PlaylistManager, both by starting its LOAD, SAVE, EXPAND and CANCEL requests
 * directly and through Audio519517 screens that use it. Each broadcast it sends is added to got as
 * the action's tail and the STATUS extra, for example "PLAYLIST_NOT_LOADED:STALE". run() clears
 * got, starts one request and waits for the expected entry. The current playlist is reached
 * through static methods of the manager, so tests set or clear it before a request and read it
 * afterwards. file() writes a saved list by hand, and its timestamp decides whether a load treats
 * it as stale.
 */
package com.valsavel.umamkhoir;

import android.app.Application;
import android.app.PendingIntent;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.*;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import static com.valsavel.umamkhoir.Audio519517_PlaylistManager.*;
import static org.junit.Assert.*;

/** Playlist persistence: the playlist manager's requests and the screen's flows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * F is the playlist file that both the manager and the screen use; E is the prefix of every
	 * extra name.
	 */
	static final String F = "Audio519517_playlist.json", E = "com.valsavel.umamkhoir.PlaylistManager.extra.";
	Application ctx = RuntimeEnvironment.getApplication();
	List<String> got = new ArrayList<>();
	ActivityController<Audio519517> c;

	@Before
	public void setUp() {
		// Clearing the support library's singleton makes getInstance build a new manager for this
		// test's application, so no receiver from an earlier test remains.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Host.bindServices();
		IntentFilter f = new IntentFilter();
		for (String a : "LOADED NOT_LOADED EXPANDED SAVED".split(" ")) f.addAction(getActionPrefix() + "broadcast.PLAYLIST_" + a);
		f.addAction(getActionPrefix() + "broadcast.ERROR");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context x, Intent i) {
				got.add(i.getAction().substring(61) + ":" + i.getStringExtra(E + "STATUS"));
			}
		}, f);
	}

	Intent in(String a) {
		// Every request carries F as FILENAME unless a test overrides it.
		return new Intent(getActionPrefix() + "action." + a, null, ctx, Audio519517_PlaylistManager.class).putExtra(E + "FILENAME", F);
	}

	void run(Intent i, String expect) throws Exception {
		// Cleared first, so an entry left by an earlier request cannot satisfy the wait.
		got.clear();
		ctx.startService(i);
		Host.waitFor(() -> got.contains(expect));
	}

	void file(long t, String title) throws Exception {
		try (OutputStream o = ctx.openFileOutput(F, 0)) {
			// Single-quoted JSON with one ASSET track titled title and timestamp t; t = 0 is
			// reported STALE, while the current time is not.
			o.write(("{'currentIndex':-1,'position':0,'shuffleMode':'SEQUENTIAL','repeatMode':'OFF','timestamp':" + t
					+ ",'tracks':[{'title':'" + title + "','source':'ASSET'}]}").getBytes());
		}
	}

	String saved() throws Exception {
		return new String(Files.readAllBytes(ctx.getFileStreamPath(F).toPath()));
	}

	static String sum(Playlist p) {
		// Joins the compared fields into one string: id "id", name "Name", index 2, position 0,
		// ONE_TRACK, SHUFFLE, folder "audio" and 3 tracks give "idName20ONE_TRACKSHUFFLEaudio3".
		return p.id + p.name + p.currentIndex + p.position + p.repeatMode + p.shuffleMode + p.audioFolder + p.size();
	}

	@Test
	public void saveThenFreshLoadGivesTheSameList() throws Exception {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "Name");
		// descriptions has one entry for two tracks, and each track has its own type.
		b.setTrackLists(new String[] {"a.wav", "http://h/s"}, new String[] {"A", "S"}, new String[] {"d"}, new String[] {"asset", "live"});
		b.currentIndex = 1;
		b.position = 42;
		b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist p = b.build();
		setCurrentPlaylist(p);
		run(in("SAVE"), "PLAYLIST_SAVED:null");
		// Clearing the current list means the LOADED result comes from the file alone.
		setCurrentPlaylist(null);
		run(in("LOAD"), "PLAYLIST_LOADED:null");
		assertEquals(sum(p), sum(getCurrentPlaylist()));
		// Tracks are also compared with equals, beyond the summary fields.
		assertEquals(p.tracks, getCurrentPlaylist().tracks);
	}

	@Test
	public void staleMissingAndUnnamedFilesAreNotLoaded() throws Exception {
		file(0, "Old");
		run(in("LOAD"), "PLAYLIST_NOT_LOADED:STALE");
		ctx.deleteFile(F);
		run(in("LOAD"), "PLAYLIST_NOT_LOADED:NOT_FOUND");
		// An empty file name gives an error rather than NOT_FOUND.
		run(in("LOAD").putExtra(E + "FILENAME", ""), "ERROR:ERROR_LOADING");
	}

	@Test
	public void expandRebuildsFromArraysKeepingModesAndSaves() throws Exception {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "Name");
		b.currentIndex = 2;
		b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		setCurrentPlaylist(b.build());
		// The player waits for this list to play from it.
		AudioService player = Host.service(AudioService.class);
		// The load intent is a broadcast that no receiver handles, so only the expand below can
		// give the player its list.
		player.onStartCommand(new Intent(player.playAction()).putExtra(AudioService.EXTRA_PLAYLIST_ID, "id").putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(ctx, 1, new Intent("none"), 0)), 0, 1);
		run(in("EXPAND").putExtra(E + "FILES_RES_ID", R.array.Audio519517_track_files)
				.putExtra(E + "TITLES_RES_ID", R.array.Audio519517_track_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio519517_track_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio519517_track_types)
				.putExtra(E + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED:null");
		// EXPANDED is the first broadcast, before SAVED.
		assertEquals("PLAYLIST_EXPANDED:null", got.get(0));
		// Expanding keeps the id, name, index and both modes, resets the position to 0 and fills 3
		// tracks from the arrays.
		assertEquals("idName2" + "0ONE_TRACKSHUFFLEaudio3", sum(getCurrentPlaylist()));
		assertEquals("Evening", getCurrentPlaylist().getCurrentTrack().title);
		assertTrue(saved().contains("Evening"));
		Host.waitFor(() -> player.getPlaylist() == getCurrentPlaylist());
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		File fifo = ctx.getFileStreamPath(F);
		fifo.getParentFile().mkdirs();
		// A named pipe makes the load block on opening the file until a writer opens it.
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		ctx.startService(in("LOAD"));
		Host.runStartedServices();
		ctx.startService(in("CANCEL"));
		// CANCEL is delivered while the load is still blocked.
		Host.runStartedServices();
		Thread w = new Thread(() -> {
			try {
				file(System.currentTimeMillis(), "Late");
			} catch (Exception e) {
			}
		});
		// A daemon thread, so a writer blocked on the pipe cannot keep the JVM alive.
		w.setDaemon(true);
		w.start();
		Host.waitFor(() -> got.contains("ERROR:CANCELLED_LOADING"));
		// The data that arrives late never becomes a loaded list.
		assertFalse(got.toString().contains("PLAYLIST_LOADED"));
	}

	MenuItem refresh() {
		// The toolbar menu's refresh item, or null while the menu does not carry it.
		return ((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	String rows() {
		RecyclerView l = c.get().findViewById(R.id.recycler);
		l.measure(0, 0);
		l.layout(0, 0, 1080, 1920);
		String s = "";
		// Row titles joined with a trailing comma, for example "Morning,Noon,Evening,".
		for (int i = 0; i < l.getChildCount(); i++) s += ((TextView) l.getChildAt(i).findViewById(R.id.track_row_title)).getText() + ",";
		return s;
	}

	void open(long t) throws Exception {
		// Writes the file before the screen is built, so the screen's first load finds it.
		file(t, "Saved");
		c = Robolectric.buildActivity(Audio519517.class).setup();
	}

	@Test
	public void savedListLoadsAndRefreshExpandsWithSpinner() throws Exception {
		open(System.currentTimeMillis());
		Host.waitFor(() -> rows().equals("Saved,") && refresh() != null);
		c.get().onOptionsItemSelected(refresh());
		// While the list is expanding, the refresh item shows its expanded action view; it
		// collapses after EXPANDED.
		assertTrue(refresh().isActionViewExpanded());
		Host.waitFor(() -> got.contains("PLAYLIST_EXPANDED:null"));
		assertFalse(refresh().isActionViewExpanded());
		assertEquals("Morning,Noon,Evening,", rows());
	}

	@Test
	public void firstStartSavesSoTheNextStartLoads() throws Exception {
		c = Robolectric.buildActivity(Audio519517.class).setup();
		Host.waitFor(() -> got.contains("PLAYLIST_SAVED:null"));
		// A first start that expanded and saved the list has no refresh item yet.
		assertNull(refresh());
		c.pause().stop().destroy();
		got.clear();
		c = Robolectric.buildActivity(Audio519517.class).setup();
		// The second screen finds the saved file and loads it.
		Host.waitFor(() -> got.contains("PLAYLIST_LOADED:null") && refresh() != null);
		assertEquals("Morning,Noon,Evening,", rows());
	}

	@Test
	public void staleListIsExpandedFromArrays() throws Exception {
		// Timestamp 0 makes the saved list stale.
		open(0);
		Host.waitFor(() -> got.contains("PLAYLIST_SAVED:null"));
		assertEquals("Morning,Noon,Evening,", rows());
		// The expanded list is also written back to the file.
		assertTrue(saved().contains("Morning"));
	}

	@Test
	public void restartReloadsASavedList() throws Exception {
		open(System.currentTimeMillis());
		Host.waitFor(() -> got.contains("PLAYLIST_SAVED:null"));
		got.clear();
		// Stopping the screen saves its list again.
		c.pause().stop();
		Host.waitFor(() -> got.contains("PLAYLIST_SAVED:null"));
		// The file is replaced while the screen is stopped, and the restart reloads it, showing
		// only "Again".
		file(System.currentTimeMillis(), "Again");
		c.restart().resume();
		Host.waitFor(() -> rows().equals("Again,"));
	}
}
