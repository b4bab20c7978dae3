package io.cordova.zallemex.PlanetaryWidget;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * One static cache shared by every caller in the process.
 */
public class ImageCache {
    private static LruCache<String, Bitmap> cache;

    static {
        // Define the maximum memory of the cache in kilobytes (KB)
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;  // Use 1/8th of the total memory for the cache

        cache = new LruCache<>(cacheSize);
    }

    // Get bitmap from the cache
    public static Bitmap getBitmapFromCache(String key) {
        return cache.get(key);
    }

    // Add bitmap to the cache
    public static void addBitmapToCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept. Later puts for the same key are ignored.
        if (getBitmapFromCache(key) == null) {
            cache.put(key, bitmap);
        }
    }
}
