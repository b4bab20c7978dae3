/*
 * Turns an image URL into the name of an asset bundled under moon_images, decodes that asset and
 * returns it scaled to 300 by 300 pixels, or null on any failure. Only the last path segment of
 * the URL is used, and nothing is downloaded.
 */
package io.cordova.zallemex.MoonWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

// Helper class to handle image loading using only filename extraction
public class MoonImageHelper {
    private static final String TAG = "MoonImageHelper";

    /**
     * The name goes through two swaps. extractFileName turns hyphens into underscores and forces a
     * .png extension, and this method turns underscores back into hyphens. A URL ending in
     * /full-moon.jpg gives full_moon.png, then full-moon.png, then moon_images/full-moon.png. Any
     * underscore in the source name also ends up as a hyphen.
     */
    public static Bitmap loadMoonImageFromAssets(Context context, String imageUrl) {
        try {
            String fileName = extractFileName(imageUrl);
            if (fileName == null) {
                Log.e(TAG, "Could not extract filename from URL: " + imageUrl);
                return null;
            }
            String normalizedFileName = fileName.replace("_", "-");
            String assetPath = "moon_images/" + normalizedFileName;
            Log.d(TAG, "Loading image from assets: " + assetPath);

            InputStream inputStream = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            if (bitmap != null) {
                Log.d(TAG, "✅ Loaded image from assets: " + assetPath);
                // Scaling to a fixed square does not keep the aspect ratio.
                return resizeBitmap(bitmap, 300, 300);
            } else {
                Log.e(TAG, "❌ Failed to decode bitmap from: " + assetPath);
            }

        } catch (IOException e) {
            Log.e(TAG, "❌ Error loading image from assets: " + e.getMessage() + imageUrl);
        }
        return null; // return null if anything fails
    }

    private static String extractFileName(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                String[] parts = url.split("/");
                String filename = parts[parts.length - 1];
                // For a name with no dot, lastIndexOf returns -1 and substring throws, so the
                // catch below turns that case into a null result.
                String withoutExtension = filename.substring(0, filename.lastIndexOf('.'));
                return withoutExtension.replace("-", "_") + ".png";
            } catch (Exception e) {
                Log.e(TAG, "Error extracting filename: " + e.getMessage());
            }
        }else{
            return null;
        }
        return null;
    }

    private static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

}
