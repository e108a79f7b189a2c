/*
 * Fetches the URL on the AsyncTask background thread, buffers the body in memory while checking
 * its size, and decodes it to a Bitmap; a non-2xx status, an oversize body, an exception or
 * undecodable bytes each give null.
 */
package com.dorbevex.android.internal.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image of at most maxBytes; gives null on any failure.
 */
public class ImageDownloaderTask extends AsyncTask<Void, Void, Bitmap> {

    private static final Ln logger = new Ln(ImageDownloaderTask.class);

    private final String url;
    private final int maxBytes;

    public ImageDownloaderTask(String url, int maxBytes) {
        this.url = url;
        this.maxBytes = maxBytes;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(Configuration.getRequestTimeout());
            connection.setReadTimeout(Configuration.getRequestTimeout());
            // Integer division maps any 2xx code to 2, so 200 and 204 pass, while 304 or 404
            // return null without reading.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                    // Checked after each write, so a body of exactly maxBytes passes; with
                    // maxBytes 10000 the second 8192-byte read gives 16384 and stops.
                    if (bytes.size() > maxBytes) {
                        logger.e("Image " + url + " is larger than " + maxBytes + " bytes");
                        return null;
                    }
                }
            }
            // BitmapFactory gives null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        } catch (Exception e) {
            logger.e("Could not download image " + url, e);
            return null;
        } finally {
            // Runs on every return path, including the early ones.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
