/*
 * Runs queued download requests one after another on the IntentService worker thread and reports
 * each stage as a local broadcast. onHandleIntent reads the request extras, and downloadFile picks
 * the destination, holds a Wi-Fi lock and calls FileFetcher.download with a ProgressReporter.
 * Afterwards DOWNLOADED or CANCELLED is sent, or ERROR if the download failed. A CANCEL intent is
 * handled on the main thread in onStartCommand, which sets volatile flags that the worker and the
 * reporter read; onDestroy sets the same flags. Each broadcast carries the extras of the intent
 * that caused it, plus the source URI.
 */
package com.valsavel.umamkhoir;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Turns FileFetcher callbacks into PROGRESS broadcasts. Its cancelled flag is set from the
	 * main thread and is returned from every onProgress call.
	 */
	private final class ProgressReporter implements FileFetcher.TransferListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;

		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total but at least 2 MiB. For 104857600 bytes the 5% is
			// 5242880. With the total still 0, as before setTotalBytes is called, the 2097152
			// floor applies.
			return Math.max((int) (this.totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long bytesTransferred) {
			// Once cancelled, progress is no longer broadcast, but true is still returned to the
			// fetcher.
			if (!cancelled) {
				broadcastProgress(this.fromUri, bytesTransferred, this.totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set by a matching CANCEL or by onDestroy, and read by onHandleIntent after downloadFile
	 * returns.
	 */
	private volatile boolean cancelled;
	/**
	 * True only once onStartCommand has sent CANCELLED itself, so onHandleIntent does not send it
	 * a second time.
	 */
	private volatile boolean cancelReported;
	/**
	 * Written on the worker thread, and compared against a CANCEL's URI on the main thread.
	 */
	private volatile String downloadUri;
	/**
	 * Assigned in onCreate, before any intent is delivered, so every broadcast method depends on
	 * it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * The request's timestamp, or 0 if the request had none. It is compared with a CANCEL's
	 * timestamp.
	 */
	private volatile long requestTimestamp;
	/**
	 * A new reporter is made for each download, and cancel paths reach into it.
	 */
	ProgressReporter progressListener;

	/**
	 * Returns null when the URI or path is missing, or after an IOException that was broadcast as
	 * ERROR. When the path is a directory, the file name is guessed from the URI.
	 */
	private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (uri != null && toPath != null) {
			File destinationFile = new File(toPath);
			// For a directory destination, the name is guessed from the URI alone, with no content
			// disposition or MIME type.
			if (destinationFile.isDirectory()) {
				String filename = URLUtil.guessFileName(uri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				destinationFile = new File(destinationFile, filename);
			}
			// With overwrite off, an existing file is returned as downloaded, with no network
			// access and no DOWNLOADING broadcast.
			if (!overwrite && destinationFile.exists()) {
				return destinationFile;
			}
			WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference-counted, so one release frees it. A failed acquire is only
					// logged, and the download still runs.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException err) {
						err.printStackTrace();
					}
				}
				broadcastProgressAboutToStart(uri, destinationFile.getAbsolutePath(), originalIntent);
				// The reporter gets its own copy of the intent to use for its PROGRESS broadcasts.
				progressListener = new ProgressReporter(uri, new Intent(originalIntent));
				FileFetcher.download(uri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
				return destinationFile;
			} catch (IOException err) {
				err.printStackTrace();
				// After ERROR is broadcast, the null return keeps onHandleIntent from sending
				// DOWNLOADED.
				broadcastError(uri, err.getMessage(), originalIntent);
			} finally {
				// Released however the try ends, including through an unchecked exception.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		// Called both with a CANCEL intent and with a request intent, so the extras it copies
		// depend on the caller.
		intent.setAction("com.valsavel.umamkhoir.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", fromUri);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.valsavel.umamkhoir.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", fromUri);
		intent.putExtra("com.valsavel.umamkhoir.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.valsavel.umamkhoir.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", fromUri);
		intent.putExtra("com.valsavel.umamkhoir.extra.ERROR_MESSAGE", errorMessage);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long bytesTransferred, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.valsavel.umamkhoir.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", fromUri);
		intent.putExtra("com.valsavel.umamkhoir.extra.PROGRESS_BYTES", bytesTransferred);
		intent.putExtra("com.valsavel.umamkhoir.extra.TOTAL_BYTES", totalBytes);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgressAboutToStart(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.valsavel.umamkhoir.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", fromUri);
		intent.putExtra("com.valsavel.umamkhoir.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A download still running stops broadcasting progress, and onHandleIntent sends CANCELLED
		// instead of DOWNLOADED.
		this.cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; its queued copy is no download request.
		if ("com.valsavel.umamkhoir.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Kept in fields so that a CANCEL arriving on the main thread can be compared against this
		// request.
		this.downloadUri = intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI");
		this.requestTimestamp = intent.getLongExtra("com.valsavel.umamkhoir.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.valsavel.umamkhoir.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.valsavel.umamkhoir.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.valsavel.umamkhoir.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is absent, overwrite defaults to true.
		boolean overwrite = intent.getBooleanExtra("com.valsavel.umamkhoir.extra.OVERWRITE", true);
		if (this.downloadUri == null || toPath == null) {
			// Invalid requests are reported as ERROR, and the URI in that broadcast may be null.
			broadcastError(this.downloadUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File downloadedFile = downloadFile(this.downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked first, so a cancelled download is never reported as
			// DOWNLOADED; a cancel request has reported it already. A null result has already
			// been reported as ERROR.
			if (this.cancelled) {
				if (!this.cancelReported) {
					broadcastCancelled(this.downloadUri, intent);
				}
			} else if (downloadedFile != null) {
				broadcastDownloaded(this.downloadUri, downloadedFile.getAbsolutePath(), intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.valsavel.umamkhoir.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI");
				long timeStamp = intent.getLongExtra("com.valsavel.umamkhoir.extra.TIMESTAMP", 0);
				// A CANCEL stamped 1000 against a request stamped 1500 is stale and fails the
				// check. A 0 on either side skips the check.
				boolean isValid = (timeStamp == 0 || this.requestTimestamp == 0) || timeStamp >= this.requestTimestamp;
				// a missing URI cancels any download; otherwise it must match the current one and not be older
				if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(this.downloadUri) || !isValid)) {
					// A cancel that does not match is still passed to super, which queues it;
					// onHandleIntent then drops it.
					return super.onStartCommand(intent, flags, startId);
				}
				// Written before cancelled, so a worker that sees cancelled set also sees that
				// CANCELLED was already sent.
				this.cancelReported = true;
				this.cancelled = true;
				if (progressListener != null) {
					progressListener.cancelled = true;
				}
				broadcastCancelled(this.downloadUri, intent);
				// stopSelf with no start id ends the service, and onDestroy then sets the flags
				// again.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, reaches IntentService's queue through this call.
		return super.onStartCommand(intent, flags, startId);
	}
}
