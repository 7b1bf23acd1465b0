/*
 * Runs on the IntentService worker thread. The file is opened in private mode, which replaces any
 * earlier content, and the map is written through AudioCacheMap.writeTo, the format
 * AudioCacheLoader reads back. The reply action is a shared prefix with SAVED or ERROR appended.
 */
package com.mivorio.dev137436.app255822;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in the intent to the named file in the app's files folder and
 * answers with SAVED or ERROR, carrying the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app255822.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app255822.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing file name or map skips the write, and the reply stays ERROR.
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                DataOutputStream out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
                try {
                    cache.writeTo(out);
                } finally {
                    // The stream is closed even when writing fails, and a failure leaves the
                    // result at ERROR.
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent("com.mivorio.dev137436.app255822.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev137436.app255822.extra.FILENAME", filename));
    }
}
