/*
 * Exercises the main screen under Robolectric: the toolbar indicators and option items for shuffle
 * and repeat, sharing, the list's context menu, and the Playlist and TimeFormatter rules beneath
 * them. Each test starts with services bound and the screen set up and populated. restart destroys
 * the activity and builds a new one, so a test can check that a mode chosen earlier is read back.
 * Indicators are judged by comparing their color filter with the play button's, and menu check
 * marks are read after running onPrepareOptionsMenu. playOrder and timeFormat use the classes
 * directly.
 */
package com.valsavel.umamkhoir;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valsavel.umamkhoir.Playlist.AdvanceReason;
import com.valsavel.umamkhoir.Playlist.RepeatMode;
import com.valsavel.umamkhoir.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen's shuffle, repeat, share and context menu, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Replaced on every start, so after restart it and a refer to the new instance.
	 */
	private ActivityController<Audio519517> controller;
	private Audio519517 a;
	/**
	 * Set only by playOrder and read by is.
	 */
	private Playlist p;

	@Before
	public void open() throws Exception {
		Host.bindServices();
		start();
	}

	private void start() throws Exception {
		controller = Robolectric.buildActivity(Audio519517.class).setup();
		a = controller.get();
		// From the second start on, the list saved by the first arrives through the manager.
		RecyclerView list = a.findViewById(R.id.recycler);
		// Waits for at least one row, so later steps that touch rows, menus or the share text
		// never see an empty list.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
	}

	/** A new instance of the screen, as after the user left and came back. */
	private void restart() throws Exception {
		// Walks the whole pause, stop, destroy path before building a fresh instance, so the new
		// screen must read its modes back rather than reuse the old one's state.
		controller.pause().stop().destroy();
		start();
	}

	private void click(int id) throws Exception {
		a.findViewById(id).performClick();
		Host.waitFor(() -> true);
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
	}

	private boolean checked(int id) {
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		// Runs the prepare step first so the check marks reflect the current mode instead of what
		// the menu last held.
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	/** True while the indicator has the active color of the play button. */
	private boolean lit(int id) {
		// The play button's filter serves as the reference for the active color; a dimmed
		// indicator carries a different color.
		return color(id) == color(R.id.play);
	}

	private int color(int id) {
		return ((PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter()).getColor();
	}

	private int image() {
		// The resource id a drawable was created from lets repeatKept tell the repeat-one icon
		// from the repeat-all icon.
		return shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	private String shared() {
		// Each call takes the next started activity off the shadow's queue, so two shares read two
		// separate intents.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shuffleKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertTrue(lit(R.id.indicator_shuffle));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertFalse(lit(R.id.indicator_shuffle));
		menu(R.id.shuffle_mode_on);
		assertEquals(ShuffleMode.SHUFFLE, Host.service(AudioService.class).getPlaylist().shuffleMode);
		restart();
		assertTrue(checked(R.id.shuffle_mode_on) && lit(R.id.indicator_shuffle));
		menu(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off) && !lit(R.id.indicator_shuffle));
	}

	@Test
	public void repeatKept() throws Exception {
		// Three clicks cycle one track, all tracks, off. Off keeps the repeat-all image and
		// differs only in being unlit, hence i < 2.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		int[] images = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(images[i], image());
			assertEquals(i < 2, lit(R.id.indicator_repeat));
		}
		menu(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());
		restart();
		assertTrue(checked(R.id.repeat_mode_all) && lit(R.id.indicator_repeat));
		menu(R.id.repeat_mode_single);
		assertTrue(checked(R.id.repeat_mode_single));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, image());
	}

	@Test
	public void shareAndGoToCurrent() throws Exception {
		menu(R.id.share);
		// Before any track is chosen the share text is "Listening to Audio"; after next it names
		// the track, Morning.
		assertEquals("Listening to Audio", shared());
		click(R.id.next);
		menu(R.id.share);
		assertEquals("Listening to Morning", shared());
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenu() throws Exception {
		RecyclerView list = a.findViewById(R.id.recycler);
		// Measure and layout at 1080x1920 make RecyclerView create child views; without them
		// getChildAt(1) has no row.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		assertEquals("Track info;Set as ringtone;Set as notification sound;Set as alarm sound;Share;",
				titles(list));
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without telephony only the ringtone entry is dropped, and the rest keep their order.
		assertEquals("Track info;Set as notification sound;Set as alarm sound;Share;", titles(list));
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		list.getChildAt(1).createContextMenu(menu);
		// Item 3 is Share in the four-entry menu; the row at child 1 is titled Noon.
		a.onContextItemSelected(menu.getItem(3));
		assertEquals("Listening to Noon", shared());
	}

	private String titles(RecyclerView list) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		list.getChildAt(1).createContextMenu(menu);
		String titles = "";
		for (int i = 0; i < menu.size(); i++) {
			titles += menu.getItem(i).getTitle() + ";";
		}
		return titles;
	}

	private void is(String expected, boolean moved) {
		// Joins the return value and the resulting index, so one string checks both.
		assertEquals(expected, moved + " " + p.currentIndex);
	}

	@Test
	public void playOrder() {
		// Three tracks with repeat off. The first advance goes to 0, previous from 0 wraps to 2,
		// and a completed advance at the end returns false and stays. ONE_TRACK holds 2 on
		// completion, but a manual advance still moves on, wrapping to 0. ALL_TRACKS wraps 2 to 0.
		p = new Playlist.PlaylistBuilder(a).setTrackLists(new String[] {"a", "b", "c"}, null, null, null).build();
		is("true 0", p.advance(AdvanceReason.COMPLETED));
		is("true 2", p.moveToPrevious());
		is("false 2", p.advance(AdvanceReason.COMPLETED));
		p.repeatMode = RepeatMode.ONE_TRACK;
		is("true 2", p.advance(AdvanceReason.COMPLETED));
		is("true 0", p.advance(AdvanceReason.MANUAL));
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.currentIndex = 2;
		is("true 0", p.advance(AdvanceReason.COMPLETED));
		// With shuffle order [2, 0, 1] the index moves through that order. From 0 the next is 1,
		// and a completion at 1, the last of the order, returns false with repeat off. Previous
		// steps back 0, then 2, then wraps to 1, and a manual advance from 1 wraps to 2.
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.shuffledTracks = new java.util.ArrayList<>(java.util.Arrays.asList(2, 0, 1));
		p.repeatMode = RepeatMode.OFF;
		is("true 1", p.advance(AdvanceReason.MANUAL));
		is("false 1", p.advance(AdvanceReason.COMPLETED));
		is("true 0", p.moveToPrevious());
		is("true 2", p.moveToPrevious());
		is("true 1", p.moveToPrevious());
		is("true 2", p.advance(AdvanceReason.MANUAL));
	}

	@Test
	public void timeFormat() {
		// Input is in milliseconds and seconds are truncated: 59999 gives 0:59. Hours appear only
		// from 3600000, and 36001000 gives 10:00:01.
		assertEquals("0:00 0:59 1:00 59:59 1:00:00 10:00:01", IntStream.of(0, 59999, 60000, 3599999, 3600000, 36001000)
				.mapToObj(TimeFormatter::format).collect(Collectors.joining(" ")));
	}
}
