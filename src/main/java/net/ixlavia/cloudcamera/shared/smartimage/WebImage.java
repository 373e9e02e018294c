/*
 * Fetches a bitmap from a URL on the calling thread and keeps decoded bitmaps in one cache shared
 * by every WebImage, keyed by the URL string. A cache hit skips the network, while a miss opens a
 * connection, decodes the stream and stores the result only when decoding gave a bitmap.
 */
package net.ixlavia.cloudcamera.shared.smartimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import net.ixlavia.cloudcamera.shared.CamLogger;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An image fetched from a URL, kept in a small in-memory cache. getBitmap blocks: call it off the UI
 * thread. Returns null when the image cannot be had.
 */
public class WebImage implements SmartImage {
    /**
     * LruCache counts entries by default, so this holds up to 64 bitmaps whatever their size, and
     * the least recently used is evicted first.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
    private final String url;

    public WebImage(String url) {
        this.url = url;
    }

    @Override
    public Bitmap getBitmap(Context context) {
        // A null URL would make new URL throw, so it is answered with null straight away.
        if (url == null)
            return null;
        Bitmap bitmap = cache.get(url);
        if (bitmap == null) {
            try {
                URLConnection connection = new URL(url).openConnection();
                // The timeouts are in milliseconds: 5 seconds to connect and 10 seconds between
                // reads, after which an exception ends up in the catch below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                InputStream in = connection.getInputStream();
                try {
                    // decodeStream returns null for bytes that are not an image, and such a URL is
                    // fetched again on the next call because nothing is cached.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                if (bitmap != null)
                    cache.put(url, bitmap);
            } catch (Exception e) {
                // Any failure (a bad URL, a timeout, an IO error) is only logged, and the method
                // then returns null.
                CamLogger.Error("Image not loaded from " + url + ": " + e);
            }
        }
        return bitmap;
    }
}
