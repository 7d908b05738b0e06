/*
 * A FaviconFetcher holds the FetchCallback and the set of URLs already delivered. Each FetchTask
 * downloads one URL off the main thread; in onPostExecute it records the URL and calls the
 * fetcher's callback. SaveTask does not use the fetcher: it writes a given bitmap in the
 * background and calls its SaveCallback on the main thread after a successful write. Failures are
 * logged and end silently, so neither callback hears of them.
 */
package com.tools.lgv30.floatingbar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a site's favicon and hands the decoded bitmap to its callback on the UI thread; the
 * bitmap can then be written to a file with SaveTask.
 */
public class FaviconFetcher {

    public interface FetchCallback {
        void onFetched(Bitmap bitmap);
    }

    public interface SaveCallback {
        void onSaved();
    }

    /**
     * Describes a failed fetch or save; errorCode tells the kind of failure.
     */
    public static class FaviconError extends Exception {
        public int errorCode;

        public FaviconError(String message) {
            super(message);
        }

        public FaviconError(Throwable cause) {
            super(cause);
        }
    }

    /**
     * URLs whose favicon this fetcher has already delivered.
     */
    public final Set<String> fetchedUrls = new HashSet<>();
    /**
     * Shared by every FetchTask of this fetcher and always called on the main thread.
     */
    private final FetchCallback callback;

    public FaviconFetcher(FetchCallback callback) {
        this.callback = callback;
    }

    /**
     * GETs the URL and decodes the body as an image. Nothing is delivered when the request fails
     * or the body is not a decodable image.
     */
    public static class FetchTask extends AsyncTask<Void, Void, Bitmap> {
        private final FaviconFetcher fetcher;
        private final String url;

        public FetchTask(FaviconFetcher fetcher, String url) {
            this.fetcher = fetcher;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Each limit is 30 seconds: at most about 30 s to connect and 30 s for any single
                // read.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("GET");
                // HttpURLConnection follows redirects only within the same protocol, so an http to
                // https hop ends with a non-200 code and no icon.
                conn.setInstanceFollowRedirects(true);
                // Only 200 is accepted; every other status, including other 2xx codes, ends with
                // no bitmap.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which reaches onPostExecute
                // the same way as a failed request.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; a null bitmap records nothing, so that URL stays out of
            // fetchedUrls.
            if (bitmap != null) {
                fetcher.fetchedUrls.add(url);
                fetcher.callback.onFetched(bitmap);
            }
        }
    }

    /**
     * Compresses the bitmap into the file at full quality; onSaved follows only when that worked.
     */
    public static class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final File file;
        private final Bitmap bitmap;
        private final Bitmap.CompressFormat format;
        private final SaveCallback callback;

        public SaveTask(File file, Bitmap bitmap, Bitmap.CompressFormat format, SaveCallback callback) {
            this.file = file;
            this.bitmap = bitmap;
            this.format = format;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                OutputStream os = new FileOutputStream(file);
                // Quality is 100: PNG ignores the value and stays lossless, while lossy formats
                // use their highest setting.
                boolean saved = bitmap.compress(format, 100, os);
                os.close();
                return saved;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // doInBackground returns only true or false, so the unboxing never meets null.
            if (saved) {
                callback.onSaved();
            }
        }
    }
}
