/*
 * Runs on the IntentService worker thread and handles one intent at a time. The reply is always a
 * broadcast with the default category and the requested file name, which may be null. Its action
 * starts as ERROR and becomes LOADED only once the map has been read.
 */
package com.mivorio.dev137436.app255822;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the named cache file from the app's files folder and answers with LOADED, carrying the
 * file name and the AudioCacheMap, or ERROR. A file that does not exist yet loads as an empty map,
 * so the service saves its cache under that name later.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
        Intent result = new Intent("com.mivorio.dev137436.app255822.AudioCacheLoader.broadcast.ERROR");
        // An empty or missing name skips the read and leaves the ERROR reply.
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = new AudioCacheMap();
                if (new File(getFilesDir(), filename).exists()) {
                    DataInputStream in = new DataInputStream(openFileInput(filename));
                    try {
                        // A read failure or an unknown cache state name ends in the catch below,
                        // so the reply stays ERROR.
                        cache = new AudioCacheMap(in);
                    } finally {
                        // Closed in finally, so the stream is released even when reading throws.
                        in.close();
                    }
                }
                result = new Intent("com.mivorio.dev137436.app255822.AudioCacheLoader.broadcast.LOADED").putExtra("com.mivorio.dev137436.app255822.extra.AUDIO_CACHE", cache);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev137436.app255822.extra.FILENAME", filename));
    }
}
