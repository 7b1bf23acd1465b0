/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, folder and
 * sound type from the extras and builds MediaStore values for the file. It then opens an output by
 * one of two storage paths chosen by SDK level, copies the asset and points the default sound of
 * that type at the new entry. The result action starts as ERROR and becomes RINGTONE_SET only
 * after every step has succeeded, so any exception ends in the error broadcast.
 */
package com.mivorio.dev137436.app255822;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's asset file (under the playlist folder) to the shared Ringtones, Notifications
 * or Alarms folder, adds it to the MediaStore and makes it the default sound of that type. Ends
 * with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.mivorio.dev137436.app255822.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev137436.app255822.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev137436.app255822.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev137436.app255822.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev137436.app255822.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // An intent without RINGTONE_TYPE is treated as a ringtone. Any type other than
        // notification or alarm also lands in the Ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        try {
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            }
            else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            // Only the last path segment names the copy. For example, an item fileName of
            // "sounds/bell.mp3" gives "bell.mp3" in the target folder.
            String name = new File(item.fileName).getName();
            // An empty or null folder means the file sits at the asset root.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.fileName : item.fileName;
            InputStream input = getAssets().open(path);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the name's extension. For example, "bell.mp3" gives "mp3"
            // and so "audio/mpeg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of the three flags is true, matching the type that
            // setActualDefaultRingtoneUri receives later.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream output;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, shared storage is written through the MediaStore.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is inserted first, and its content URI is then opened for writing; that
                // URI is the one made the default at the end.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                output = getContentResolver().openOutputStream(uri);
            }
            else {
                // Before Android 10 the file is written directly, and the DATA column records its
                // absolute path. Here the file is opened before the MediaStore row is inserted.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder if the device does not have it yet.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                output = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            try {
                // Copies in 8 KB chunks until read returns -1.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
            finally {
                // Both streams are closed even when the copy fails, before the exception reaches
                // the outer catch.
                output.close();
                input.close();
            }
            // Runs only after the whole file is written, so the default never points at a partial
            // copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
