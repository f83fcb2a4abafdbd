/*
 * Fetches a SHOUTcast server's 7.html status page on a worker thread. The page is read with a size
 * cap and parsed into ShoutcastMetadata. Failures are stored in errorMessage, and the base class
 * reports the outcome to the MetadataCallback on the main thread. A null result together with a
 * null errorMessage happens only when the task was cancelled.
 */
package com.valsavel.umamkhoir;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a station's SHOUTcast status page, 7.html on the stream's host and port, and reports it
 * as ShoutcastMetadata. The page body holds seven comma-separated values: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and the song title
 * (the title may itself contain commas). A failed request or a page of another form reports an
 * error message and null metadata.
 */
public class MetadataFetchTask extends MetadataTask<String> {
	/**
	 * Receives a station lookup's status, or an error message with the reporter's action code.
	 */
	public interface ResultCallback {
		void onResult(ShoutcastMetadata sm);

		void onError(String message, int action);
	}

	/**
	 * A status page is well under 1 KiB; reading stops here, so a server that answers with the
	 * stream itself does not keep the task reading.
	 */
	private static final int MAX_PAGE_BYTES = 16 * 1024;
	/**
	 * AsyncTask.execute runs tasks one after another, so a request that never ends would hold up
	 * every later task.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public MetadataFetchTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			// Example: stream "http://h:8000/;stream.mp3" gives "http://h:8000/7.html".
			URL statusUrl = new URL(new URL(urls[0]), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers send the status page only to browsers; other clients get the
			// stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// getResponseCode sends the request and waits for the status line, limited by the
			// timeouts above.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// The message is kept for onPostExecute. Returning null here makes the callback
				// get null metadata along with it.
				errorMessage = statusUrl + ": HTTP " + responseCode;
				return null;
			}
			String page = readPage(connection.getInputStream());
			// readPage returns null only on cancel. AsyncTask then calls onCancelled instead of
			// onPostExecute, so errorMessage stays unset.
			if (page == null) {
				// Cancelled while reading.
				return null;
			}
			// A 200 response that does not parse is turned into an error rather than empty
			// metadata.
			ShoutcastMetadata metadata = parse(page);
			if (metadata == null) {
				errorMessage = statusUrl + ": not a SHOUTcast status page";
			}
			return metadata;
		} catch (IOException | ClassCastException e) {
			// A stream URL that is not http or https gives no HttpURLConnection.
			errorMessage = describe(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads up to MAX_PAGE_BYTES as UTF-8. Returns null when the task is cancelled meanwhile.
	 */
	private String readPage(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while (out.size() < MAX_PAGE_BYTES
					&& (count = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE_BYTES - out.size()))) != -1) {
				// Cancellation is checked after each read, and the block just read is dropped.
				if (isCancelled()) {
					return null;
				}
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Parses the text between the body tags, for example
	 * {@code <html><body>12,1,40,100,9,128,Artist - Title, live</body></html>}: 12 listeners now,
	 * online, peak 40, max 100, 9 unique, 128 kbit/s, "Artist - Title, live". Returns null for
	 * any other form.
	 */
	static ShoutcastMetadata parse(String page) {
		String lowerPage = page.toLowerCase(Locale.US);
		int bodyTag = lowerPage.indexOf("<body");
		// The search for '>' starts at "<body", so attributes on the body tag are skipped. The
		// lowercased copy is used only to find positions, and the substring is taken from the
		// original page.
		int bodyStart = (bodyTag != -1) ? lowerPage.indexOf('>', bodyTag) : -1;
		int bodyEnd = (bodyStart != -1) ? lowerPage.indexOf("</body>", bodyStart) : -1;
		if (bodyEnd == -1) {
			return null;
		}
		// The limit of 7 leaves any commas after the sixth one inside the title. "Artist - Title,
		// live" therefore stays one value.
		String[] values = page.substring(bodyStart + 1, bodyEnd).trim().split(",", 7);
		// Fewer than seven values, for example a page whose body is only "12,1,40", is not a
		// status page.
		if (values.length < 7) {
			return null;
		}
		try {
			return new ShoutcastMetadata(
					Integer.parseInt(values[0].trim()),
					Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()),
					Integer.parseInt(values[5].trim()),
					// The server writes the title HTML-escaped.
					Html.fromHtml(values[6]).toString().trim());
		} catch (NumberFormatException e) {
			// Any of the six numeric fields that is not an integer rejects the whole page.
			return null;
		}
	}
}
