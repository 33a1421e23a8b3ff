package com.bribera.laguindia.populer;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status line (7.html) of the server of a live stream URL and parses it into a
 * TrackInfo. The listener always gets a TrackInfo (TrackInfo.empty() on failure), after
 * onError when the fetch failed.
 */
public class MetadataFetchTask extends TrackInfoTask<TrackInfo> {
    /** The server answered, but not with a status line: the URL is bad. */
    static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached; it may be a passing fault. */
    static final int ERROR_NETWORK = -2;
    /** No status page can be derived from the URL: the URL is bad. */
    static final int ERROR_BAD_URL = -3;

    public interface DownloadListener {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        /** url is the stream URL the task was given; codes -1 and -3 mark it bad. */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        url = (String) params[0];
        URL statusUrl;
        try {
            URL streamUrl = new URL(url);
            if (!streamUrl.getProtocol().startsWith("http")) {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            // A SHOUTcast v1 server answers its status line at /7.html on the stream's host and port.
            statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast servers send the stream itself, not the status page, to clients without a browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS;
                return null;
            }
            TrackInfo info = parse(read(connection.getInputStream()));
            if (info == null)
                errorCode = ERROR_NO_STATUS;
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (errorCode != 0)
            listener.onError(url, errorCode);
        listener.onTrackInfoLoaded(info != null ? info : TrackInfo.empty());
    }

    /** Reads at most 8 KB: a status page is one short line, anything longer is not one. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < 8192 && (count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
     * inside the page's markup; the song title may itself hold commas. Returns null for anything else.
     */
    static TrackInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            int[] values = new int[6];
            for (int i = 0; i < 6; i++)
                values[i] = Integer.parseInt(fields[i].trim());
            return new TrackInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
