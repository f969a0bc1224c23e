/*
 * Handles one intent at a time on the IntentService worker thread. It checks the intent's track
 * and sound type, then copies the file from the assets or over HTTP into the public folder for
 * that type. It then registers the file in the media store and sets it as the system default for
 * the type. Every outcome is broadcast through CancellableService.send: RINGTONE_SET with the type
 * and title, or ERROR with the type and a message.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies its file (an asset
 * or a remote file) into the public folder for that type, adds it to the media store and makes
 * it the default.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.fenvanix.texasusa.SetRingtoneService";
	static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + ".ERROR";

	static final String EXTRA_TITLE = "com.fenvanix.texasusa.extra.TITLE";
	static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.texasusa.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

		// The directory is looked up first but checked after the track checks, so a missing or
		// unusable track is the error reported even when the type is also unknown.
		String directory = getDirectory(type);
		if (item == null || item.uri == null || item.uri.length() <= 0) {
			sendError(type, "No track given");
			return;
		}
		// Live streams are turned away before any network or file work starts.
		if (item.type != null && item.type.isLiveStream()) {
			sendError(type, "A live stream can't be set as a sound");
			return;
		}
		if (!item.isAsset() && !item.hasLink()) {
			sendError(type, "The track is not a file: " + item.uri);
			return;
		}
		if (directory == null) {
			sendError(type, "Unknown sound type " + type);
			return;
		}

		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Unable to create " + dir);
			}
			// A file already at that name is overwritten, because FileOutputStream truncates it.
			File file = new File(dir, fileName(item));
			if (item.isAsset()) {
				// Asset addresses are relative to the optional folder; for example, folder
				// "sounds" and uri "bell.mp3" open "sounds/bell.mp3", and an empty folder opens
				// "bell.mp3" directly.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				try (InputStream in = getAssets().open(path)) {
					copy(in, file);
				}
			} else {
				download(item.uri, file);
			}

			Uri uri = insert(file, item, type);
			// When the media store refuses the row, the plain file Uri is set as the default
			// instead.
			if (uri == null) {
				uri = Uri.fromFile(file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			CancellableService.send(this, new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type)
					.putExtra(EXTRA_TITLE, item.title));
		} catch (IOException | RuntimeException e) {
			// Some exceptions carry no message, so the class and text from toString() keep the
			// error broadcast from holding null.
			String message = e.getMessage();
			sendError(type, message != null ? message : e.toString());
		}
	}

	/**
	 * Maps RingtoneManager's three sound types to their public folders; any other type, including
	 * the -1 used when the extra is missing, gives null.
	 */
	private static String getDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return null;
		}
	}

	/** The last part of the track's address, e.g. "song.mp3". */
	private static String fileName(AudioItem item) {
		String name = item.uri.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return name.length() > 0 ? name : "track_" + Integer.toHexString(item.uri.hashCode());
	}

	/** Adds the file to the media store as a sound of the type; null if it won't take it. */
	private Uri insert(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		// The MIME type comes from the file name's extension, and audio/mpeg is used when the
		// extension is unknown.
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if (item.artist != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		// Only the flag matching the requested type is true, and IS_MUSIC is false, so the sound
		// is listed as a sound of that type and not as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// A provider failure is turned into null so the caller can fall back to a file Uri instead
		// of failing the whole request.
		try {
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void download(String address, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			// The connect timeout is 15 seconds and the read timeout is 30 seconds, so a stalled
			// server ends in an IOException that is reported as an error.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			// Only 2xx responses are copied; any other status throws, and its message carries the
			// code and the address.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + address);
			}
			try (InputStream in = connection.getInputStream()) {
				copy(in, file);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Copies in 8 KiB chunks. On a failed read or write the partial file is deleted before the
	 * exception is rethrown, so the target folder never keeps a truncated sound. The caller closes
	 * the input stream.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		}
	}

	private void sendError(int type, String message) {
		CancellableService.send(this, new Intent(BROADCAST_ERROR).putExtra(EXTRA_RINGTONE_TYPE, type)
				.putExtra(EXTRA_ERROR_MESSAGE, message));
	}
}
