package com.telnevel.indila.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page 7.html: "current listeners,status,peak,max,unique,bitrate,
 * song title". A page that does not read that way marks the stream URL as the activity's
 * lastBadHtml, so it is not asked again, and gives StreamInfo.empty().
 */
class StreamInfoTask extends TrackInfoLoader<String, StreamInfo> {
    private final Audio617857.StreamInfoCallback callback;

    StreamInfoTask(Audio617857.StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Only the first url is read.
        String streamUrl = urls[0];
        try {
            StreamInfo info = parse(read(streamUrl));
            if (info != null) {
                return info;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // an answer to a cancelled request says nothing about the stream
        if (!isCancelled()) {
            // Set only when the page was read or parsed without success, so a later request for
            // this url is skipped.
            callback.activity.lastBadHtml = streamUrl;
        }
        // For a cancelled task AsyncTask runs onCancelled instead of onPostExecute, so the
        // callback does not get this value.
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onStreamInfo(info);
    }

    private static String read(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // the server answers 7.html to browsers only, others get the stream itself
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The seven fields of the page's body, or null when it does not hold them. */
    private static StreamInfo parse(String page) {
        String body = page;
        String lower = page.toLowerCase();
        // The tags are searched case-insensitively. Without <body> the whole page is parsed, and
        // without </body> the rest of the page after <body> is parsed.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            body = page.substring(start + "<body>".length(), end >= 0 ? end : page.length());
        }
        // the song title is the last field and may hold commas itself
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed; any that is not an integer makes the whole page count
            // as unreadable.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
