/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent checks the
 * type and track, copyTrack copies the track's bytes into a folder, and recordInMediaStore records
 * the file as a flagged row. RingtoneManager then points the type's default sound at that row's
 * URI. Before Android 10 the copy lands in the public folder and stays there. From Android 10 on
 * it goes to the cache, its bytes are written through the row, and the cache copy is deleted.
 * Success and failure both end in a local broadcast, so callers register for RINGTONE_SET and
 * ERROR.
 */
package com.valsavel.umamkhoir;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (an asset under the
 * audio folder, a file, or an http URL) is copied into the public folder for that type, recorded
 * in MediaStore with the matching flag, and set as the default through RingtoneManager. The end
 * is told by the local broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.valsavel.umamkhoir.SetRingtoneService.AUDIO_ITEM";
	/**
	 * The asset folder that an asset track's url is relative to; it may be absent.
	 */
	public static final String AUDIO_FOLDER = "com.valsavel.umamkhoir.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	public static final String RINGTONE_TYPE = "com.valsavel.umamkhoir.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.valsavel.umamkhoir.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.valsavel.umamkhoir.SetRingtoneService.ERROR";
	public static final String ERROR_MESSAGE = "com.valsavel.umamkhoir.SetRingtoneService.ERROR_MESSAGE";

	/**
	 * Requests are handled one after another, so a download that never ends would hold up the
	 * later ones.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String audioFolder = intent.getStringExtra(AUDIO_FOLDER);
		// -1 when the extra is absent, which falls to the default branch and is reported as an
		// invalid type.
		int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, -1);

		String directoryType;
		String flagColumn;
		// Each type maps to its public folder and to the MediaStore flag column that marks a row
		// as a sound of that type.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			directoryType = Environment.DIRECTORY_RINGTONES;
			flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directoryType = Environment.DIRECTORY_NOTIFICATIONS;
			flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			directoryType = Environment.DIRECTORY_ALARMS;
			flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			sendError("Invalid type: " + ringtoneType);
			return;
		}
		// The type is checked first, so a call with both a bad type and no track reports the type.
		if (item == null || item.url == null || item.url.length() == 0) {
			sendError("No track given");
			return;
		}
		if (item.source.isLive()) {
			// A live stream has no end to copy.
			sendError("A live stream cannot be copied: " + item.url);
			return;
		}

		// From Android 10 on, MediaStore keeps the public file itself: the track is copied to the
		// cache and written through its row.
		boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		// On Android 10 on, directoryType still names the MediaStore folder, passed as
		// relativePath; for a ringtone that is "Ringtones/".
		File directory = scoped ? getCacheDir() : Environment.getExternalStoragePublicDirectory(directoryType);
		File soundFile = null;
		try {
			// On an existing folder mkdirs does nothing; a folder that cannot be made shows up as
			// an IOException when the copy opens its file.
			directory.mkdirs();
			soundFile = copyTrack(item, audioFolder, directory);
			Uri soundUri = recordInMediaStore(soundFile, item.title, flagColumn, scoped ? directoryType + "/" : null);
			// The default changes only after the row exists, so a failed copy or record leaves the
			// previous default in place.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
		} catch (IOException | SecurityException e) {
			// SecurityException: the write-settings permission was taken back in the meantime.
			e.printStackTrace();
			String message = e.getMessage();
			// A null or empty message is replaced by the exception's class name, so the ERROR
			// broadcast always carries text.
			sendError((message != null && message.length() > 0) ? message : e.getClass().getName());
		}
	}

	/**
	 * Copies the track into the directory under its own file name and returns the copy. A copy
	 * that fails part way is deleted.
	 */
	private File copyTrack(AudioItem item, String audioFolder, File directory) throws IOException {
		HttpURLConnection connection = null;
		InputStream in;
		String fileName;
		// isAsset and hasUrl are tried in that order; anything else is read as a local file, given
		// as a path or a file: URI.
		if (item.isAsset()) {
			// Example: folder "audio" and URL "t.mp3" give the asset "audio/t.mp3".
			String assetName = item.url;
			if (audioFolder != null && audioFolder.length() > 0) {
				assetName = audioFolder + "/" + assetName;
			}
			in = getAssets().open(assetName);
			// The saved name drops the folder part of the url: "sub/t.mp3" is saved as "t.mp3".
			fileName = new File(item.url).getName();
		} else if (item.hasUrl()) {
			URL url = new URL(item.url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// getResponseCode sends the request; anything but 200 ends the copy before a file is
			// made.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException(item.url + ": HTTP " + responseCode);
			}
			in = connection.getInputStream();
			// Example: "http://h/a/b.mp3?x=1" gives "b.mp3".
			fileName = Uri.parse(item.url).getLastPathSegment();
		} else {
			String path = item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url;
			in = new FileInputStream(path);
			fileName = new File(path).getName();
		}

		if (fileName == null || fileName.length() == 0) {
			fileName = "sound";
		}
		// A file of the same name already in the folder is overwritten, so setting the same track
		// twice reuses one file.
		File soundFile = new File(directory, fileName);
		boolean copied = false;
		try {
			// copy closes the output stream. The finally closes the input and, for http, the
			// connection, whether or not the copy worked.
			copy(in, new FileOutputStream(soundFile));
			copied = true;
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
			if (!copied) {
				soundFile.delete();
			}
		}
		return soundFile;
	}

	/**
	 * Records the file in MediaStore with flagColumn set and returns its content URI. A row the
	 * file already has is updated, so flags set for other types stay. With relativePath (Android
	 * 10 on, where _data may not be written) the row is found by name under that folder and the
	 * file's bytes are written through it, then the file is deleted.
	 */
	private Uri recordInMediaStore(File soundFile, String title, String flagColumn, String relativePath) throws IOException {
		String path = soundFile.getAbsolutePath();
		ContentValues values = new ContentValues();
		// Before Android 10 the row is found, and written, by the file's absolute path in the DATA
		// column.
		String selection = MediaStore.MediaColumns.DATA + "=?";
		String[] selectionArgs = {path};
		if (relativePath != null) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundFile.getName());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
			// Example: "t.mp3" set as a notification is looked up by DISPLAY_NAME "t.mp3" in
			// RELATIVE_PATH "Notifications/".
			selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
			selectionArgs = new String[] {soundFile.getName(), relativePath};
		} else {
			values.put(MediaStore.MediaColumns.DATA, path);
		}
		values.put(MediaStore.MediaColumns.TITLE,
				(title != null && title.length() > 0) ? title : soundFile.getName());
		values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
		// The MIME type comes from the extension, so ".mp3" gives "audio/mpeg"; a file without a
		// known extension gets no MIME_TYPE.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(soundFile).toString()));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(flagColumn, true);

		ContentResolver resolver = getContentResolver();
		Uri contentUri = (relativePath != null) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Audio.Media.getContentUriForPath(path);
		Uri soundUri = null;
		Cursor cursor = resolver.query(contentUri, new String[] {BaseColumns._ID},
				selection, selectionArgs, null);
		if (cursor != null) {
			try {
				// Only the first matching row is used.
				if (cursor.moveToFirst()) {
					soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		if (soundUri != null) {
			resolver.update(soundUri, values, null, null);
		} else {
			soundUri = resolver.insert(contentUri, values);
			if (soundUri == null) {
				throw new IOException("Unable to record " + path + " in MediaStore");
			}
		}
		if (relativePath != null) {
			InputStream in = new FileInputStream(soundFile);
			try {
				// "wt" truncates whatever the row's file held before the cache copy's bytes are
				// written.
				copy(in, resolver.openOutputStream(soundUri, "wt"));
			} finally {
				in.close();
				// The cache copy is removed whether or not the write through the row succeeded.
				soundFile.delete();
			}
		}
		return soundUri;
	}

	/**
	 * Copies in to out and closes out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// in is left open for the caller to close.
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	private void sendError(String message) {
		Intent intent = new Intent(ERROR);
		intent.putExtra(ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
