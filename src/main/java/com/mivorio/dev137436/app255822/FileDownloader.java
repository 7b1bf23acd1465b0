/*
 * Downloads one URL per queued intent to a file and reports each stage as a broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED) carrying the source URI. onHandleIntent
 * reads the extras on the worker thread and calls downloadFile, which resolves the target file,
 * holds a Wi-Fi lock and hands the connection to HttpDownloads with a DownloadProgressListener.
 * Cancel requests arrive in onStartCommand on the main thread while a download may be running, so
 * currentUri, cancelled and listener are volatile fields shared between the two threads. onDestroy
 * raises the same cancel flags, and the listener hands the flag back to HttpDownloads on every
 * progress call.
 */
package com.mivorio.dev137436.app255822;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String DOWNLOADING = "com.mivorio.dev137436.app255822.FileDownloader.broadcast.DOWNLOADING";
	public static final String PROGRESS = "com.mivorio.dev137436.app255822.FileDownloader.broadcast.PROGRESS";
	public static final String DOWNLOADED = "com.mivorio.dev137436.app255822.FileDownloader.broadcast.DOWNLOADED";
	public static final String ERROR = "com.mivorio.dev137436.app255822.FileDownloader.broadcast.ERROR";
	public static final String CANCELLED = "com.mivorio.dev137436.app255822.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app255822.FileDownloader.action.CANCEL";
	
	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app255822.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app255822.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app255822.extra.AUTOPLAY";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app255822.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app255822.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app255822.extra.ERROR_MESSAGE";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app255822.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app255822.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app255822.extra.OVERWRITE";
	
	/**
	 * Written by the worker thread as each download starts and read by onStartCommand to match a
	 * cancel request against the running download.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy() {
		// A download still running on the worker thread sees these flags at its next progress
		// callback, so destroying the service stops the transfer loop through the listener.
		cancelled = true;
		if(listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is answered in onStartCommand; queued here it is no download.
		if(ACTION_CANCEL.equals(intent.getAction())) return;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A missing OVERWRITE extra means overwrite, so only an explicit false keeps an existing
		// file.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		// The error broadcast may carry a null URI when FROM_URI itself is missing.
		if(currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File dest = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		
		// Cancellation wins over a returned file, so a download cancelled near its end reports
		// CANCELLED, not DOWNLOADED. A null dest means downloadFile already broadcast ERROR, so
		// nothing more is sent.
		if(cancelled) {
			broadcastCancelled(currentUri);
		} else if(dest != null) {
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			broadcastComplete(currentUri, dest.getAbsolutePath(), autoplay);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
	
			// Runs before the intent is queued, so a cancel takes effect even while another
			// download occupies the worker. A cancel without FROM_URI stops whatever is current;
			// with a URI it acts only on a match, e.g. cancelling "a" while "b" downloads does
			// nothing.
			if(action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
					cancelled = true;
					if(listener != null) {
						listener.cancelled = true;
					}
					broadcastCancelled(currentUri);
					// stopSelf leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
        // Every intent, cancel intents included, is queued for onHandleIntent, which drops the
        // cancel ones.
        return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastComplete(String url, String file, boolean autoplay) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(DOWNLOADED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FROM_URI, url);
    	broadcastIntent.putExtra(EXTRA_TO_PATH, file);
    	broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
    	sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String url, String error) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FROM_URI, url);
    	broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
    	sendBroadcast(broadcastIntent);
	}
	
	private void broadcastCancelled(String url) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(CANCELLED);
    	broadcastIntent.putExtra(EXTRA_FROM_URI, url);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Keeps a running byte total from addBytes and broadcasts it as TOTAL_BYTES, while the
	 * argument of onProgress goes out as PROGRESS_BYTES; the parameter name shadows the field,
	 * hence this.bytesDone on the total.
	 */
	private final class DownloadProgressListener implements HttpDownloads.DownloadCallback {
		private String fromUri;
		private long bytesDone;
		volatile boolean cancelled;
		
		DownloadProgressListener(String uri) {
			fromUri = uri;
		}

		@Override
		public final void addBytes(long bytes) {
			this.bytesDone += bytes;
		}
		
		@Override
		public final boolean onProgress(long bytesDone) {
			if(!cancelled) {
		    	Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(PROGRESS);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		    	broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesDone);
		    	broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, this.bytesDone);
		    	sendBroadcast(broadcastIntent);
			}
			// No PROGRESS broadcast is sent once cancelled, and the flag is returned so the caller
			// in HttpDownloads can stop.
			return cancelled;
		}
	}
	/**
	 * Replaced for each download and read from the main thread by onStartCommand and onDestroy to
	 * raise its cancel flag.
	 */
	volatile DownloadProgressListener listener;
	
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if(fromUri == null || toPath == null) return null;
		
        File toFile = new File(toPath);
        
        if(toFile.isDirectory()) {
	        String default_name = URLUtil.guessFileName(fromUri, null, null);
	        if(default_name == null) {
	        	throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
	        } else {
		        toFile = new File(toFile, default_name);
	        }
        }

        // An existing file is returned untouched, and onHandleIntent then broadcasts DOWNLOADED
        // for it as if freshly fetched.
        if(!overwrite && toFile.exists()) return toFile;

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// A full Wi-Fi lock keeps the radio on for the transfer; with reference counting off, the
		// single release in finally frees it however many times it was acquired.
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		
		try {
		    if(wifiLock != null) {
			    wifiLock.setReferenceCounted(false);
		        try {
				  // An UnsupportedOperationException from acquire is only logged, and the download
				  // continues without the lock.
				  wifiLock.acquire();
		        } catch(UnsupportedOperationException e) {
		        	e.printStackTrace();
		        }
		    }

        	String destPath = toFile.getAbsolutePath();
        	
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(DOWNLOADING);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        	broadcastIntent.putExtra(EXTRA_TO_PATH, destPath);
        	sendBroadcast(broadcastIntent);
        	
			// Published before the connection opens so a cancel from the main thread can reach it;
			// the local copy keeps this download's listener even if the field is replaced.
			listener = new DownloadProgressListener(fromUri);
			DownloadProgressListener progressListener = listener;
			if(fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if(connection != null) {
				// A rejected content type becomes a FileNotFoundException, an IOException, so it
				// lands in the catch below and is broadcast as ERROR with that message.
				if(unacceptableMimeTypes != null && HttpDownloads.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloads.downloadToFile(connection, toFile, progressListener);
			}

			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			// The exception message becomes EXTRA_ERROR_MESSAGE, and the method then returns null
			// so onHandleIntent sends nothing further.
			broadcastError(fromUri, e.getMessage());
		} finally {
			// Runs on every exit, including the IllegalArgumentException paths, so the lock never
			// outlives the download.
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
        
        return null;
	}
}
