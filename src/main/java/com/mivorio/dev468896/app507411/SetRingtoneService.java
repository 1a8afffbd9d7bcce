/*
 * Each request resolves the item and picks the public folder for the sound type. It streams the
 * audio into a file named after the last segment of the item's url. It then replaces any
 * media-store row for that path with a new one flagged for the type and sets it as the system
 * default. setSound returns false for the conditions it can check. An IOException or
 * RuntimeException anywhere ends in the same ERROR broadcast.
 */
package com.mivorio.dev468896.app507411;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an audio item into the shared ringtones, notifications or alarms folder, registers the
 * copy with the media store and makes it the default sound of that type. The outcome is a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev468896.app507411.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without an explicit type, the item becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean done;
		try {
			done = item != null && setSound(item, audioFolder, type);
		} catch (IOException | RuntimeException e) {
			done = false;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")));
	}

	private boolean setSound(AudioItem item, String audioFolder, int type) throws IOException {
		// Any type other than alarm or notification uses the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File folder = Environment.getExternalStoragePublicDirectory(directory);
		if (!folder.isDirectory() && !folder.mkdirs()) return false;
		// For a url of sounds/bell.mp3 the file is bell.mp3, and a file of that name already in
		// the folder is overwritten.
		String name = Uri.parse(item.url).getLastPathSegment();
		if (name == null || name.length() == 0) return false;
		File file = new File(folder, name);
		copy(open(item, audioFolder), file);

		String path = file.getAbsolutePath();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		// bell.MP3 looks up mp3; an extension with no known type falls back to audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Only the flag of the requested type is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// A copy set earlier under the same path is replaced
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri soundUri = resolver.insert(contentUri, values);
		// A failed insert keeps the copied file but reports ERROR.
		if (soundUri == null) return false;
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/** Assets live under the playlist's audio folder, local items at their path; remote items are downloaded */
	private InputStream open(AudioItem item, String audioFolder) throws IOException {
		// With audio folder "audio" and url bell.mp3 the asset path is audio/bell.mp3; with no
		// folder, the url is the asset path.
		if (item.isAsset()) return getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.url : item.url);
		if (item.isRemote()) return new URL(item.url).openStream();
		return new FileInputStream(item.url);
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		} finally {
			// Both streams are closed here, including the one handed over by open.
			out.close();
			in.close();
		}
	}
}
