/*
 * Opens an HTTP connection, checks it, and streams its body into a file. A caller first calls
 * openConnection, which already fails on error codes, may then reject the response with
 * hasUnacceptableContentType, and finally passes the same connection to downloadToFile, which
 * always disconnects it. Progress flows back through DownloadCallback, and the answer of
 * onProgress is the only way to stop a download once it runs.
 */
package com.mivorio.dev137436.app255822;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader.
 */
public final class HttpDownloads {
    /**
     * Progress is reported at most this often, and once more at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Told the expected size once through addBytes, then the bytes written so far through
     * onProgress, which returns true to stop the download.
     */
    public interface DownloadCallback {
        void addBytes(long bytes);

        boolean onProgress(long bytesDone);
    }

    private HttpDownloads() {
    }

    /**
     * Opens and connects an HTTP(S) connection. A response code of 400 or above throws an
     * IOException telling the code and message.
     *
     * @param accept Value of the Accept header, or null.
     * @param userAgent Value of the User-Agent header, or null for the default.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectMs, int readMs) throws IOException {
        // A URL whose scheme yields no HttpURLConnection, such as a file URL, is rejected below.
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Reading the code sends the request and waits for the status line, so the timeouts set
        // above apply here. Example: a 404 disconnects and throws with the code, the server's
        // message and the URL.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types,
     * ignoring case.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "audio/mpeg; charset=x" is compared as "audio/mpeg"; a response without a
        // content type never counts as unacceptable.
        contentType = contentType.split(";")[0].trim();
        for (String mimeType : unacceptableMimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. A stopped or failed download deletes the partial
     * file, so it is never taken for a finished one.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            // getContentLength gives -1 when the size is unknown, so addBytes is only called with
            // a real size.
            long length = connection.getContentLength();
            if (length > 0) {
                callback.addBytes(length);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long bytesDone = 0;
            long lastProgress = 0;
            boolean stopped = false;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytesDone += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk is always reported; after that a
                // report needs 250 ms to have passed, e.g. chunks arriving every 100 ms are
                // reported about every third chunk.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    stopped = callback.onProgress(bytesDone);
                }
            }
            // The last report with the full count follows even when the loop has just reported; if
            // it asks to stop, the finished body counts as stopped and its file is deleted.
            complete = !stopped && !callback.onProgress(bytesDone);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            // complete stays false when an exception is thrown, and the out check limits deletion
            // to the case where this call opened the file for writing.
            if (!complete && out != null) {
                file.delete();
            }
        }
    }
}
