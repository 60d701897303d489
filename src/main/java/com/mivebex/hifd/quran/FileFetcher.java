/*
 * Streams an HTTP response into a file in chunks of the listener's buffer size. The response code
 * and MIME type are checked before the file is opened. The listener hears the total length once,
 * then gets a callback after each full chunk and after the final partial one, and can end the
 * download from any of those callbacks. The connection is always disconnected.
 */
package com.mivebex.hifd.quran;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a listener that can abort it.
 */
public class FileFetcher {
    public interface DownloadListener {
        /** Bytes written so far; returns true to abort the download. */
        boolean onProgress(long progressBytes);

        /** The response's length, 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** How many bytes are read between two onProgress calls. */
        int getBufferSize();
    }

    /**
     * Sends acceptHeader as the Accept header. A response other than 200 or of a MIME type in
     * unacceptableMimeTypes throws IOException before anything is written. An aborted or failed
     * download leaves no file behind; an aborted one returns normally.
     */
    public static void download(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Only the part before any parameters is compared, in lower case. "Text/HTML;
                // charset=UTF-8" is looked up as "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
            }
            // getContentLength returns -1 when the length is unknown, which is clamped to 0 here.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            // The file is created only after all checks pass, so a rejected response never creates
            // or truncates target.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                long total = 0;
                int filled = 0;
                // Reads accumulate in the buffer until it is full. With a 4-byte buffer, reads of
                // 3 and then 1 byte give one write of 4 and onProgress(4). A later read of -1 with
                // nothing buffered ends the loop without another callback.
                for (int n = 0; n >= 0; ) {
                    n = in.read(buffer, filled, buffer.length - filled);
                    if (n > 0)
                        filled += n;
                    // At end of stream (n < 0), the partly filled remainder is written and
                    // reported, so onProgress always gets the final byte count.
                    if (filled == buffer.length || n < 0 && filled > 0) {
                        out.write(buffer, 0, filled);
                        total += filled;
                        filled = 0;
                        // Returning here skips complete = true, so the finally block deletes the
                        // partial file.
                        if (listener.onProgress(total))
                            return;
                    }
                }
                complete = true;
            } finally {
                if (!complete)
                    target.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
