/*
 * Builds the status page URL from the stream URL and fetches it with ten-second connect and read
 * timeouts. The whole body is read into memory before parse extracts the text between the body
 * tags. A non-200 code, an IOException or a malformed body all become null, so the listener cannot
 * tell these cases apart. MediaListener only declares the shape of a lookup callback.
 */
package com.ixlerel.dev500880.app788845;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a SHOUTcast stream from the 7.html page at the root of the stream's server.
 * The page's body is one line, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE, where the title may hold commas. Executed with the stream's
 * URL, it reports a ShoutcastInfo, or null when the page cannot be read or is not such a line.
 */
public class UrlInfoTask extends InfoTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Receives the outcome of a stream status lookup: the status, or a message and a code.
     */
    public interface MediaListener {
        void onLookupResult(ShoutcastInfo info);

        void onLookupError(String message, int code);
    }

    public UrlInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // SHOUTcast servers send the page, rather than the stream, only to browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Anything but 200, including other 2xx codes, counts as no status.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    return parse(body.toString("UTF-8"));
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The status in the page's body, or null when the body is not the seven values.
     */
    private static ShoutcastInfo parse(String html) {
        // Tags are searched in a lower-cased copy so "<BODY>" matches. The fields are then cut
        // from the original text, so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        // Skips the body tag's attributes: in "<body bgcolor=x>5,1,..." start is the index of that
        // '>'. A missing tag or closing tag leaves end at -1 and gives null.
        int start = (bodyTag < 0) ? -1 : lower.indexOf('>', bodyTag);
        int end = (start < 0) ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // The limit of 7 leaves later commas in the title: "5,1,20,100,4,128,Artist, Song" gives
        // the title "Artist, Song". Fewer than six commas means there is no title field, and the
        // result is null.
        String[] fields = html.substring(start + 1, end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each number is trimmed before parsing. A non-integer, or a value beyond int
                // range, in any of the first six fields gives null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is not trimmed on its own; only the ends of the whole body were trimmed, so a
        // space after the sixth comma stays in the title.
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }
}
