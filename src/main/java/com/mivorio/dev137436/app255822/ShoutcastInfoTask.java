/*
 * Works in two steps. doInBackground derives the status URL from the stream URI, reads a bounded
 * part of the page and parses it. onPostExecute then routes the result: null goes to gotBadData,
 * and anything else, empty info included, goes to shoutcastInfoFound. streamUri is set in the
 * first step and read in the second, so one instance serves one URI.
 */
package com.mivorio.dev137436.app255822;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (7.html) of a stream's server. The page is one comma-separated
 * line, possibly wrapped in HTML tags: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title. A page that is not such a line is bad data;
 * a server that cannot be reached gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
    /**
     * Receives track updates for a stream, or the page and a result code when it fails.
     */
    public interface ResolveListener {
        void onTrackUpdate(ShoutcastInfo shoutcastInfo);

        void onTrackError(String html, int resultCode);
    }

    /**
     * A stream that is not a status server could send audio for ever; no more than this is read.
     */
    private static final int MAX_PAGE_CHARS = 8192;
    /**
     * Applied to both connecting and reading, so a silent server yields empty info after at most
     * 15 s in each phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final ShoutcastInfoListener listener;
    private String streamUri;

    public ShoutcastInfoTask(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    /**
     * @return the stream info, ShoutcastInfo.empty() when the server cannot be read, or null for
     *         bad data.
     */
    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        StringBuilder page = new StringBuilder();
        try {
            URL url = new URL(streamUri);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                int count;
                // The length is checked before each read of up to 1024 chars, so the page can
                // reach 8192 + 1023 chars. Cancelling stops the reading, and what was read so far
                // is still parsed.
                while (page.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                reader.close();
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Covers timeouts and unreachable hosts, and also a malformed URI, since
            // MalformedURLException is an IOException.
            return ShoutcastInfo.empty();
        }

        // Tags are stripped and the split is limited to seven fields, so commas in the title
        // survive. For example, "<body>12,1,30,100,9,128,A - B, Live</body>" gives the title "A -
        // B, Live".
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line, which is reported as bad
        // data.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Each numeric field is trimmed, so "12, 1" parses. Any non-integer among the first
            // six makes the whole page bad data.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.gotBadData(streamUri);
        }
        else {
            listener.shoutcastInfoFound(streamUri, info);
        }
    }
}
