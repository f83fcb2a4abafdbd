/*
 * Drives the Audio519517 activity through clicks, row taps, menu items and seek-bar touches
 * against the shared AudioService, with Robolectric's shadow media player playing the bundled
 * assets. idle() advances the main looper's clock to play tracks forward, so track positions and
 * track ends fall at exact milliseconds. Most helpers end in one Host.waitFor round, so intents
 * that were started and UI updates that were posted are applied before the next assertion.
 */
package com.valsavel.umamkhoir;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen used as a user does; the bundled tracks last 1:05, 2:05 and 3:05.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Asset names in playlist order; index i lasts 65000 + 60000 * i ms.
	 */
	private static final String[] FILES = {"morning.wav", "noon.wav", "evening.wav"};
	private final Context app = RuntimeEnvironment.getApplication();
	private Audio519517 activity;
	private AudioService service;
	/**
	 * Kept per track so a test can schedule events, such as an error, on one of them before
	 * playback.
	 */
	private final ShadowMediaPlayer.MediaInfo[] info = new ShadowMediaPlayer.MediaInfo[3];

	@Before
	public void setUp() throws Exception {
		// Every openFd gives a new descriptor, so a track is known by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
		for (int i = 0; i < 3; i++) {
			AssetFileDescriptor fd = app.getAssets().openFd("audio/" + FILES[i]);
			// For example, i = 1 gives 65000 + 60000 = 125000 ms.
			info[i] = new ShadowMediaPlayer.MediaInfo(65000 + 60000 * i, 0);
			// Registered under the same data source the player gets when it opens this asset,
			// through the offset transform above.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), 0), info[i]);
			fd.close();
		}
		Host.bindServices();
		service = Host.service(AudioService.class);
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(Audio519517.class).setup().get();
		// Three rows mean the playlist has reached the adapter.
		Host.waitFor(() -> rows().getChildCount() == 3);
	}

	private RecyclerView rows() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measuring and laying out at 1080x1920 makes the RecyclerView create its row views.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// One waitFor round: it delivers any intent the click started and runs the UI work that
		// was posted.
		Host.waitFor(() -> true);
	}

	private void tap(int row) throws Exception {
		rows().getChildAt(row).performClick();
		// Waits until the service really plays the tapped row's track.
		Host.waitFor(() -> service.isPlaying());
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything scheduled in that span,
		// including the shadow player's playback.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void tappedTrackPlaysAndControlsFollow() throws Exception {
		open();
		tap(1);
		assertEquals("Noon", text(R.id.track_title));
		assertEquals("2:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		idle(3000);
		// 3000 ms after Noon starts, the label reads 0:03, and the seek bar counts milliseconds up
		// to Noon's 125000.
		assertEquals("0:03", text(R.id.time_current));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(125000, seekBar.getMax());
		assertEquals(3000, seekBar.getProgress());
	}

	@Test
	public void buttonsAndMenuActOnTheServiceHoldingThisList() throws Exception {
		open();
		tap(0);
		click(R.id.next);
		assertEquals("Noon", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
		click(R.id.play);
		assertTrue(service.isPlaying() && shown(R.id.pause));
		// The menu's stop is checked here and the stop button at the end; both clear the track.
		menu(R.id.stop);
		Host.waitFor(() -> true);
		assertFalse(service.hasTrack() || service.isPlaying());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
		// With no track loaded, play starts the selected row again, which is Morning.
		click(R.id.play);
		assertTrue(service.isPlaying() && text(R.id.track_title).equals("Morning"));
		click(R.id.stop);
		assertFalse(service.hasTrack() || service.isPlaying());
	}

	@Test
	public void reopenedScreenShowsThePausedTrackBlinking() throws Exception {
		open();
		tap(1);
		idle(2000);
		click(R.id.pause);
		// A second activity on the same service shows the paused Noon at its position after 2000
		// ms.
		open();
		assertEquals("Noon", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("2:05", text(R.id.time_total));
		idle(500);
		// 500 ms into the blink, the time label and the pause button are both hidden.
		assertFalse(shown(R.id.time_current) || shown(R.id.pause));
	}

	@Test
	public void nextWhilePausedStopsAndMovesTheSelection() throws Exception {
		open();
		tap(0);
		click(R.id.pause);
		click(R.id.next);
		// Next while paused stops playback instead of starting the next track; only the selection
		// moves to row 1.
		assertFalse(service.hasTrack() || service.isPaused());
		assertTrue(rows().getChildAt(1).isActivated() && shown(R.id.play));
	}

	@Test
	public void trackThatFailsShowsTheError() throws Exception {
		// Noon raises an error 1000 ms into playback, which the idle(1000) below reaches.
		info[1].scheduleErrorAtOffset(1000, 1, 0);
		open();
		tap(1);
		idle(1000);
		assertEquals(activity.getString(R.string.error_unable_to_play_track, "Noon"), text(R.id.track_title));
		// The error clears the track and offers play again.
		assertTrue(shown(R.id.play) && !service.hasTrack());
	}

	@Test
	public void prevAndNextMoveOnlyTheSelectionWhenTheServiceHoldsAnotherList() throws Exception {
		// A list with the same files but another id; the service holds it while the screen shows
		// its own.
		Playlist other = new Playlist.PlaylistBuilder("other", "Other").setTrackLists(
				FILES, FILES, null, new String[] {"asset"}).build();
		service.setPlaylist(other);
		open();
		for (int id : new int[] {R.id.next, R.id.next, R.id.prev, R.id.prev}) {
			click(id);
		}
		// From no selection to the first, the second, the first, then round to the last.
		assertTrue(rows().getChildAt(2).isActivated() && !rows().getChildAt(0).isActivated());
		// No intent was started, so the buttons never reached the service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(service.getPlaylist() == other && !service.hasTrack());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		tap(2);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// A bar 1000 pixels wide, so touch x positions map to fractions of Evening's 185000 ms.
		seekBar.layout(0, 0, 1000, 40);
		for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 500},
				{MotionEvent.ACTION_UP, 500}}) {
			// obtain(downTime, eventTime, action, x, y, metaState): a press at x 100 dragged to x
			// 500, at y 20 inside the bar.
			seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 20, 0));
		}
		Host.waitFor(() -> true);
		// The progress lands around the middle of 185000 ms, hence above 60000; the exact value
		// depends on the bar's padding.
		assertTrue(seekBar.getProgress() > 60000);
		// Releasing the bar seeks the service to the same millisecond and updates the label.
		assertEquals(seekBar.getProgress(), service.getPosition());
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void finishedTrackAdvancesByRepeatAndShuffleModes() throws Exception {
		open();
		menu(R.id.repeat_mode_all);
		tap(2);
		// 185000 ms plays Evening to its end, and repeat-all wraps round to Morning.
		idle(185000);
		assertEquals("Morning", text(R.id.track_title));
		menu(R.id.repeat_mode_single);
		// With repeat-single, Morning's full 65000 ms ends and the same track starts again.
		idle(65000);
		assertEquals("Morning", text(R.id.track_title));
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_off);
		// The shuffle order is read from the list, so the test knows which track should follow.
		int first = service.getPlaylist().shuffledTracks.get(0);
		int second = service.getPlaylist().shuffledTracks.get(1);
		tap(first);
		// Exactly the length of the first shuffled track, for example 125000 ms when it is index
		// 1.
		idle(65000 + 60000 * first);
		assertEquals(second, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		tap(service.getPlaylist().shuffledTracks.get(2));
		// 185000 ms covers even the longest track; without repeat, the end of the last shuffled
		// track leaves no track.
		idle(185000);
		assertFalse(service.hasTrack() || service.isPlaying());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void pausedTimeLabelBlinks() throws Exception {
		open();
		tap(0);
		click(R.id.pause);
		idle(500);
		assertFalse(shown(R.id.time_current));
		idle(500);
		// Hidden at 500 ms and shown again at 1000 ms: while paused, the label toggles every 500
		// ms.
		assertTrue(shown(R.id.time_current));
		click(R.id.play);
		idle(500);
		// Once playing again, the label stays visible.
		assertTrue(shown(R.id.time_current));
	}

	@Test
	public void playForAnotherListLoadsItThenPlaysTheTrackByTitle() throws Exception {
		Intent load = Audio519517_PlaylistManager.createLoadIntent(app, "Audio519517_playlist.json");
		// Asks for track 0 of list "list" but names Evening; that list is not loaded yet, so the
		// service has to start the load intent.
		Intent play = new Intent(service.playAction()).putExtra(AudioService.EXTRA_PLAYLIST_ID, "list")
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_TITLE, "Evening")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		// The load PendingIntent was sent, so the manager's intent is queued.
		assertTrue(load.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
		Playlist list = builder.setTrackLists(FILES, new String[] {"Morning", "Noon", "Evening"}, null,
				new String[] {"asset", "asset", "asset"}).build();
		// Changing the id after list is built makes the next build a different list, "other",
		// which is delivered first.
		builder.id = "other";
		Thread manager = new Thread(() -> {
			AudioService.onPlaylistLoaded(builder.build());
			// "other" comes first and is not played; only the list with the requested id is.
			AudioService.onPlaylistLoaded(list);
		});
		manager.start();
		// join makes both deliveries finish before the wait.
		manager.join();
		Host.waitFor(() -> service.isPlaying());
		// Evening is track 2, so the title chose the track over EXTRA_TRACK_INDEX 0.
		assertTrue(service.getPlaylist() == list && service.getCurrentItem() == list.getTrack(2));
	}
}
