package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a live stream's server tells of it: the one-line status page /7.html of a
 * SHOUTcast-style server at the stream's host and port. The page's body holds
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,now playing",
 * for example {@code <html><body>12,1,30,100,9,128,Artist - Song</body></html>}; the title may
 * itself hold commas. Any failure (not http(s), no answer, not 200, a malformed line) gives
 * StreamInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo> {
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The page is one short line; more than this is not a status page.
     */
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface Receiver {
        void onStreamInfoReady(StreamInfo streamInfo);
    }

    private final Receiver receiver;

    public RemoteTrackInfoTask(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            String protocol = stream.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return StreamInfo.empty();
            }
            URL statusPage = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A SHOUTcast server sends the stream itself, not the page, to a client that
                // does not name itself a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamInfo.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException exception) {
            return StreamInfo.empty();
        } catch (RuntimeException exception) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        receiver.onStreamInfoReady(streamInfo);
    }

    /**
     * Reads the page, or null when it is longer than MAX_PAGE_BYTES.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (out.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses a status page: the text between &lt;body&gt; and &lt;/body&gt; (either case) must
     * hold six whole numbers and the title, all separated by commas; the title is everything
     * after the sixth comma. Anything else gives StreamInfo.empty().
     */
    static StreamInfo parse(String page) {
        if (page == null) {
            return StreamInfo.empty();
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return StreamInfo.empty();
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException exception) {
            return StreamInfo.empty();
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
