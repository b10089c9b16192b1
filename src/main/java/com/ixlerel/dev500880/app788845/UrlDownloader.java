/*
 * Streams an HTTP response into a file on the calling thread. It checks the status code and the
 * content type before the disk is touched. The listener learns the total size first, then gets
 * onProgress each time at least getChunkSize more bytes have arrived, and once more at the end. A
 * true return from any report ends the copy and deletes the partial file. The connection and both
 * streams are closed in finally blocks on every path, including exceptions.
 */
package com.ixlerel.dev500880.app788845;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies the body of a URL into a file, reporting progress in chunks.
 */
public final class UrlDownloader {

    /**
     * All callbacks run on the downloading thread. getChunkSize is read again after every report,
     * so the interval can change during a download.
     */
    public interface Listener {
        /** Bytes to transfer between two progress reports. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long transferredBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Throws an IOException when the server answers with an error or with one of the unacceptable
     * MIME types; a stopped download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any code outside 200-299 fails here, before any directory or file is created.
            if ((responseCode < 200) || (responseCode >= 300)) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters are dropped before comparing, and the match ignores case:
                // "Audio/MPEG; charset=x" compares as "Audio/MPEG" and matches "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length; clamping turns that into
            // 0, so the listener sees 0 for an unknown size.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File parent = toFile.getParentFile();
            if (parent != null) {
                // The result of mkdirs is ignored. If the directory cannot be made, the
                // FileOutputStream below throws.
                parent.mkdirs();
            }
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long transferred = 0;
                // Reports follow the reads, not exact chunk boundaries. With a chunk size of 4096
                // and full 8192-byte reads, the first report comes at 8192. The next target
                // becomes 12288, which is first reached at 16384.
                long nextReport = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (transferred >= nextReport) {
                        nextReport = transferred + listener.getChunkSize();
                        if (listener.onProgress(transferred)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                if (!stopped) {
                    // The closing report always comes unless a report already stopped the copy.
                    // When the last read landed on a report, the listener sees the same count
                    // twice.
                    stopped = listener.onProgress(transferred);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // Deletion happens only after both streams are closed in the finally above. Its
                // result is ignored.
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
