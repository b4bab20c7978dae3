/*
 * Feeds the rows of a home-screen widget list from a JSON array of planet hours stored in shared
 * preferences under planetHours. Each row shows a planet name and its start and end in 12-hour
 * form. The row whose span contains the current time is highlighted and asks PlanetaryWidgetWorker
 * to schedule an exact update at the next row's start. Icons come from ImageCache or are
 * downloaded on a new thread each, resized, cached and handed back on the main thread. A shared
 * counter tracks pending downloads. When it reaches zero and at least one icon was cached, the
 * widget's list is told its data changed, and its rows are rebuilt from the cache.
 */
package io.cordova.zallemex.PlanetaryWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.cordova.zallemex.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class PlanetaryRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    /**
     * Replaced as a whole by each load. After a load it is never null, because a null parse result
     * becomes an empty list.
     */
    private List<PlanetHour> planetHours = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented in getViewAt and decremented in callbacks on the main looper. The atomic type
     * keeps the count consistent across those two threads.
     */
    private final AtomicInteger imagesToLoad = new AtomicInteger();
    private boolean allImagesLoaded = false;
    /**
     * Set by any successful download in the current round, and cleared when the round ends with a
     * refresh.
     */
    private boolean imageCached = false;

    public PlanetaryRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        loadPlanetaryData();
    }

    @Override
    public void onDataSetChanged() {
        loadPlanetaryData();
    }

    @Override
    public void onDestroy() {
        planetHours.clear();
    }

    @Override
    public int getCount() {
        return planetHours.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A position at or past the end of the current list, which can happen after a reload makes
        // it shorter, gets null instead of an exception.
        if (position >= planetHours.size()) return null;

        PlanetHour planet = planetHours.get(position);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.planetary_list_items);

        remoteViews.setTextViewText(R.id.planetName, planet.getName());
        remoteViews.setTextViewText(R.id.planetTime, formatTo12HourTime(planet.getStart()) + " ~ " + formatTo12HourTime(planet.getEnd()));
        Log.e("Is between current ", String.valueOf(isCurrentTimeInRange(planet.getStart(), planet.getEnd())));

        if (isCurrentTimeInRange(planet.getStart(), planet.getEnd())) {

            remoteViews.setInt(R.id.planetary_list_item_layout, "setBackgroundColor", context.getResources().getColor(R.color.sabian_color));

            // The modulo wraps the last row to the first. With 24 rows, the current hour at
            // position 23 schedules the update for the start of row 0.
            int nextIndex = (position + 1) % planetHours.size();
            PlanetHour nextPlanet = planetHours.get(nextIndex);
            PlanetaryWidgetWorker.scheduleExactUpdate(context, nextPlanet.getStart());
        } else {

            remoteViews.setInt(R.id.planetary_list_item_layout, "setBackgroundColor", context.getResources().getColor(android.R.color.transparent));
        }

        // The URL is also the cache key, so rows for the same planet share one cached icon.
        String imageUrl = "https://cdn.example/symbols/" + planet.getName().toLowerCase() + "-midnight-big.png";
        Bitmap cachedBitmap = ImageCache.getBitmapFromCache(imageUrl);

        if (cachedBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.asset_id, cachedBitmap);
        } else {

            // The RemoteViews returned below is not changed by the later callback. When every
            // pending download finishes and at least one bitmap was cached, the list is
            // invalidated, and getViewAt runs again and finds the bitmaps in the cache.
            imagesToLoad.incrementAndGet();
            loadBitmapAsync(imageUrl, bitmap -> {
                if (bitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.asset_id, bitmap);
                    ImageCache.addBitmapToCache(imageUrl, bitmap);
                    imageCached = true;
                }


                // Only the callback that brings the count to zero can trigger a refresh, and only
                // if some icon was cached this round. If every download failed, no refresh runs,
                // so getViewAt is not called again just to start the same downloads. Clearing
                // imageCached starts the next round fresh.
                if (imagesToLoad.decrementAndGet() == 0 && imageCached) {
                    imageCached = false;
                    allImagesLoaded = true;
                    notifyDataChanged();
                }
            });
        }

        // The widget framework merges these extras into the click template set for the list, so a
        // tap carries this row's name and time span.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("planetName", planet.getName());
        fillInIntent.putExtra("planetTime", formatTo12HourTime(planet.getStart()) + " ~ " + formatTo12HourTime(planet.getEnd()));
        remoteViews.setOnClickFillInIntent(R.id.planetary_list_item_layout, fillInIntent);

        return remoteViews;
    }


    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so with stable ids a row's id follows its index, not its planet.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void loadPlanetaryData() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String result = sharedPrefs.getString("planetHours", null);

        Gson gson = new Gson();
        Type listType = new TypeToken<List<PlanetHour>>(){}.getType();
        // Gson returns null for a null string, which is what arrives when the key has never been
        // written. The check below turns that into an empty list.
        planetHours = gson.fromJson(result, listType);

        if (planetHours == null) {
            planetHours = new ArrayList<>();
        }

        allImagesLoaded = false;
    }

    private interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Starts a new thread for each call. A failed download or decode still delivers null, so the
     * caller's counter still goes down. Posting to the main-looper handler runs all callbacks one
     * at a time on one thread.
     */
    private void loadBitmapAsync(String imageUrl, BitmapCallback callback) {
        new Thread(() -> {
            Bitmap bitmap = null;
            try {

                bitmap = fetchBitmapFromURL(imageUrl);
                if (bitmap != null) {
                    // Icons are scaled to 50 by 50 pixels, without keeping the aspect ratio.
                    bitmap = resizeBitmap(bitmap, 50, 50);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            final Bitmap finalBitmap = bitmap;
            handler.post(() -> callback.onBitmapLoaded(finalBitmap));

        }).start();
    }

    private Bitmap fetchBitmapFromURL(String src) throws IOException {
        URL url = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        // The try-with-resources block closes the stream, and finally disconnects even when
        // decoding throws. decodeStream returns null for data that is not an image.
        try (InputStream input = connection.getInputStream()) {
            return BitmapFactory.decodeStream(input);
        } finally {
            connection.disconnect();
        }
    }

    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Parses in the default time zone and locale, so an input ending in T14:05:00 becomes 02:05 PM
     * in an English locale. Input that cannot be parsed is returned unchanged, so the row still
     * shows text.
     */
    private String formatTo12HourTime(String time) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat targetFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        try {
            Date date = originalFormat.parse(time);
            return targetFormat.format(date);
        } catch (ParseException e) {
            Log.e("PlanetaryRemoteView", "Error parsing time: " + time, e);
            return time;
        }
    }

    private boolean isCurrentTimeInRange(String start, String end) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            Date startTime = dateFormat.parse(start);
            Date endTime = dateFormat.parse(end);
            Date currentTime = new Date();

            // Both ends are exclusive, so at exactly the start or end instant the row is not
            // current. A parse failure also counts as not current.
            return currentTime.after(startTime) && currentTime.before(endTime);
        } catch (ParseException e) {
            Log.e("isCurrentTimeInRange", "Error parsing times", e);
            return false;
        }
    }

    private void notifyDataChanged() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, PlanetaryWidget.class);
        // Notifies every placed instance of PlanetaryWidget, and only for its listView collection.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
    }

    private int getTimeOffsetInMinutes() {
        TimeZone tz = TimeZone.getDefault();
        int offsetMillis = tz.getRawOffset();
        // getRawOffset ignores daylight saving. A zone at UTC+5:30 gives 19,800,000 ms, which
        // becomes 330 minutes.
        return offsetMillis / (60 * 1000);
    }

    private void logTimeOffset() {
        int offsetMinutes = getTimeOffsetInMinutes();
        Log.d("TimeOffset", "Offset in minutes: " + offsetMinutes);
    }
}
