/*
 * Covers the track-info dialog reached through context-menu group 6, and the parser behind station
 * metadata. launch and menu are static so RingtoneTest reuses them. launch may first write a
 * one-track saved list, then sets the screen up and waits until that track is loaded; menu sends a
 * bare menu item carrying only a group. station serves a page from a local HttpServer whose
 * handler counts requests and blocks on the release latch, so a test can hold the reply back. stop
 * always opens the latch before stopping the server, so no handler stays blocked.
 */
package com.valsavel.umamkhoir;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** Context-menu group 6: track info, with a local server on 127.0.0.1 standing for a station. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/**
	 * Starts closed; tests that need no held reply open it before calling station.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final AtomicInteger requests = new AtomicInteger();

	@After
	public void stop() {
		// Opening the latch before stop lets any handler still blocked in await return.
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Launches the screen; with a type given, a fresh saved list holds one such track. */
	static ActivityController<Audio519517> launch(String type, String url) throws Exception {
		if (type != null) {
			// The list holds one track with the given URL, title Radio, description News and the
			// given type. It is written to the file the screen loads its saved list from.
			Playlist list = new Playlist.PlaylistBuilder("Audio519517/playlist_958938_591227_519517", "A")
					.setTrackLists(new String[] {url}, new String[] {"Radio"}, new String[] {"News"}, new String[] {type}).build();
			DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
					.openFileOutput("Audio519517_playlist.json", 0));
			new Playlist.PlaylistLoader(list).write(out);
			out.close();
		}
		Host.bindServices();
		ActivityController<Audio519517> c = Robolectric.buildActivity(Audio519517.class).setup();
		RecyclerView list = c.get().findViewById(R.id.recycler);
		// The URL check makes launch wait until the written track has replaced any earlier rows,
		// not merely until some rows exist.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
				&& (type == null || url.equals(((TrackAdapter) list.getAdapter()).getItem(0).url)));
		Host.runStartedServices();
		return c;
	}

	static void menu(Audio519517 a, int group) {
		// Only the group and an item id of 0 are set; the screen picks the action by group.
		RoboMenuItem item = new RoboMenuItem();
		item.setGroupId(group);
		item.setItemId(0);
		a.onContextItemSelected(item);
	}

	private String station(String page) throws Exception {
		// Port 0 lets the system pick a free port, and the returned URL uses the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			requests.incrementAndGet();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			byte[] body = page.getBytes("UTF-8");
			// An empty page stands for a failing station: 404 with length -1 sends no body.
			// Otherwise the reply is 200 with the UTF-8 byte length.
			x.sendResponseHeaders(page.isEmpty() ? 404 : 200, page.isEmpty() ? -1 : body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// The server only answers /7.html, so every counted request shows the app derived that
		// page from the stream URL.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Opens track info on the first track and waits for dialog 2. */
	private static Dialog info(Audio519517 a) throws Exception {
		menu(a, 6);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		View v = d.findViewById(id);
		// Returns null for a hidden view, so assertions can tell a hidden field from an empty one.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	@Test
	public void liveStationShowsSongAndStatus() throws Exception {
		release.countDown();
		// The fields read as listeners 12, online 1, peak 40, max 100, unique 9 and bitrate 128.
		// The text after the sixth comma is the song, with its own comma kept.
		Audio519517 a = launch("live", station("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>")).get();
		Dialog d = info(a);
		assertEquals("Radio\n\nArtist - Song, live", text(d, R.id.title_text));
		assertEquals("Station online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				text(d, R.id.shoutcast_text));
	}

	@Test
	public void failingStationIsToldThenNotAskedAgain() throws Exception {
		release.countDown();
		Audio519517 a = launch("live", station("")).get();
		menu(a, 6);
		// The first open fails and is reported by toast; the next open shows the list's own text,
		// and the count staying at 1 shows the station is not asked again.
		Host.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, requests.get());
		Dialog d = info(a);
		assertEquals("Radio", text(d, R.id.title_text));
		assertEquals("News", text(d, R.id.description_text));
		assertEquals(View.GONE, d.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(1, requests.get());
	}

	@Test
	public void unreadablePagesGiveErrorAndNoMetadata() throws Exception {
		release.countDown();
		// got[1] starts non-null, so assertNull proves the callback wrote null.
		Object[] got = {null, ""};
		new MetadataFetchTask((t, error, cancelled, m) -> {
			got[0] = error;
			got[1] = m;
		}).execute(station("<html><body>12,1,40,100,9,x,Song</body></html>"));
		Host.waitFor(() -> got[0] != null);
		assertNull(got[1]);
		// A page with only six fields gives null, and so does text without the html and body
		// wrapper. Tags match in any case, entities are decoded, spaces are trimmed and online 0
		// is accepted.
		assertNull(MetadataFetchTask.parse("<html><body>1,1,2,3,4,5</body></html>"));
		assertNull(MetadataFetchTask.parse("1,1,2,3,4,5,S"));
		ShoutcastMetadata m = MetadataFetchTask.parse("<HTML><BODY> 1,0,2,3,4,5,A &amp; B, C </BODY></HTML>");
		assertEquals("A & B, C", m.getNowPlaying());
		assertEquals(0, m.online);
	}

	@Test
	public void assetShowsItsTagsTitleAndDescription() throws Exception {
		// Every file-descriptor source maps to the key "asset", so metadata added under that key
		// is what the retriever returns for the bundled track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		try {
			Dialog d = info(launch(null, null).get());
			assertEquals("Morning", text(d, R.id.title_text));
			assertEquals("Band", text(d, R.id.artist_text));
			assertEquals("1999", text(d, R.id.year_text));
			assertEquals("A low tone for the morning.", text(d, R.id.description_text));
			for (int id : new int[] {R.id.album_heading, R.id.album_text, R.id.shoutcast_text}) {
				assertEquals(View.GONE, d.findViewById(id).getVisibility());
			}
		} finally {
			// Reset in finally so the transform does not leak into other tests.
			DataSource.reset();
		}
	}

	@Test
	public void missingAssetShowsTitleAndDescription() throws Exception {
		// An asset track whose file does not exist still shows the list's title and description.
		Dialog d = info(launch("asset", "gone.wav").get());
		assertEquals("Radio", text(d, R.id.title_text));
		assertEquals("News", text(d, R.id.description_text));
	}

	@Test
	public void cancelStopsTaskAndShowsNothing() throws Exception {
		Audio519517 a = launch("live", station("<html><body>1,1,1,1,1,1,S</body></html>")).get();
		menu(a, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		MetadataTask task = a.metadataTask;
		// Cancelling before the latch opens means the reply arrives only after the cancel. The
		// task must end cancelled and no new dialog may replace the progress one.
		progress.cancel();
		release.countDown();
		Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(task.isCancelled());
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void dialogSurvivesRecreation() throws Exception {
		// launch returns the controller itself so the activity can be recreated.
		ActivityController<Audio519517> c = launch(null, null);
		info(c.get());
		c.recreate();
		// Robolectric's showDialog keeps no managed dialogs; this stands for the platform's restore.
		c.get().showDialog(2);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Morning", text(d, R.id.title_text));
		assertEquals("A low tone for the morning.", text(d, R.id.description_text));
	}
}
