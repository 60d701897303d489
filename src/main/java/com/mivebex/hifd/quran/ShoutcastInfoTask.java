/*
 * doInBackground builds the page address from the stream URL and downloads it with 10-second
 * connect and read timeouts. It strips the tags and hands the text to DownloadResult.parse. A null
 * result means failure, and the failing step first records its code in error; onPostExecute reads
 * that code with streamUrl on the main thread to choose the listener call. Both fields are written
 * in the background and read afterwards, which fits AudioTask's one execution per instance.
 */
package com.mivebex.hifd.quran;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server: the 7.html page at the root of the
 * stream's host and port. Executed with the stream's address.
 */
final class ShoutcastInfoTask extends ProgressTask<String, DownloadResult> {

    /**
     * Told the status, or the failure: the stream's address and one of the ERROR_ codes.
     */
    interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        void onDownloadError(String streamUrl, int error);
    }

    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -2;
    /** The page is not a SHOUTcast status line. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private final DownloadListener listener;
    private String streamUrl;
    private int error;

    ShoutcastInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        // Only the first parameter is used; it is kept so that an error report can name the
        // stream.
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers send the stream itself instead of the page to clients that do not
            // name themselves as a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP_STATUS;
                return null;
            }
            StringBuilder pageText = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, since only the text between tags
                    // matters.
                    pageText.append(line);
                }
            } finally {
                reader.close();
            }
            // The status line is the body of the page: <html><body>...</body></html>.
            DownloadResult result = DownloadResult.parse(pageText.toString().replaceAll("<[^>]*>", ""));
            if (result == null) {
                error = ERROR_NOT_STATUS_PAGE;
            }
            return result;
        } catch (IOException e) {
            // Also covers a malformed stream URL and timeouts, as MalformedURLException and
            // SocketTimeoutException are IOExceptions.
            error = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return on an HTTP error status.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            listener.onDownloadComplete(result);
        } else {
            listener.onDownloadError(streamUrl, error);
        }
    }
}
