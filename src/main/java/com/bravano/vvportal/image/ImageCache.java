/*
 * Holds decoded bitmaps in an LruCache for Volley's ImageLoader, dropping the least recently used
 * once their byte total passes the limit.
 */
package com.bravano.vvportal.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/** Memory cache of decoded images, limited to an eighth of the heap and counted in bytes. */
public class ImageCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache;

    public ImageCache() {
        // Example: a 256 MB heap gives a 32 MB limit; the cap at Integer.MAX_VALUE keeps the cast
        // to int in range.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
