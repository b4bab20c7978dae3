/*
 * Supplies the rows of a home-screen widget list from planetary hours cached as JSON under
 * "planetHours" in the "FlutterSharedPreferences" store. The factory reloads that JSON into its
 * planetHours list when it is created and each time the list is told its data changed, and
 * getCount and getViewAt read only that list. Each row shows the name, the start and end converted
 * from UTC to local 12-hour time, a highlight while the current time lies inside the range, a
 * symbol bitmap from ImageCache, and a fill-in intent for clicks. Missing symbols are downloaded
 * on a background thread and only stored in the cache, so they show the next time the row is
 * built.
 */
package io.cordova.zallemex.PlanetaryWidget;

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

public class PlanetaryWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is handed over, and the intent is passed but the factory's
        // constructor ignores it.
        return new PlanetaryRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    static class PlanetaryRemoteViewsFactory implements RemoteViewsFactory {
        private static final String TAG = "PlanetaryFactory";
        /**
         * Every load path assigns either the parsed list or a new empty list, so a failed or empty
         * load leaves zero rows rather than the previous data.
         */
        private List<PlanetHour> planetHours = new ArrayList<>();
        private Context context;

        /**
         * Tied to the main looper, so bitmap callbacks from download threads run on the main
         * thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public PlanetaryRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
        }

        @Override
        public void onCreate() {
            Log.d(TAG, "onCreate called");
            // Fills the list before the host first asks for getCount.
            loadPlanetaryData();
        }

        @Override
        public void onDataSetChanged() {
            Log.d(TAG, "onDataSetChanged called - reloading data");
            // When data changes, reload from cache
            loadPlanetaryData();
        }

        private void loadPlanetaryData() {
            // The same store and key that the worker writes after a successful fetch and that
            // updateWidgetFromCache reads.
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String json = prefs.getString("planetHours", null);

            Log.d(TAG, "Loading planetary data from cache");
            Log.d(TAG, "Cache exists: " + (json != null));

            if (json != null && !json.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic List<PlanetHour> type,
                    // which Gson needs to build PlanetHour elements instead of plain maps.
                    Type type = new TypeToken<List<PlanetHour>>(){}.getType();
                    List<PlanetHour> loadedData = gson.fromJson(json, type);

                    // A JSON literal null or an empty array gives no rows.
                    if (loadedData != null && !loadedData.isEmpty()) {
                        planetHours = loadedData;
                        Log.d(TAG, "Successfully loaded " + planetHours.size() + " planetary hours");

                        // Log first planet for verification
                        if (planetHours.size() > 0) {
                            PlanetHour first = planetHours.get(0);
                            Log.d(TAG, "First hour: " + first.getName() + " " + first.getStart() + " - " + first.getEnd());
                        }
                    } else {
                        Log.w(TAG, "Parsed list is empty");
                        planetHours = new ArrayList<>();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing planetary hours JSON", e);
                    // Only the first 200 characters of long JSON are logged, so a large cache does
                    // not flood the log.
                    if (json.length() > 200) {
                        Log.e(TAG, "JSON content preview: " + json.substring(0, 200));
                    } else {
                        Log.e(TAG, "JSON content: " + json);
                    }
                    planetHours = new ArrayList<>();
                }
            } else {
                Log.w(TAG, "No cached planetary data found");
                planetHours = new ArrayList<>();
            }
        }

        @Override
        public void onDestroy() {
            if (planetHours != null) {
                // Empties the list in place; a later getCount returns 0 unless the data is loaded
                // again.
                planetHours.clear();
            }
        }

        @Override
        public int getCount() {
            int count = planetHours != null ? planetHours.size() : 0;
            Log.d(TAG, "getCount: " + count);
            return count;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Out-of-range positions give null instead of an IndexOutOfBoundsException.
            if (position < 0 || planetHours == null || position >= planetHours.size()) {
                Log.w(TAG, "Invalid position: " + position);
                return null;
            }

            PlanetHour planet = planetHours.get(position);
            // A new RemoteViews is built on every call, so the highlight and symbol reflect the
            // state at the moment the row is drawn.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.planetary_list_items);

            try {
                // Set planet name
                rv.setTextViewText(R.id.planetName, planet.getName());

                // Format time
                String formattedTime = formatTo12HourTime(planet.getStart()) +
                        " ~ " + formatTo12HourTime(planet.getEnd());
                rv.setTextViewText(R.id.planetTime, formattedTime);

                // Highlight current planet
                boolean isCurrent = isCurrentTimeInRange(planet.getStart(), planet.getEnd());
                Log.d(TAG, planet.getName() + " is current: " + isCurrent);

                if (isCurrent) {
                    rv.setInt(R.id.planetary_list_item_layout, "setBackgroundColor",
                            context.getResources().getColor(R.color.sabian_color));
                } else {
                    rv.setInt(R.id.planetary_list_item_layout, "setBackgroundColor",
                            context.getResources().getColor(android.R.color.transparent));
                }

                // Load planet symbol
                String imgLink = "https://cdn.example/symbols/" + planet.getName().toLowerCase() + "-midnight-big.png";
                // A cache hit is set at once; on a miss this row is returned without a symbol.
                Bitmap bitmap = ImageCache.getBitmapFromCache(imgLink);
                if (bitmap != null) {
                    rv.setImageViewBitmap(R.id.asset_id, bitmap);
                } else {
                    // The callback only stores the bitmap in the cache and does not touch rv,
                    // which has already been returned, so the image appears when the row is next
                    // rebuilt, for example after a data-changed notification.
                    loadBitmapAsync(imgLink, (loadedBitmap) -> {
                        if (loadedBitmap != null) {
                            ImageCache.addBitmapToCache(imgLink, loadedBitmap);
                        }
                    });
                }

                // Set fill-in intent for click handling
                Intent fillIntent = new Intent();
                // These extras are merged into the list's click template when the row is tapped.
                fillIntent.putExtra("planetName", planet.getName());
                fillIntent.putExtra("planetTime", formattedTime);
                rv.setOnClickFillInIntent(R.id.planetary_list_item_layout, fillIntent);

            } catch (Exception e) {
                Log.e(TAG, "Error creating view at position " + position, e);
            }

            return rv;
        }

        /**
         * Input is parsed as UTC in the pattern yyyy-MM-dd'T'HH:mm:ss and printed in the device's
         * time zone. Null or empty input gives "N/A", and text that cannot be parsed is returned
         * unchanged.
         */
        private String formatTo12HourTime(String time) {
            if (time == null || time.isEmpty()) return "N/A";
            try {
                SimpleDateFormat sdf24 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                sdf24.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf24.parse(time);
                SimpleDateFormat sdf12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                sdf12.setTimeZone(TimeZone.getDefault());
                return sdf12.format(date);
            } catch (ParseException e) {
                Log.e(TAG, "Error formatting time: " + time, e);
                return time;
            }
        }

        /**
         * Parses both ends as UTC and compares them with the current instant; a parse failure
         * counts as not current.
         */
        private boolean isCurrentTimeInRange(String startTime, String endTime) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date start = sdf.parse(startTime);
                Date end = sdf.parse(endTime);
                Date now = new Date();

                return now.after(start) && now.before(end);
            } catch (ParseException e) {
                Log.e(TAG, "Error checking current time range", e);
                return false;
            }
        }

        private interface BitmapCallback {
            void onBitmapLoaded(Bitmap bitmap);
        }

        /**
         * Starts a new thread on every call, with no check for a download of the same URL already
         * running. A decoded image is scaled to 50 by 50 pixels, and the callback runs on the main
         * thread with null if decoding or the connection failed.
         */
        private void loadBitmapAsync(String url, BitmapCallback callback) {
            new Thread(() -> {
                try {
                    Bitmap bitmap = fetchBitmapFromURL(url);
                    if (bitmap != null) {
                        bitmap = resizeBitmap(bitmap, 50, 50);
                    }
                    Bitmap finalBitmap = bitmap;
                    handler.post(() -> callback.onBitmapLoaded(finalBitmap));
                } catch (IOException e) {
                    Log.e(TAG, "Error loading bitmap: " + url, e);
                    handler.post(() -> callback.onBitmapLoaded(null));
                }
            }).start();
        }

        private Bitmap fetchBitmapFromURL(String url) throws IOException {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null when the body is not a decodable image, and that null
                // reaches the callback.
                return BitmapFactory.decodeStream(input);
            } finally {
                // The connection is released after the stream closes, whether decoding succeeded
                // or threw.
                connection.disconnect();
            }
        }

        private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view while rows are built.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it matches whatever hour sits at that index after a
            // reload.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
