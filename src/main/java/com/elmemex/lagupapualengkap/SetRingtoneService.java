/*
 * Makes a playlist track the device's default ringtone, notification or alarm sound, one request
 * at a time. onHandleIntent reads the track, its asset folder and the sound type from the extras,
 * then opens the bytes from the app's assets or from the web. It writes them through the media
 * store into the public folder for that type and passes the new content URI to RingtoneManager.
 * Every outcome, success or any IOException or RuntimeException, ends in exactly one local
 * broadcast that carries the sound type.
 */
package com.elmemex.lagupapualengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: the track, an asset under the
 * playlist folder or a file on the web, is added to the MediaStore in the matching public folder
 * (before Android 10, copied into that folder and then added) and made the default. Replies
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefixes every extra key and reply action, so callers must build their keys from this same
	 * string; for example, the type extra is PREFIX + "RINGTONE_TYPE".
	 */
	private static final String PREFIX = "com.elmemex.lagupapualengkap.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the request sets the ringtone; any value other than TYPE_ALARM or
		// TYPE_NOTIFICATION also lands in the ringtones folder below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
			// Keeps only the last path segment and turns any character outside letters, digits,
			// dot, underscore and hyphen into an underscore, so "songs/My Song!.mp3" becomes
			// "My_Song_.mp3"; the extension survives for getMimeType.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
			// When a folder is given, an asset path is taken relative to it; a null or empty
			// folder opens item.uri from the assets root. A web item is read straight from its
			// URL.
			InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
			// At most one of the three flags is true, matching the requested type, and IS_MUSIC is
			// always false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The media store owns the file: the row names and places it, and the bytes go through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// A null URI means no row was created, so the copy is skipped and the request
					// ends in ERROR.
					if (uri == null) {
						throw new IOException("The media store refused " + name);
					}
					// copy closes the media store stream itself; the input is closed by the
					// finally below.
					copy(in, getContentResolver().openOutputStream(uri));
				}
				else {
					File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					// The public folder may not exist yet, and mkdirs does nothing when it does.
					// The bytes are written first because this branch registers a file that is
					// already complete.
					file.getParentFile().mkdirs();
					copy(in, new FileOutputStream(file));
					// DATA tells the media store where the copied file lives, and the content URI
					// to insert into is chosen from that same path.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
					if (uri == null) {
						throw new IOException("The media store refused " + file);
					}
				}
			}
			finally {
				// Closing the input here covers both branches and the refused-insert exceptions,
				// so a failed copy does not leave the asset or web stream open.
				in.close();
			}
			// The new row becomes the default sound only here, after the copy and the insert have
			// both succeeded.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			reply = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "Unable to set the sound", e);
			reply = new Intent(PREFIX + "ERROR");
			// String.valueOf turns a null message into the text "null", so the reply always
			// carries an ERROR_MESSAGE.
			reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// Receivers match on CATEGORY_DEFAULT as well as on the action, and the type extra lets
		// them tell which kind of sound the reply is about.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private static String getMimeType(String name) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
			name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.US));
		return type != null ? type : "audio/*";
	}

	/**
	 * Copies in 16 KB chunks until read reports the end and always closes the output, even when a
	 * read or write fails; the input is left for the caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16384];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
		finally {
			out.close();
		}
	}
}
