package com.aldenor.orpheodroidui.stop.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a YouTube video id into the URL of a stream that MediaPlayer can play.
 *
 * Request: GET {base}/get_video_info?video_id={id}, where {base} is the system property
 * "youtube.info.base_url" (default https://www.youtube.com, the public host).
 * Response: one url-encoded form (key=value pairs joined by "&", UTF-8), with:
 * - "status": "ok", or "fail" with a "reason";
 * - "url_encoded_fmt_stream_map": the progressive streams, joined by ","; each one is itself a
 *   url-encoded form with "url" (the stream), "type" (mime type, e.g. "video/mp4; codecs=...")
 *   and "quality" (hd720, medium, small, ...).
 * The mp4 stream of the best quality is chosen. The listener is called on the main thread.
 */
public class YouTubeExtractor {

    public static final String INFO_BASE_URL_PROPERTY = "youtube.info.base_url";
    public static final String DEFAULT_INFO_BASE_URL = "https://www.youtube.com";

    /**
     * Known qualities, best first; an unknown quality ranks last.
     */
    private static final String[] QUALITIES = {"hd1080", "hd720", "large", "medium", "small", "tiny"};

    private final String mVideoId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface YouTubeExtractorListener {
        void onSuccess(YouTubeExtractorResult result);

        void onFailure(Error error);
    }

    public static class YouTubeExtractorResult {
        private final Uri mVideoUri;

        YouTubeExtractorResult(Uri videoUri) {
            mVideoUri = videoUri;
        }

        public Uri getVideoUri() {
            return mVideoUri;
        }
    }

    public YouTubeExtractor(String videoId) {
        mVideoId = videoId;
    }

    /**
     * Fetches and parses the video info on a background thread.
     */
    public void startExtracting(final YouTubeExtractorListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri uri = extract();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(new YouTubeExtractorResult(uri));
                        }
                    });
                } catch (final Exception e) {
                    Log.e("YouTubeExtractor", "extraction failed for " + mVideoId, e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(new Error(e.getMessage(), e));
                        }
                    });
                }
            }
        }).start();
    }

    private Uri extract() throws Exception {
        String base = System.getProperty(INFO_BASE_URL_PROPERTY, DEFAULT_INFO_BASE_URL);
        URL url = new URL(base + "/get_video_info?video_id=" + URLEncoder.encode(mVideoId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String body;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            body = out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }

        Map<String, String> info = parseForm(body);
        if (!"ok".equals(info.get("status"))) {
            throw new Exception("video info status " + info.get("status") + ": " + info.get("reason"));
        }
        String streamMap = info.get("url_encoded_fmt_stream_map");
        if (streamMap == null) {
            throw new Exception("no stream map");
        }

        String bestUrl = null;
        int bestRank = Integer.MAX_VALUE;
        for (String entry : streamMap.split(",")) {
            Map<String, String> stream = parseForm(entry);
            String type = stream.get("type");
            if (stream.get("url") == null || type == null || !type.startsWith("video/mp4")) {
                continue;
            }
            int rank = QUALITIES.length;
            for (int i = 0; i < QUALITIES.length; i++) {
                if (QUALITIES[i].equals(stream.get("quality"))) {
                    rank = i;
                }
            }
            if (bestUrl == null || rank < bestRank) {
                bestUrl = stream.get("url");
                bestRank = rank;
            }
        }
        if (bestUrl == null) {
            throw new Exception("no mp4 stream");
        }
        return Uri.parse(bestUrl);
    }

    /**
     * "a=1&b=x%26y" gives {a=1, b=x&y}.
     */
    private static Map<String, String> parseForm(String form) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.trim().split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }
}
