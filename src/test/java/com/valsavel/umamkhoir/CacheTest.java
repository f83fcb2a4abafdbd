/*
 * Runs FileDownloader, AudioCacheService and the Audio519517 screen against a local HttpServer and
 * checks them through the local broadcasts they send. Each matching broadcast is recorded in seen
 * as its action, with the package prefix and "broadcast." removed, followed by the FROM_URI extra.
 * Tests then poll seen or the cache's item state with Host.waitFor. Started services run only when
 * Host delivers their queued intents, so every step that starts one needs a wait after it. The
 * gate latch is opened either by a test, to let a held /slow response end, or by tearDown.
 */
package com.valsavel.umamkhoir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valsavel.umamkhoir.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileDownloader, the cache service and the screen's cache menu, with the audio served
 * from 127.0.0.1. Paths under /slow send part of the body and then wait for gate.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Package prefix shared by actions and extras; it is stripped from recorded actions, so an
	 * entry reads like "FileDownloader.ERROR null".
	 */
	static final String P = "com.valsavel.umamkhoir.";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in delivery order; some tests compare it as a whole, others look for a single entry.
	 */
	final List<String> seen = new CopyOnWriteArrayList<>();
	/**
	 * Holds every /slow response open after its first 4000 bytes; it has a single count, so one
	 * countDown frees all held responses at once.
	 */
	final CountDownLatch gate = new CountDownLatch(1);
	HttpServer server;
	String base;
	AudioCacheService cache;
	ActivityController<Audio519517> ctl;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// Paths ending in .mp3 are served as audio/mpeg and every other path as text/html.
			// fetch lists text/html as unacceptable, so a request for base + "page" fails on its
			// type.
			x.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			// A length of 0 tells HttpServer the body length is not known ahead, so the body is
			// sent chunked and ends when the stream closes.
			x.sendResponseHeaders(200, 0);
			OutputStream out = x.getResponseBody();
			// Every body is 4000 zero bytes, the length the tests check downloaded files against.
			out.write(new byte[4000]);
			if (path.startsWith("/slow")) {
				// Flushing before the wait puts the partial body on the wire, so the target file
				// exists while the response is still held.
				out.flush();
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
			}
			out.close();
		});
		// A pooled executor lets other requests be answered while a /slow handler is blocked on
		// gate.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Host.bindServices();
		cache = Host.service(AudioCacheService.class);
		// Every source the shadow player opens reports a duration of 60000 ms and no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Both prefixes get the five shared outcomes; SAVED and LOADED are added below for
		// AudioCache only.
		for (String a : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
			filter.addAction(P + "FileDownloader.broadcast." + a);
			filter.addAction(P + "AudioCache.broadcast." + a);
		}
		filter.addAction(P + "AudioCache.broadcast.SAVED");
		filter.addAction(P + "AudioCache.broadcast.LOADED");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// For example, P + "FileDownloader.broadcast.ERROR" with no FROM_URI extra becomes
				// "FileDownloader.ERROR null".
				seen.add(i.getAction().replace(P, "").replace("broadcast.", "") + " " + i.getStringExtra(P + "extra.FROM_URI"));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Opening gate first lets any held /slow handler finish, so server.stop(0) does not leave
		// it waiting.
		gate.countDown();
		server.stop(0);
		if (ctl != null) {
			// Ends the screen's lifecycle before the cache service it uses is destroyed.
			ctl.pause().stop().destroy();
		}
		cache.onDestroy();
	}

	private void start(Class<?> type, String action, String key, String value) {
		// Both the action and the extra key are given without the prefix P, which is added here.
		app.startService(new Intent(P + action, null, app, type).putExtra(P + "extra." + key, value));
	}

	private void fetch(String uri, File to) {
		// Only text/html is refused, so .mp3 responses are written to disk while "page" responses
		// end in ERROR.
		app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.TO_PATH", to.getPath())
				.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
	}

	/** Waits until FileDownloader has handled what was queued before: a request without address. */
	private void drain() throws Exception {
		fetch(null, new File("x"));
		// Returns at once if seen already holds this entry, so it only orders work when no earlier
		// error without an address was recorded.
		Host.waitFor(() -> seen.contains("FileDownloader.ERROR null"));
	}

	private void launch() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio519517/playlist_958938_591227_519517";
		String[] urls = {base + "a.mp3", base + "slow.mp3"};
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio519517_playlist.json", 0));
		// Files, titles and descriptions are all the two URLs, each of type url, so the title the
		// screen shows for a track is its address.
		new Playlist.PlaylistLoader(builder.setTrackLists(urls, urls, urls, new String[] {"url", "url"}).build()).write(out);
		out.close();
		// setup() takes the activity through create, start and resume; the player gets the list
		// only afterwards, hence the wait.
		ctl = Robolectric.buildActivity(Audio519517.class).setup();
		AudioService player = Host.service(AudioService.class);
		Host.waitFor(() -> player.getPlaylist() != null && player.getPlaylist().size() == 2);
	}

	private void menu(int group, int track) {
		// group chooses the context-menu action, and itemId is the playlist index of the row it
		// applies to; track 1 is slow.mp3.
		RoboMenuItem item = new RoboMenuItem();
		item.setGroupId(group);
		item.setItemId(track);
		// Fails the test if the activity does not handle the item.
		assertTrue(ctl.get().onContextItemSelected(item));
	}

	@Test
	public void downloaderFetchesWithProgress() throws Exception {
		String u = base + "a.mp3";
		File to = new File(app.getFilesDir(), "a.mp3");
		fetch(u, to);
		Host.waitFor(() -> seen.contains("FileDownloader.DOWNLOADED " + u));
		// Exact match: exactly one PROGRESS between DOWNLOADING and DOWNLOADED for the 4000-byte
		// body, and no other downloader broadcast.
		assertEquals(Arrays.asList("FileDownloader.DOWNLOADING " + u, "FileDownloader.PROGRESS " + u,
				"FileDownloader.DOWNLOADED " + u), seen);
		assertEquals(4000, to.length());
		// Into a folder, the file takes its name from the address.
		File folder = new File(app.getFilesDir(), "folder");
		folder.mkdir();
		fetch(u, folder);
		Host.waitFor(() -> new File(folder, "a.mp3").length() == 4000);
	}

	@Test
	public void downloaderReportsErrors() throws Exception {
		File to = new File(app.getFilesDir(), "x");
		// Three failures: a text/html response, an address with no scheme or host, and no address
		// at all.
		fetch(base + "page", to);
		fetch("nowhere", to);
		fetch(null, to);
		Host.waitFor(() -> seen.containsAll(Arrays.asList("FileDownloader.ERROR " + base + "page",
				"FileDownloader.ERROR nowhere", "FileDownloader.ERROR null")));
		// None of the failed requests leaves the target file behind.
		assertFalse(to.exists());
	}

	@Test
	public void downloaderCancels() throws Exception {
		String u = base + "slow.mp3";
		File to = new File(app.getFilesDir(), "s.mp3");
		fetch(u, to);
		// The file appears once the first bytes of the held response arrive, so the cancel hits a
		// download that is still running.
		Host.waitFor(to::exists);
		start(FileDownloader.class, "FileDownloader.action.CANCEL", "FROM_URI", u);
		Host.waitFor(() -> seen.contains("FileDownloader.CANCELLED " + u));
		// Only now does the server close the response, which lets the cancelled download's read
		// end.
		gate.countDown();
		Host.waitFor(() -> !to.exists());
		// After drain the cancelled request has surely finished, so a late ERROR or DOWNLOADED for
		// it would show here.
		drain();
		assertFalse(seen.contains("FileDownloader.ERROR " + u) || seen.contains("FileDownloader.DOWNLOADED " + u));
		// A cancel of every download carries no extras.
		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
		Host.waitFor(() -> seen.contains("FileDownloader.CANCELLED null"));
	}

	@Test
	public void cacheServiceDownloadsAndDeletes() throws Exception {
		String u = base + "a.mp3";
		start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", u);
		Host.waitFor(() -> cache.getItem(u).state == CacheItemState.DOWNLOADED);
		File file = new File(cache.getItemPath(u));
		// getItemPath gives where the cached copy lives; that copy holds the whole 4000-byte body.
		assertTrue(cache.isItemCached(u) && file.length() == 4000);
		start(AudioCacheService.class, "AudioCache.action.DELETE", "FROM_URI", u);
		// Deleting returns the item to READY and removes its file.
		Host.waitFor(() -> cache.getItem(u).state == CacheItemState.READY);
		assertFalse(file.exists() || cache.isItemCached(u));
	}

	@Test
	public void cacheServiceSavesAndLoads() throws Exception {
		String u = base + "a.mp3";
		cache.selectCacheFile("t.dat");
		// The test waits for the AudioCache ERROR without an address that follows selecting t.dat,
		// which does not exist yet, before changing any item.
		Host.waitFor(() -> seen.contains("AudioCache.ERROR null"));
		cache.setItemState(u, CacheItemState.DOWNLOADED);
		// An empty FILENAME still writes t.dat, the file selected above.
		start(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "FILENAME", "");
		Host.waitFor(() -> seen.contains("AudioCache.SAVED null"));
		assertTrue(app.getFileStreamPath("t.dat").exists());
		// Changing the state after saving shows that the load below restores the saved DOWNLOADED
		// state.
		cache.setItemState(u, CacheItemState.ERROR);
		start(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "t.dat");
		Host.waitFor(() -> seen.contains("AudioCache.LOADED null"));
		assertEquals(CacheItemState.DOWNLOADED, cache.getItem(u).state);
	}

	@Test
	public void requestForCachedTrackLeavesDownloadCountAlone() throws Exception {
		String u = base + "a.mp3", v = base + "b.mp3";
		cache.selectCacheFile("c.dat");
		Host.waitFor(() -> seen.contains("AudioCache.ERROR null"));
		cache.download(u);
		// The wait ends on the SAVED broadcast that follows this first download.
		Host.waitFor(() -> seen.contains("AudioCache.SAVED null"));
		seen.clear();
		// A second request for an address already cached returns true at once, and the service is
		// left out of the foreground.
		assertTrue(cache.download(u));
		assertTrue(shadowOf(cache).isForegroundStopped());
		cache.download(v);
		Host.waitFor(() -> seen.contains("AudioCache.SAVED null"));
		// A real download of v also ends with the service back out of the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped() && seen.contains("AudioCache.DOWNLOADED " + v));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String u = base + "a.mp3";
		cache.selectCacheFile("a.dat");
		cache.download(u);
		// Delivers the queued download intents while a.dat is still the selected cache file.
		Host.runStartedServices();
		// Switches to b.dat while the download is still in progress.
		cache.selectCacheFile("b.dat", false);
		Host.waitFor(() -> seen.contains("AudioCache.DOWNLOADED " + u));
		// The finished download is recorded in a.dat, the file selected when it began, and gets no
		// entry in b.dat's map.
		assertTrue(AudioCacheFile.read(app, "a.dat").isCached(u));
		assertFalse(cache.hasItemEntry(u));
	}

	@Test
	public void menuDownloadsAndDeletesTrack() throws Exception {
		launch();
		String u = base + "a.mp3";
		menu(12, 0);
		Host.waitFor(() -> cache.isItemCached(u));
		// The path is read while the track is cached, so the deletion below can be checked on the
		// same file.
		File file = new File(cache.getItemPath(u));
		assertEquals(4000, file.length());
		menu(19, 0);
		Host.waitFor(() -> !cache.isItemCached(u));
		assertFalse(file.exists());
	}

	@Test
	public void menuDownloadsThenPlays() throws Exception {
		launch();
		AudioService player = Host.service(AudioService.class);
		menu(11, 0);
		Host.waitFor(player::isPlaying);
		// Playing from the cached copy means the player is not streaming the address.
		assertTrue(cache.isItemCached(base + "a.mp3") && !player.isStreaming());
		// The title is the URL because launch used the addresses as titles.
		assertEquals(base + "a.mp3", ((TextView) ctl.get().findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void menuPlaysAnAlreadyCachedTrack() throws Exception {
		launch();
		String u = base + "a.mp3";
		AudioService player = Host.service(AudioService.class);
		menu(12, 0);
		Host.waitFor(() -> cache.isItemCached(u));
		menu(11, 0);
		Host.waitFor(player::isPlaying);
		// Exactly one DOWNLOADING for u: playing a track that was cached earlier starts no second
		// download.
		assertEquals(1, seen.stream().filter(("FileDownloader.DOWNLOADING " + u)::equals).count());
	}

	@Test
	public void menuCancelsDownload() throws Exception {
		launch();
		String u = base + "slow.mp3";
		menu(12, 1);
		// The partial file of slow.mp3 exists while the server holds its response.
		Host.waitFor(() -> new File(cache.getItemPath(u)).exists());
		menu(13, 1);
		Host.waitFor(() -> cache.getItem(u).state == CacheItemState.CANCELLED);
		gate.countDown();
		// Releasing the response lets the cancelled download end and remove its partial file.
		Host.waitFor(() -> !new File(cache.getItemPath(u)).exists());
		drain();
		// The item is still CANCELLED after drain, so the finished request did not turn it into
		// DOWNLOADED or ERROR.
		assertEquals(CacheItemState.CANCELLED, cache.getItem(u).state);
	}

	@Test
	public void menuControlsPlayback() throws Exception {
		launch();
		String u = base + "a.mp3";
		AudioService player = Host.service(AudioService.class);
		menu(14, 0);
		Host.waitFor(player::isPlaying);
		menu(16, 0);
		Host.waitFor(player::isPaused);
		player.seekTo(5000);
		// Both the player position and the cached progress are set to 5000 ms, so the next action
		// can be seen resetting both to 0.
		cache.setItemProgress(u, 5000);
		menu(18, 0);
		Host.waitFor(() -> player.getPosition() == 0);
		assertEquals(0, cache.getItem(u).progress);
		menu(15, 0);
		Host.waitFor(player::isPlaying);
		menu(17, 0);
		Host.waitFor(() -> player.getPlaybackState() == AudioService.PlaybackState.Stopped);
	}

	@Test
	public void cacheSyncMatchesEntriesToFiles() throws Exception {
		launch();
		String u = base + "a.mp3", v = base + "slow.mp3";
		File file = new File(app.getFilesDir(), "v.mp3");
		file.createNewFile();
		cache.setItemFlag(u, true);
		// v is recorded as DOWNLOADED at an empty file that exists, while u only has its flag set
		// and no file.
		cache.setItemState(v, CacheItemState.DOWNLOADED);
		cache.cacheMap.setPath(v, file.getPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ConnectivityManager is made here: made first on the task's thread it outlasts waitFor.
		assertFalse(ConnectionCheck.isWifiConnected());
		// Restarting the screen leads to the check; afterwards u, which has no file, is no longer
		// cached, and v, which has one, is.
		ctl.pause().stop().restart().start().resume();
		Host.waitFor(() -> !cache.isItemCached(u) && cache.isItemCached(v));
	}
}
