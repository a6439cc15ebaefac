/*
 * doInBackground fetches and parses the page on a worker thread and records the uri and an error
 * code in fields. onPostExecute then reads those fields on the main thread to decide between the
 * error and success calls. read gathers the whole body as one string, and parse turns its status
 * line into a StreamInfo.
 */
package com.mivorio.dev628627.app683908;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTCAST status page, <stream uri>/7.html, whose body is one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song title may itself hold commas).
 *
 * On success the listener gets onMediaInfo(info). On failure it gets onError(uri, code) with the
 * stream uri and one of the codes below, and then onMediaInfo(StreamInfo.empty()), so the caller
 * shows the track without stream status. Codes -1 and -3 mean the stream has no usable 7.html, so
 * a caller may skip it next time; -2 is a passing network fault.
 */
final class HtmlTrackInfoLoader extends TrackInfoTask<String, StreamInfo> {
    /** The page was fetched but is not a valid 7.html. */
    static final int ERROR_INVALID_HTML = -1;
    /** The server could not be reached or the page could not be read. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error status (for example 404: no 7.html there). */
    static final int ERROR_HTTP_STATUS = -3;

    interface MetadataListener {
        void onMediaInfo(StreamInfo info);

        void onError(String uri, int errorCode);
    }

    private final MetadataListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker's writes
     * visible on the main thread.
     */
    private String uri;
    private int errorCode;

    HtmlTrackInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL url = new URL(uri.endsWith("/") ? uri + "7.html" : uri + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // SHOUTCAST serves the page, not the audio, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Checked before reading, so the body of an error page never reaches parse.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                StreamInfo info = parse(read(connection.getInputStream()));
                if (info == null) {
                    errorCode = ERROR_INVALID_HTML;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad uri is also reported as
            // ERROR_CONNECTION.
            errorCode = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(uri, errorCode);
            info = StreamInfo.empty();
        }
        listener.onMediaInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The whole body is buffered and decoded as UTF-8, whatever charset the server declares.
        return out.toString("UTF-8");
    }

    /** The status line inside <body>, or null when the page holds no valid one. */
    private static StreamInfo parse(String html) {
        // The lowercase copy is only used to find the tags; the fields are cut from the original,
        // so the title keeps its case.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        // If start is -1, indexOf treats it as 0, and the start check on the next line still
        // rejects the page.
        int end = lower.indexOf("</body>", start);
        if ((start < 0) || (end < 0)) {
            return null;
        }
        // 6 is the length of "<body>"; the limit of 7 keeps commas in the title, so
        // "5,1,9,32,7,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = html.substring(start + 6, end).trim().split(",", 7);
        // Fewer than six commas means an incomplete status line, so no StreamInfo is made.
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo(fields[6]);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
